package msmt.prefs;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

/**
 * The user's stored settings: the project directory, where scenarios and simulation output live,
 * and the data directory, which holds PSM.csv and SimArea.csv. They are kept in the user
 * preferences node of this package.
 */
public class BasicInfo
{
  private static final String PROJECT_DIR = "projectDir";
  private static final String DATA_DIR = "dataDir";

  private final Preferences prefs = Preferences.userNodeForPackage(BasicInfo.class);

  /**
   * @return the project directory, by default &lt;user.home&gt;/msmt/project
   */
  public String getProjectDir()
  {
    return prefs.get(PROJECT_DIR, defaultDir("project"));
  }

  /**
   * @return the data directory, by default &lt;user.home&gt;/msmt/data
   */
  public String getDataDir()
  {
    return prefs.get(DATA_DIR, defaultDir("data"));
  }

  /**
   * @return the folder name of the project directory
   */
  public String getProjectName()
  {
    return new File(getProjectDir()).getName();
  }

  /**
   * Stores the project directory and creates its folders when they are missing.
   *
   * @param dir the new project directory
   * @throws IOException when the folders cannot be created
   */
  public void setProjectDir(File dir) throws IOException
  {
    prefs.put(PROJECT_DIR, dir.getPath());
    if (!dir.isDirectory() && !dir.mkdirs())
    {
      throw new IOException("Cannot create " + dir.getPath());
    }
  }

  /**
   * Stores the data directory.
   *
   * @param dir the new data directory
   */
  public void setDataDir(String dir)
  {
    prefs.put(DATA_DIR, dir);
  }

  /**
   * @return true when the data directory holds PSM.csv
   */
  public boolean validateDataDir()
  {
    return new File(getDataDir(), "PSM.csv").isFile();
  }

  private static String defaultDir(String name)
  {
    return new File(new File(System.getProperty("user.home"), "msmt"), name).getPath();
  }
}
