/*
 * Runs one or more simulations of a loaded scenario without the main window, and reports progress
 * through a system-tray icon and an optional sliding status frame. The constructor sizes a fixed
 * thread pool and builds the tray menu. onEvent keeps the latest scenario published on a
 * scenario-out topic, and runSim later copies that scenario into each Starbuck job. Each job
 * reports back through propertyChange, and its tray messages, like the other tray updates here,
 * are posted to the event dispatch thread. The nested frame and animation read the step, timing
 * and color fields declared near the end of the class.
 */
package msmt.scenesimulator;

import com.jidesoft.icons.IconsFactory;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import msmt.model.Scenario;
import msmt.model.ScenarioOutTopic;
import msmt.model.SimArea;
import msmt.prefs.BasicInfo;
import msmt.simulator.Starbuck;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bushe.swing.event.EventTopicSubscriber;
import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.Task;

/**
 * Subscribes to scenario topics, listens to simulation task property changes, and handles the tray
 * menu's show and hide commands.
 */
public class HeadlessSimView implements EventTopicSubscriber,
    PropertyChangeListener, ActionListener
{
  /** Class logger */
  private static final Logger logger = LogManager.getLogger(HeadlessSimView.class);

  /** The GUI scenario for displaying platforms */
  private Scenario scene = null;

  /** Handle to this application */
  private final SingleFrameApplication app;
  
  /** Tray Icon frame */
  private TrayIcon tcon;
  
  /** frame for simulation results */
  private SingleNotification notifier;
  
  /** menu item for showing simulation status */
  private MenuItem showItem;
  
  /** menu item for hiding simulation status */
  private MenuItem hideItem;
  
  /** The thread pool for simulations */
  private final ExecutorService tasker;
    

  /**
   * Handle to the GUI
   * @param sapp 
   */
  public HeadlessSimView(SingleFrameApplication sapp)
  {
    app = sapp;
    
    // The default pool size leaves one processor free: 4 processors give 3 workers, and 1
    // processor gives 0, which the clamp below raises to 1.
    int simCount = Runtime.getRuntime().availableProcessors() - 1;
    try
    {
      // When the nemo.sim.count system property is set, it overrides the processor-based default;
      // a value such as abc fails to parse and falls back to 1.
      String sc = System.getProperty("nemo.sim.count", String.valueOf(simCount));
      simCount = Integer.parseInt(sc);
    } catch (NumberFormatException nfe)
    {
      logger.error(nfe);
      simCount = 1;
    }
    // Executors.newFixedThreadPool rejects a size below 1, so zero or negative property values are
    // raised to 1 here.
    simCount = Math.max(1, simCount);
    tasker = Executors.newFixedThreadPool(simCount);
    System.out.println("Preparing to execute " + simCount + " simulations simultaneously.");
    
    // Without tray support, tcon, notifier, showItem and hideItem are never created, and every
    // tray-message runnable below returns early on the null tcon.
    if (SystemTray.isSupported())
    {
      SystemTray tray = SystemTray.getSystemTray();

      // Hides and disposes the status frame before ending the JVM; notifier is assigned in this
      // same block before the icon is added, so it exists whenever this item can fire.
      ActionListener exitListener = new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          notifier.setVisible(false);
          notifier.dispose();
          System.out.println("Exiting...");
          System.exit(0);
        }
      };
      
      PopupMenu popup = new PopupMenu();
      MenuItem defaultItem = new MenuItem("Shutdown simulation");
      defaultItem.addActionListener(exitListener);
      popup.add(defaultItem);

      popup.add(new MenuItem("-"));
      
      showItem = new MenuItem("Show simulation status");
      showItem.addActionListener(this);
      showItem.setActionCommand("show");
      popup.add(showItem);
      
      hideItem = new MenuItem("Hide simulation status");
      hideItem.addActionListener(this);
      hideItem.setActionCommand("hide");
      popup.add(hideItem);
      
      // Show and hide stay mutually exclusive: the frame starts hidden, and actionPerformed flips
      // the two items on each command.
      showItem.setEnabled(true);
      hideItem.setEnabled(false);
      
      notifier = new SingleNotification();
      tcon = new TrayIcon(IconsFactory.getImageIcon(
          HeadlessSimView.class, "resources/nemo2.gif").getImage(),
          "Scenario Simulator Status", popup);
      tcon.setImageAutoSize(true);
      try
      {
        tray.add(tcon);
      } catch (AWTException e)
      {
        // In case system tray isn't supported
        // no icon, no show running.
      }
    }
    BasicInfo info = new BasicInfo();
    // Sim areas are loaded from the preference data directory whether or not a tray exists, and
    // before any simulation can start.
    SimArea.loadSimAreas(info.getDataDir());
  }


  
  
  
  @Override
  public void onEvent(String topic, Object data)
  {
    // Enum valueOf throws IllegalArgumentException for a name outside ScenarioOutTopic; startup
    // subscribes this view only to those names.
    switch (ScenarioOutTopic.valueOf(topic))
    {
      case SCENARIO_CHANGE:
      {
        // Data other than a Scenario on SCENARIO_CHANGE is ignored, and the previous scenario
        // stays in place.
        if (data instanceof Scenario)
        {
          scene = (Scenario) data;
        }
        break;
      }
      default:
      {
        break;
      }
    }
  }
  
  
  
  
  public void runSim(final int count, final boolean isRandom, 
      final String dataDir, final String projDir)
  {
    // localRunSim blocks on sleeps and Future.get, so on the event dispatch thread the work moves
    // to a new single-thread executor to keep Swing responsive; on any other thread the caller
    // blocks until the runs end.
    if (SwingUtilities.isEventDispatchThread())
    {
      Executors.newSingleThreadExecutor().submit(new Runnable()
      {
        @Override
        public void run()
        {
          localRunSim(count, isRandom, dataDir, projDir);          
        }
      });
    }
    else
    {
      localRunSim(count, isRandom, dataDir, projDir);
    }
  }
  


  private void localRunSim(final int count, final boolean isRandom, 
      final String dataDir, final String projDir)
  {
    // With no scenario received, the whole block is skipped and the application exits immediately.
    if (scene != null)
    {
      
      EventQueue.invokeLater(new Runnable()
      {
        public void run()
        {
          if (tcon == null)
          {
            return;
          }
          tcon.displayMessage("Starting new simulation...",
              "\nUsing data dir: " + dataDir +
               "\nUsing project dir: " + projDir,
              TrayIcon.MessageType.NONE);
        }
      });

      List<Future<?>> tasks = new ArrayList<>();

      for (int i = 0; i < count; i++)
      {
        final int passIt = i;
        EventQueue.invokeLater(new Runnable()
        {
          public void run()
          {
            if (tcon == null)
            {
              return;
            }
            tcon.displayMessage("Adding new simulation...",
              "\nAdding a simulation for " + scene.getEventName() + " " + passIt,
                TrayIcon.MessageType.NONE);
          }
        });

        // Randomization is forced whenever the count is not 1: count 3 with isRandom false still
        // passes true, and only count 1 uses isRandom as given. Each pass gets its own
        // scene.deepCopy().
        Starbuck s = new Starbuck(app, projDir, dataDir, scene.deepCopy(), isRandom || (count != 1));
        // Registering this view sends the task's started and done events into propertyChange for
        // tray messages.
        s.addPropertyChangeListener(this);
        
        // Turn on log output for each simulation
        s.doLogOutput(true);
        // Boolean.getBoolean reads the system property sim.output.posit-csv and is true only when
        // it equals true, ignoring case.
        s.doCSVOutput(Boolean.getBoolean("sim.output.posit-csv"));
        if (notifier != null)
        {
          notifier.addNewTaskPanel(s);
        }
        // Jobs beyond the pool size wait in the executor's queue; each Future is kept so the loop
        // below can wait on every submitted job.
        tasks.add(tasker.submit(s));
        try
        {
          // Submissions are spaced half a second apart; an interrupt stops further passes, but
          // jobs already submitted are still awaited.
          Thread.sleep(500L);
        }
        catch (InterruptedException ie)
        {
          break;
        }
      }
      // Waits in submission order; for a failed job its cause is printed and waiting moves on,
      // while an interrupt abandons waiting on the rest.
      for (Future<?> t : tasks)
      {
        try
        {
          t.get();
        }
        catch (InterruptedException e)
        {
          logger.trace(e);
          break;
        }
        catch (ExecutionException e)
        {
          e.printStackTrace();
        }
      }
    }
    // Reached after the awaited jobs finish, or at once when no scenario was set, so a batch run
    // ends the application by itself.
    app.exit();
  }
  
  
  
  
  
  @Override
  public void propertyChange(final PropertyChangeEvent evt)
  {
    // Only the property name is read here; the tray update is posted to the event dispatch thread
    // because the event may come from a simulation thread.
    final String propertyName = evt.getPropertyName();
    EventQueue.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        if (tcon == null)
        {
          return;
        }
        if ("started".equals(propertyName))
        {
          tcon.displayMessage(evt.getSource().toString() + " Started",
              "", TrayIcon.MessageType.NONE);
        }
        else if ("done".equals(propertyName) &&
            (evt.getSource() instanceof Task<?, ?>))
        {
          // A done event from a Task is reported as Cancelled or Completed by isCancelled; a task
          // that ended by throwing is not cancelled, so it reads as Completed.
          Task<?, ?> task = (Task<?, ?>) evt.getSource();
          if (task.isCancelled())
          {
            tcon.displayMessage(evt.getSource().toString() + " Cancelled!",
                "", TrayIcon.MessageType.NONE);
          }
          else
          {
            tcon.displayMessage(evt.getSource().toString() + " Completed!",
                "", TrayIcon.MessageType.NONE);
          }
        }
        
      }
      
    });
  }

  /**
   * Pass a warning message to the view and instruct it to display.
   * 
   * @param message
   */
  public void displayWarnMessage(final String message)
  {
    // Uses the ERROR message type; without a tray the message is dropped.
    EventQueue.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        if (tcon == null)
        {
          return;
        }
        tcon.displayMessage("WARNING",
            message, TrayIcon.MessageType.ERROR);
      }
    });    
  }






  @Override
  public void actionPerformed(ActionEvent e)
  {
    // Show raises the frame to the front and sends it back again before animate slides it in from
    // the screen edge.
    if (e.getActionCommand().equals("show"))
    {
      showItem.setEnabled(false);
      hideItem.setEnabled(true);
      notifier.toFront();
      notifier.toBack();
      notifier.animate();
    }
    else if (e.getActionCommand().equals("hide"))
    {
      showItem.setEnabled(true);
      hideItem.setEnabled(false);
      notifier.setVisible(false);
    }
  }


  /**
   * Pixels per animation step and milliseconds between steps; with both at 30 the frame moves
   * about 1000 pixels per second.
   */
  private int myStep = 30;
  private int myStepTime = 30;
  /**
   * The colors are read only when a SingleNotification is built, so setting them later affects
   * only frames built afterwards, such as those from showNotification.
   */
  private Color myBorderColor;
  private Color myNotificationColor;
  private Color myMessageColor;

  /**
   * An undecorated frame that lists one TaskListRenderer per submitted simulation in a scrollable
   * vertical box.
   */
  class SingleNotification extends JFrame
  {
    private static final long serialVersionUID = 1L;
    private JPanel listPanel;

    SingleNotification()
    {
      initComponents();
    }

    private void initComponents()
    {
      setAlwaysOnTop(false);
      setTitle("Simulation Status");
      // DO_NOTHING_ON_CLOSE means the frame is hidden only through the tray's hide item or
      // disposed by the shutdown item.
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      setUndecorated(true);


      JPanel theExternalPanel = new JPanel(new BorderLayout(1, 1));
      theExternalPanel.setBackground(getBorderColor());
      JPanel theInnerPanel = new JPanel(new BorderLayout(3, 3));
      theInnerPanel.setBackground(getColor());

      JScrollPane scrollPane = new JScrollPane();
      listPanel = new JPanel();
      listPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
      listPanel.setMinimumSize(new Dimension(1200, 50));

      listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.PAGE_AXIS));

      scrollPane.setViewportView(listPanel);

      theInnerPanel.add(scrollPane);
      theExternalPanel.setBorder(BorderFactory.createEtchedBorder());
      theExternalPanel.add(theInnerPanel);
      add(theExternalPanel);
      pack();
    }

    
    public void animate()
    {
      Animation animation = new Animation(Application.getInstance(),this);
      animation.execute();
    }

    public void addNewTaskPanel(final Task<Object, Void> t)
    {
      // The panel change is posted to the event dispatch thread because this is called from the
      // thread that launches simulations.
      EventQueue.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          int cnt = listPanel.getComponentCount();
          TaskListRenderer tR = new TaskListRenderer(t);
          // An index of cnt - 1 appends the first panel (-1 means the end) and inserts each later
          // one just before the current last: A, then B gives B A, then C gives B C A.
          listPanel.add(tR, cnt - 1);

          // Revalidate and then pack resize the frame to fit the new row.
          listPanel.revalidate();
          pack();
        }
      });
    }

  }

  /**
   * Slides the status frame vertically on the Task's background thread, moving it myStep pixels
   * every myStepTime milliseconds.
   */
  class Animation extends Task<Void, Void>
  {
    private SingleNotification mySingleNotification;

    Animation(Application application, SingleNotification aSingleNotification)
    {
      super(application);
      mySingleNotification = aSingleNotification;
    }

    /**
     * Moves from aFromY toward aToY in whole steps and then snaps to aToY, so the final position
     * is exact even when the distance is not a multiple of myStep; it expects myStep above zero.
     */
    protected void animateVertically(int aPosX, int aFromY, int aToY) throws InterruptedException
    {
      mySingleNotification.setLocation(aPosX, aFromY);
      if (aToY < aFromY)
      {
        for (int theIndex = aFromY; theIndex > aToY; theIndex -= myStep)
        {
          mySingleNotification.setLocation(aPosX, theIndex);
          Thread.sleep(myStepTime);
        }
      }
      else
      {
        for (int theIndex = aFromY; theIndex < aToY; theIndex += myStep)
        {
          mySingleNotification.setLocation(aPosX, theIndex);
          Thread.sleep(myStepTime);
        }
      }
      mySingleNotification.setLocation(aPosX, aToY);
    }

    @Override
    protected Void doInBackground() throws Exception
    {
      boolean isAnimatingFromBottom = true;
      GraphicsEnvironment theGE = GraphicsEnvironment.getLocalGraphicsEnvironment();
      Rectangle theScreenRectangle = theGE.getMaximumWindowBounds();
      int theScreenHeight = theScreenRectangle.height;
      // A work area that starts below the screen top, such as one under a taskbar docked at the
      // top, makes the frame drop down from there instead of rising from the bottom.
      if (theScreenRectangle.y > 0)
      {
        isAnimatingFromBottom = false;
      }

      // Right-aligned one pixel inside the work area's width.
      int thePosX = theScreenRectangle.width - mySingleNotification.getSize().width - 1;
      mySingleNotification.setLocation(thePosX, theScreenHeight);
      mySingleNotification.setVisible(true);

      int theStartYPosition;
      int theStopYPosition;
      if (isAnimatingFromBottom)
      {
        theStartYPosition = theScreenHeight;
        // Example: a work-area height of 1040 and a frame height of 200 give a stop at 1040 - 200
        // - 1 - 30 = 809, so steps of 30 visit 1040, 1010, … 830 and then snap to 809.
        theStopYPosition = theStartYPosition - mySingleNotification.getSize().height - 1 - 30;

      }
      else
      {
        // From the top, the frame starts fully above the work area and stops flush with its top
        // edge.
        theStartYPosition = theScreenRectangle.y - mySingleNotification.getSize().height;
        theStopYPosition = theScreenRectangle.y;
      }
      animateVertically(thePosX, theStartYPosition, theStopYPosition);
      return null;
    }
  }

  /**
   * Builds a fresh, empty status frame on each call and slides it in; it is separate from the
   * tray's notifier.
   */
  public void showNotification()
  {
    SingleNotification theSN = new SingleNotification();
    theSN.animate();
  }

  public Color getBorderColor()
  {
    return myBorderColor;
  }

  public void setBorderColor(Color aColor)
  {
    myBorderColor = aColor;
  }

  public Color getMessageColor()
  {
    return myMessageColor;
  }

  public void setMessageColor(Color aColor)
  {
    myMessageColor = aColor;
  }

  public int getStep()
  {
    return myStep;
  }

  public void setStep(int anInt)
  {
    myStep = anInt;
  }

  public int getStepTime()
  {
    return myStepTime;
  }

  public void setStepTime(int anInt)
  {
    myStepTime = anInt;
  }

  public Color getColor()
  {
    return myNotificationColor;
  }

  public void setColor(Color aColor)
  {
    myNotificationColor = aColor;
  }
}
