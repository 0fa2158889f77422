package msmt.simulator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import msmt.model.Platform;
import msmt.model.Scenario;
import msmt.model.SimArea;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.Task;

/**
 * One simulation run of a scenario. The platforms move by dead reckoning from their start
 * positions, or from random positions inside the area's ops limits, over the scenario's duration.
 * The run writes &lt;base&gt;.log and &lt;base&gt;.csv into the project directory when asked, where
 * the base name is the event name, followed by -yyyyMMdd-HHmmss-&lt;run number&gt; when date output
 * is on.
 */
public class Starbuck extends Task<Object, Void>
{
  /** Class logger */
  private static final Logger logger = LogManager.getLogger(Starbuck.class);

  /** Runs started in this JVM, so names stay apart within one second */
  private static final AtomicInteger runCount = new AtomicInteger();

  private final String projDir;
  private final String dataDir;
  private final Scenario scene;
  private final boolean isRandom;
  private final int runNumber = runCount.incrementAndGet();
  private boolean logOutput = false;
  private boolean csvOutput = false;
  private boolean dateOutput = true;

  /**
   * @param app the application
   * @param projDir the directory the output files go to
   * @param dataDir the directory holding SimArea.csv
   * @param scene the scenario to run; its platforms are moved
   * @param isRandom true to start each platform at a random position inside the ops limits
   */
  public Starbuck(SingleFrameApplication app, String projDir, String dataDir, Scenario scene,
      boolean isRandom)
  {
    super(app);
    this.projDir = projDir;
    this.dataDir = dataDir;
    this.scene = scene;
    this.isRandom = isRandom;
  }

  /** @param on true to write the run's log file */
  public void doLogOutput(boolean on)
  {
    logOutput = on;
  }

  /** @param on true to write the positions CSV file */
  public void doCSVOutput(boolean on)
  {
    csvOutput = on;
  }

  /** @param on true to add the date and run number to the file names */
  public void doDateOutput(boolean on)
  {
    dateOutput = on;
  }

  public String getEventName()
  {
    return scene.getEventName();
  }

  @Override
  protected Object doInBackground() throws Exception
  {
    SimArea.loadSimAreas(dataDir);
    SimArea area = scene.getOperationalArea();
    String base = getEventName();
    if (dateOutput)
    {
      base += new SimpleDateFormat("-yyyyMMdd-HHmmss-").format(new Date()) + runNumber;
    }
    logger.info("Starting " + this);
    try (PrintWriter log = open(logOutput, base + ".log");
        PrintWriter csv = open(csvOutput, base + ".csv"))
    {
      if (log != null)
      {
        log.println("Event: " + getEventName());
        log.println("Area: " + area.getAreaName());
        log.println("Random: " + isRandom);
        log.println("Data dir: " + dataDir);
      }
      if (isRandom && area.checkOpsLimitsFound())
      {
        Random random = new Random();
        for (Platform p : scene.getPlatformsRaw())
        {
          p.setPosition(
              area.getMinLat() + random.nextDouble() * (area.getMaxLat() - area.getMinLat()),
              area.getMinLon() + random.nextDouble() * (area.getMaxLon() - area.getMinLon()));
        }
      }
      logPositions(log, "Start");
      if (csv != null)
      {
        csv.println("time,platform,lat,lon");
      }

      int duration = scene.getDuration();
      int step = scene.getStep();
      for (int t = 0; t <= duration && !isCancelled(); t += step)
      {
        if (t > 0)
        {
          for (Platform p : scene.getPlatformsRaw())
          {
            move(p, step);
          }
        }
        for (Platform p : scene.getPlatformsRaw())
        {
          if (csv != null)
          {
            csv.println(t + "," + p + "," + p.getLat() + "," + p.getLon());
          }
        }
        int percent = (duration > 0) ? (int) (100L * t / duration) : 100;
        if (percent != getProgress())
        {
          setProgress(percent);
          setMessage("Simulated " + t + " of " + duration + " s");
        }
      }
      logPositions(log, "End");
      if (log != null)
      {
        log.println(isCancelled() ? "Cancelled" : "Completed");
      }
    }
    logger.info((isCancelled() ? "Cancelled " : "Completed ") + this);
    return null;
  }

  /**
   * Moves a platform along its course at its speed for the given time: 1 nm is 1/60 degree of
   * latitude, and a longitude change is that divided by cos(lat).
   */
  private static void move(Platform p, int seconds)
  {
    double nm = p.getSpeed() * seconds / 3600.0;
    double course = Math.toRadians(p.getCourse());
    double lat = p.getLat();
    p.setPosition(lat + nm * Math.cos(course) / 60.0,
        p.getLon() + nm * Math.sin(course) / 60.0 / Math.cos(Math.toRadians(lat)));
  }

  private void logPositions(PrintWriter log, String label)
  {
    if (log != null)
    {
      for (Platform p : scene.getPlatformsRaw())
      {
        log.println(label + " " + p + ": " + p.getLat() + "," + p.getLon());
      }
    }
  }

  /**
   * @return a writer on the named file in the project directory, or null when that output is off
   */
  private PrintWriter open(boolean on, String name) throws IOException
  {
    return on ? new PrintWriter(new FileWriter(new File(projDir, name))) : null;
  }

  @Override
  public String toString()
  {
    return getEventName() + " #" + runNumber;
  }
}
