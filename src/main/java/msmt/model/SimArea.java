package msmt.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * An operational area and its ops limits, the latitude and longitude box (degrees) that the
 * platforms keep within. The areas are read from SimArea.csv in the data directory, one a line:
 * name,minLat,minLon,maxLat,maxLon.
 */
public class SimArea
{
  /** Class logger */
  private static final Logger logger = LogManager.getLogger(SimArea.class);

  /** The loaded areas by name, replaced as a whole on each load */
  private static volatile Map<String, SimArea> areas = new HashMap<>();

  private final String areaName;
  private final boolean opsLimitsFound;
  private final double minLat;
  private final double minLon;
  private final double maxLat;
  private final double maxLon;

  private SimArea(String areaName, boolean opsLimitsFound, double minLat, double minLon,
      double maxLat, double maxLon)
  {
    this.areaName = areaName;
    this.opsLimitsFound = opsLimitsFound;
    this.minLat = minLat;
    this.minLon = minLon;
    this.maxLat = maxLat;
    this.maxLon = maxLon;
  }

  /**
   * Replaces the loaded areas with those of &lt;dataDir&gt;/SimArea.csv. Blank lines and lines
   * starting with # are skipped.
   *
   * @param dataDir the data directory
   * @return true when the file was read; false, with the areas unchanged, when it is missing or
   *         unreadable
   */
  public static boolean loadSimAreas(String dataDir)
  {
    File file = new File(dataDir, "SimArea.csv");
    Map<String, SimArea> loaded = new HashMap<>();
    try (BufferedReader in = new BufferedReader(new FileReader(file)))
    {
      String line;
      while ((line = in.readLine()) != null)
      {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#"))
        {
          continue;
        }
        String[] f = line.split(",");
        loaded.put(f[0].trim(), new SimArea(f[0].trim(), true, Double.parseDouble(f[1]),
            Double.parseDouble(f[2]), Double.parseDouble(f[3]), Double.parseDouble(f[4])));
      }
    }
    catch (IOException | RuntimeException e)
    {
      logger.warn("Unable to read " + file + ": " + e);
      return false;
    }
    areas = loaded;
    return true;
  }

  /**
   * @param areaName the area's name
   * @return the loaded area of that name, or one without ops limits when none is loaded
   */
  static SimArea getSimArea(String areaName)
  {
    SimArea area = areas.get(areaName);
    return (area != null) ? area : new SimArea(areaName, false, 0, 0, 0, 0);
  }

  public String getAreaName()
  {
    return areaName;
  }

  /**
   * @return true when the area came from SimArea.csv
   */
  public boolean checkOpsLimitsFound()
  {
    return opsLimitsFound;
  }

  public double getMinLat()
  {
    return minLat;
  }

  public double getMinLon()
  {
    return minLon;
  }

  public double getMaxLat()
  {
    return maxLat;
  }

  public double getMaxLon()
  {
    return maxLon;
  }
}
