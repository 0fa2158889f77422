/*
 * Entry point that starts a Swing Application Framework program either as the interactive
 * SceneSimulatorView or as a batch run through HeadlessSimView. initialize runs first: it replaces
 * the default task service with a pool sized from the processor count, parses the command line
 * into fields, and picks the event service. startup then reads those fields. In batch mode startup
 * resolves the scenario, project and data paths, publishes a load request and hands the run to the
 * headless view; with no usable scenario file it shows a warning and exits.
 */
package msmt.scenesimulator;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Switch;
import com.martiansoftware.jsap.stringparsers.IntegerStringParser;
import com.martiansoftware.jsap.stringparsers.StringStringParser;

import java.awt.Window;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import msmt.model.ControlPoint;
import msmt.model.ScenarioInTopic;
import msmt.model.ScenarioOutTopic;
import msmt.prefs.BasicInfo;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventService;
import org.bushe.swing.event.ThreadSafeEventService;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.TaskService;

/**
 * The main class of the application.
 */
public class SceneSimulatorApp extends SingleFrameApplication
{
  /** Class logger */
  private static final Logger logger = LogManager.getLogger(SceneSimulatorApp.class);

  /**
   * The option names double as JSAP ids and long flags, and most of their first letters become
   * short flags: -b, -r, -s, -d and -p.
   */
  private static final String SCENE_NAME = "scenario";
  private static final String DATA_DIR = "data";
  private static final String PROJ_DIR = "project";
  private static final String MONTE_COUNT = "monte-interations";
  private static final String HIDE_GUI = "batch-only";
  private static final String RANDOMIZE = "randomize";
  private static final String HELP = "help";

  /**
   * The event service shared by the control point and whichever view startup creates.
   */
  private EventService evServe = null;
 
  private ControlPoint controlPoint;
  
  private boolean isBatch = false;
  private String initialScene = "";
  /**
   * These defaults hold only until initialize overwrites them from the parsed options.
   */
  private int monteCount = 1;
  private boolean isRandom = false;
  private String initData = "";
  private String initProj = "";
  
  /**
   * Sets up the task service, reads the command line arguments and
   * creates the event service and control point.
   */
  @Override
  protected void initialize(String[] args)
  {
    ResourceMap resourceMap = getContext().getResourceMap();
    String version = resourceMap.getString("Application.version");
    Level level = logger.getEffectiveLevel();
    // The part of the runtime name before the first @ is logged as the process id.
    String id = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];

    logger.info("startup: SceneSimulator " + version
        + ", pid:" + id
        + ", log level " + level);
    
    // The core size of the task service uses the same rule as the batch view's pool, kept between
    // 1 and the maximum of 15. With an unbounded queue the executor never grows past the core size.
    int simCount = Runtime.getRuntime().availableProcessors() - 1;
    try
    {
      // Same nemo.sim.count override as the batch view: 8 processors give 7 core threads, and a
      // property of 32 is cut to 15.
      String sc = System.getProperty("nemo.sim.count", String.valueOf(simCount));
      simCount = Integer.parseInt(sc);
    } catch (NumberFormatException nfe)
    {
      // Unlike the batch view, a bad value here falls back to 1 without logging.
      simCount = 1;
    }
    
    // The existing default service is removed first so the new one can be registered under the
    // same name.
    getContext().removeTaskService(getContext().getTaskService("default"));
    getContext().addTaskService(new TaskService("default",
        new ThreadPoolExecutor(Math.min(Math.max(1, simCount), 15), 
        15, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>())));
    
    // parseArguments returns only on a successful parse without --help; otherwise it ends the
    // process with status 1.
    JSAPResult parsed = parseArguments(args);
    isBatch = parsed.getBoolean(HIDE_GUI);
    initialScene = parsed.getString(SCENE_NAME);
    // monteCount is not range-checked here, so 0 reaches runSim, which starts no simulation and
    // exits.
    monteCount = parsed.getInt(MONTE_COUNT);
    initData = parsed.getString(DATA_DIR);
    initProj = parsed.getString(PROJ_DIR);
    isRandom = parsed.getBoolean(RANDOMIZE);
    
    logger.info("-- arguments");    
    logger.info("--  " + HIDE_GUI + ": "+ (isBatch?"batch":"gui"));
    logger.info("--  " + RANDOMIZE + ": "+ (isRandom?"on":"off"));
    logger.info("--  " + MONTE_COUNT + ": "+ monteCount);
    logger.info("--  " + DATA_DIR + ": "+ initData);
    logger.info("--  " + PROJ_DIR + ": "+ initProj);
    logger.info("--  " + SCENE_NAME + ": "+ initialScene);

