/*
 * Stand-in for the file filter of a utility library that is not available from any registry.
 * Written from its callers in this project: it passes directories and files whose lower-cased
 * name ends with the given ending.
 */
package rangeware.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter on the end of a file name.
 */
public class ConfigurableFileFilter extends FileFilter
{
  private final String ending;
  private final String description;

  /**
   * @param ending the lower-case end of the names to pass, such as ".nemo" or "psm.csv"
   * @param description the text the chooser shows for this filter
   */
  public ConfigurableFileFilter(String ending, String description)
  {
    this.ending = ending;
    this.description = description;
  }

  @Override
  public boolean accept(File f)
  {
    return f.isDirectory() || f.getName().toLowerCase().endsWith(ending);
  }

  @Override
  public String getDescription()
  {
    return description;
  }
}