    // Batch mode uses its own ThreadSafeEventService rather than the global bus, so the headless
    // view must subscribe to evServe directly; GUI mode shares the global service that EventBus's
    // static methods use.
    if (isBatch)
    {
      evServe = new ThreadSafeEventService();
      controlPoint = new ControlPoint(evServe);
    }
    else
    {
      evServe = EventBus.getGlobalEventService();
      controlPoint = new ControlPoint(evServe);
    }
  }

  /**
   * This method parses the command line arguments used to start up this
   * 
   * @param args
   *          Command line arguments
   * @return Parsed command line options
   */
  private static JSAPResult parseArguments(String[] args)
  {
    // Declare helper objects needed to parse the command line
    JSAPResult theConfig = null;
    JSAP theJsap = new JSAP();
    try
    {
      Switch batchUIOpt = new Switch(HIDE_GUI);
      batchUIOpt.setShortFlag(HIDE_GUI.charAt(0));
      batchUIOpt.setLongFlag(HIDE_GUI);
      batchUIOpt.setHelp("If flag is passed in, hides the user interface and runs as batch only.");
      theJsap.registerParameter(batchUIOpt);
      
      Switch randomOpt = new Switch(RANDOMIZE);
      randomOpt.setShortFlag(RANDOMIZE.charAt(0));
      randomOpt.setLongFlag(RANDOMIZE);
      randomOpt.setHelp("If flag is passed in, randomizes the "
          + "platforms for the first pass.  Ignored if --" + HIDE_GUI
          + " option is not used.");
      theJsap.registerParameter(randomOpt);

      
      FlaggedOption sceneNameOpt = new FlaggedOption(SCENE_NAME);
      sceneNameOpt.setStringParser(new StringStringParser());
      sceneNameOpt.setShortFlag(SCENE_NAME.charAt(0));
      sceneNameOpt.setLongFlag(SCENE_NAME);
      sceneNameOpt.setDefault("");
      sceneNameOpt.setHelp("Path to the scenario file to simulate. Required if --" 
          + HIDE_GUI + " option is used.");
      theJsap.registerParameter(sceneNameOpt);

      FlaggedOption dataNameOpt = new FlaggedOption(DATA_DIR);
      dataNameOpt.setStringParser(new StringStringParser());
      dataNameOpt.setShortFlag(DATA_DIR.charAt(0));
      dataNameOpt.setLongFlag(DATA_DIR);
      dataNameOpt.setDefault("");
      dataNameOpt.setHelp("Path to the data files directory for simulation. Only used on --" 
          + HIDE_GUI + " option.");
      theJsap.registerParameter(dataNameOpt);

      FlaggedOption projNameOpt = new FlaggedOption(PROJ_DIR);
      projNameOpt.setStringParser(new StringStringParser());
      projNameOpt.setShortFlag(PROJ_DIR.charAt(0));
      projNameOpt.setLongFlag(PROJ_DIR);
      projNameOpt.setDefault("");
      projNameOpt.setHelp("Path to the project files directory for simulation. Only used on --"
          + HIDE_GUI + " option and the scenario file must be relative to this directory.");
      theJsap.registerParameter(projNameOpt);
      
      FlaggedOption monteCountOpt = new FlaggedOption(MONTE_COUNT);
      monteCountOpt.setStringParser(new IntegerStringParser());
      monteCountOpt.setShortFlag('n');
      monteCountOpt.setLongFlag(MONTE_COUNT);
      // Defaults are given as strings and parsed by the option's parser, so this becomes the
      // integer 1.
      monteCountOpt.setDefault("1");
      monteCountOpt.setHelp("Sets the number of simulations to run in a "
          + "row against provided scenario. Default=1. "
          + "Implies --" + RANDOMIZE + " "
          + "Ignored if --" + HIDE_GUI + " option is not used.");
      theJsap.registerParameter(monteCountOpt);
      
      Switch helpOpt = new Switch(HELP);
      helpOpt.setShortFlag('?');
      helpOpt.setLongFlag(HELP);
      helpOpt.setHelp("Shows help.");
      theJsap.registerParameter(helpOpt);

      /** Parse the command line arguments */
      theConfig = theJsap.parse(args);

    } catch (JSAPException theJe)
    {
      theJe.printStackTrace();
    }


    // A null result means building or parsing the options threw; the stack trace was printed
    // above, and the process ends with status 1.
    if (theConfig == null)
    {
      logger.info("Programmer oops?");
      System.exit(1);
    } else if (!theConfig.success() || theConfig.getBoolean(HELP))
    {
      System.err.println();
      // Parse errors are listed only when help was not requested; in both cases the usage line and
      // the full help follow, and the process exits with status 1.
      if (!theConfig.getBoolean(HELP))
      {
        for (@SuppressWarnings("unchecked")
        Iterator<String> errs = theConfig.getErrorMessageIterator(); errs.hasNext();)
        {
          System.err.println("Error: " + errs.next());
        }
      }
      System.err.println();
      System.err.println("Usage: java -jar scene-simulator.jar");
      System.err.println("                " + theJsap.getUsage());
      System.err.println();
      System.err.println(theJsap.getHelp());
      System.exit(1);
    }
    return theConfig;
  }

  
  /**
   * A convenient static getter for the application instance.
   * 
   * @return the instance of SceneSimulatorApp
   */
  public static SceneSimulatorApp getApplication()
  {
    // Returns the framework's single application instance, typed as this class.
    return Application.getInstance(SceneSimulatorApp.class);
  }

  /**
   * Main method launching the application.
   */
  public static void main(String[] args)
  {
    launch(SceneSimulatorApp.class, args);
  }

  @Override
  protected void startup()
  {
    // GUI mode subscribes the window to every ScenarioOutTopic on the global bus and passes it the
    // scenario option.
    if (!isBatch)
    {
      SceneSimulatorView frame = new SceneSimulatorView(this);
      for (ScenarioOutTopic topic : ScenarioOutTopic.values())
      {
        EventBus.subscribe(topic.toString(), frame);
      }
      frame.setInitialScene(initialScene);
      show(frame);
    }
    else
    {
      final HeadlessSimView view = new HeadlessSimView(this);
      for (ScenarioOutTopic topic : ScenarioOutTopic.values())
      {
        // subscribeStrongly keeps the view reachable through the event service, since its only
        // other reference is this local variable; EventBus subscriptions are weak by default.
        evServe.subscribeStrongly(topic.toString(), view);
      }
      // An empty scenario option, which is its default, means no scenario was given.
      if (initialScene != null && !initialScene.isEmpty())
      {
        BasicInfo info = new BasicInfo();
        File sceneFile;
        String projDir = initProj;
        String dataDir = initData;
        // Resolution examples: -p /work -s runs/a.scn gives /work/runs/a.scn; without -p,
        // /tmp/a.scn contains the separator and sets the project dir to /tmp; a bare a.scn is
        // looked up in the preference project directory.
        if (initProj != null && !initProj.isEmpty())
        {
          // The scenario is relative to the given project dir
          sceneFile = new File(initProj, initialScene);
        }
        // If the scenario is absolute, set the project dir
        else if (initialScene.contains(File.separator))
        {
          sceneFile = new File(initialScene);
          projDir = sceneFile.getParent();
        }
        // Assume the sceneName is relative to project dir
        else
        {
          sceneFile = new File (info.getProjectDir(), initialScene);
          projDir = info.getProjectDir();
        }

        // The data directory falls back to the preference value only when -d was not given.
        if (initData == null || initData.isEmpty())
        {
          dataDir = info.getDataDir();
        }

        if (sceneFile.exists())
        {
          // The load request is published before runSim; the view's worker simulates only if a
          // SCENARIO_CHANGE carrying a Scenario has reached onEvent by the time it checks, and
          // otherwise it exits at once.
          evServe.publish(ScenarioInTopic.SCENARIO_LOAD.toString(), sceneFile);
          view.runSim(monteCount, isRandom, dataDir, projDir);
        }
        else
        {
          
          // The warning runs off the startup thread and waits five seconds so the tray message can
          // be seen before exit shuts the application down.
          Executors.newSingleThreadExecutor().submit(new Runnable()
          {
            public void run()
            {
              view.displayWarnMessage("Scenario file doesn't exist.");

              try
              {
                Thread.sleep(5000L);
              }
              catch (InterruptedException e)
              {
                e.printStackTrace();
              }
              exit();
            }
          });
        }
      }
      else
      {
        // The same delayed shutdown applies when no scenario option was given.
        Executors.newSingleThreadExecutor().submit(new Runnable()
        {
          public void run()
          {
            view.displayWarnMessage("Scenario file wasn't provided.");

            try
            {
              Thread.sleep(5000L);
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }
            exit();
          }
        });
      }
    }
  }

  /**
   * No configuration is applied to the windows this application shows.
   */
  @Override
  protected void configureWindow(Window root)
  {
  }

  /**
   * Called when the project we are using changes.
   */
  public final void projectDirChanged()
  {
    // controlPoint is set in initialize, so this must not be called before initialize has run.
    assert (controlPoint != null) : "SceneSimulatorApp: controlPoint is null";

    controlPoint.changeProjectDir();
  }

}
