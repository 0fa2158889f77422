/*
 * Drives the running application through its main window as a user would, checking the scenario
 * tree, file choosers, directory settings, simulation runs and their task rows, CSV snapshots and
 * the about box. launch builds a private project and data folder under target and starts the
 * application once, and every test then shares that window through the static frame, model and
 * list fields. Tests run in name order and depend on one another: some leave rows, directories or
 * the random setting for the next test, so a new test must keep to that order or restore what it
 * changes.
 */
package msmt.scenesimulator;

import static msmt.scenesimulator.Gui.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreeModel;

import msmt.prefs.BasicInfo;

import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The GUI jobs, driven through the main window's controls as a user would. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneSimulatorViewTest
{
  /**
   * A folder unique to each run under target, so earlier runs' scenarios and logs cannot satisfy
   * the waits below.
   */
  static final File BASE = new File("target/gui-jobs-" + System.nanoTime()).getAbsoluteFile();
  static final File PROJECT = new File(BASE, "project");
  static final File DATA = new File(BASE, "data");
  /**
   * launch writes blocker as a plain file, so this path can never be made into a directory; tests
   * use it to force directory errors.
   */
  static final File BLOCKED = new File(BASE, "blocker/sub");
  /**
   * The expected tree of exercise.nemo in the notation built by tree(TreeModel, Object): each
   * node's text, followed by its children in brackets.
   */
  static final String TREE = "project[Exercise North[Alpha[Radar[Search,Track]],"
      + "Bravo[Sonar[Active,Passive],Radio[Voice]]]]";
  static JFrame frame;
  static TreeModel model;
  static JPanel list;

  @BeforeClass
  public static void launch() throws Exception
  {
    // Each scenario is a copy of the example with text replaced: other renames the event, far
    // moves it to the area Nowhere, long asks for 2000000000 s in 1 s steps so its runs stay busy
    // until stopped, and bad is cut off mid-attribute so it cannot load.
    String text = new String(Files.readAllBytes(new File("example/project/exercise.nemo").toPath()));
    write(new File(PROJECT, "exercise.nemo"), text);
    write(new File(PROJECT, "other.nemo"), text.replace("Exercise North", "Other Event"));
    write(new File(PROJECT, "far.nemo"),
        text.replace("Exercise North", "Far Event").replace("\"Bay\"", "\"Nowhere\""));
    write(new File(PROJECT, "long.nemo"), text.replace("Exercise North", "Long Event")
        .replace("duration=\"7200\" step=\"60\"", "duration=\"2000000000\" step=\"1\""));
    write(new File(PROJECT, "bad.nemo"), "<scenario event=");
    for (String name : new String[] {"PSM.csv", "SimArea.csv"})
    {
      write(new File(DATA, name), new String(Files.readAllBytes(new File("example/data", name).toPath())));
    }
    // Writing an empty file named blocker makes BLOCKED impossible to create.
    write(BLOCKED.getParentFile(), "");
    BasicInfo info = new BasicInfo();
    info.setProjectDir(PROJECT);
    info.setDataDir(DATA.getPath());
    // ProgramJobsTest's quick exit saves an empty main frame session; start as a new user does.
    new File(System.getProperty("user.home"), ".SceneSimulator/mainFrame.session.xml").delete();
    // The -s argument names the scenario to open at start; g03 checks that it was loaded.
    SceneSimulatorApp.main(new String[] {"-s", "exercise.nemo"});
    waitFor("main window", () -> SceneSimulatorApp.getApplication().getMainFrame().isShowing());
    frame = SceneSimulatorApp.getApplication().getMainFrame();
    model = Gui.<JTree>named(frame, "jTree1").getModel();
    list = named(frame, "listPanel");
  }

  static void write(File file, String text) throws Exception
  {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes());
  }

  /**
   * Recursive: a leaf yields only its text, and Radar with leaves Search and Track yields
   * Radar[Search,Track]; the closing bracket is added only when there was at least one child.
   */
  static String tree(TreeModel m, Object node)
  {
    StringBuilder b = new StringBuilder(node.toString());
    for (int i = 0; i < m.getChildCount(node); i++)
    {
      b.append(i == 0 ? "[" : ",").append(tree(m, m.getChild(node, i)));
    }
    return b.append(m.getChildCount(node) > 0 ? "]" : "").toString();
  }

  static String tree()
  {
    return tree(model, model.getRoot());
  }

  static void click(String name) throws Exception
  {
    Gui.click(Gui.<AbstractButton>named(frame, name));
  }

  /** Opens a scenario of the project through the toolbar and its chooser. */
  static void open(String name, String event) throws Exception
  {
    click("openToolButton");
    approve(inDialog(JFileChooser.class), new File(PROJECT, name));
    // Waits on the root's first child, because the file chooser returns before the tree is
    // rebuilt.
    waitFor(event, () -> tree().startsWith("project[" + event + "["));
  }

  /**
   * Keeps only the task rows, in the panel's order; g11 relies on newer rows coming after older
   * ones.
   */
  static List<TaskListRenderer> rows()
  {
    List<TaskListRenderer> rows = new ArrayList<>();
    for (Component c : list.getComponents())
    {
      if (c instanceof TaskListRenderer)
      {
        rows.add((TaskListRenderer) c);
      }
    }
    return rows;
  }

  static List<String> texts(Component row)
  {
    List<String> texts = new ArrayList<>();
    for (Component c : all(row))
    {
      if (c instanceof JLabel)
      {
        texts.add(((JLabel) c).getText());
      }
      else if (c instanceof AbstractButton)
      {
        texts.add(((AbstractButton) c).getText());
      }
    }
    return texts;
  }

  static AbstractButton button(Component row, String text)
  {
    for (Component c : all(row))
    {
      if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
      {
        return (AbstractButton) c;
      }
    }
    throw new AssertionError("no button " + text);
  }

  /**
   * Reads the field named task declared on TaskListRenderer by reflection; setAccessible lets this
   * work whatever its access level.
   */
  static Task<?, ?> task(TaskListRenderer row) throws Exception
  {
    Field f = TaskListRenderer.class.getDeclaredField("task");
    f.setAccessible(true);
    return (Task<?, ?>) f.get(row);
  }

  static Set<File> logs()
  {
    return new HashSet<>(Arrays.asList(PROJECT.listFiles((d, n) -> n.endsWith(".log"))));
  }

  /** Waits for count new logs of completed runs and returns their text. */
  static List<String> newLogs(Set<File> before, int count) throws Exception
  {
    List<String> texts = new ArrayList<>();
    waitFor(count + " logs", () -> {
      texts.clear();
      for (File f : logs())
      {
        String text = read(f);
        if (!before.contains(f) && text.contains("Completed"))
        {
          texts.add(text);
        }
      }
      return texts.size() == count;
    });
    return texts;
  }

  static String read(File f)
  {
    try
    {
      // A file that cannot be read yields an empty string, so a poll treats it as not ready
      // instead of failing.
      return new String(Files.readAllBytes(f.toPath()));
    }
    catch (Exception e)
    {
      return "";
    }
  }

  /** Points the project directory at a folder that cannot be made, for failing runs. */
  static void blockProjectDir()
  {
    try
    {
      // Any exception from setProjectDir is ignored; each caller sets PROJECT back after its
      // failing run.
      new BasicInfo().setProjectDir(BLOCKED);
    }
    catch (Exception expected)
    {
    }
  }

  @Test
  public void g01_mainWindow() throws Exception
  {
    ResourceMap map = SceneSimulatorApp.getApplication().getContext().getResourceMap();
    assertTrue(frame.getTitle().startsWith(map.getString("Application.title")));
    List<String> menus = new ArrayList<>();
    for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
    {
      menus.add(frame.getJMenuBar().getMenu(i).getText());
    }
    // Menu titles must appear in exactly this order.
    assertEquals(Arrays.asList("File", "Simulation", "Help"), menus);
    for (String name : new String[] {"jTree1", "workingDirectory", "directoryBrowseButton",
        "listPanel", "openToolButton", "startToolButton", "stopToolButton", "startManyToolButton",
        "stopAllToolButton", "randomToggle", "statusPanel"})
    {
      assertTrue(name, named(frame, name).isShowing());
    }
    // The field shows the project directory that launch stored through BasicInfo.
    assertEquals(PROJECT.getPath(), Gui.<JTextField>named(frame, "workingDirectory").getText());
  }

  @Test
  public void g03_scenarioGivenAtStart() throws Exception
  {
    waitFor("tree", () -> TREE.equals(tree()));
    assertTrue(frame.getTitle().endsWith(" - exercise.nemo"));
  }

  @Test
  public void g04_openScenario() throws Exception
  {
    click("openToolButton");
    JFileChooser chooser = inDialog(JFileChooser.class);
    // The chooser opens in the project directory and offers a filter described as NEMO Scenarios.
    assertEquals(PROJECT, chooser.getCurrentDirectory());
    List<String> filters = new ArrayList<>();
    for (FileFilter f : chooser.getChoosableFileFilters())
    {
      filters.add(f.getDescription());
    }
    assertTrue(filters.contains("NEMO Scenarios"));
    approve(chooser, new File(PROJECT, "other.nemo"));
    waitFor("other", () -> tree().startsWith("project[Other Event[Alpha"));
    assertTrue(frame.getTitle().endsWith(" - other.nemo"));

    // jMenuItem6 raises the same scenario chooser as the toolbar; choosing the broken bad.nemo
    // must show an error naming the file.
    click("jMenuItem6");
    approve(inDialog(JFileChooser.class), new File(PROJECT, "bad.nemo"));
    assertTrue(message().startsWith("Error: Unable to load scenario bad.nemo: "));
  }

  @Test
  public void g05_opsLimitWarning() throws Exception
  {
    click("openToolButton");
    approve(inDialog(JFileChooser.class), new File(PROJECT, "far.nemo"));
    // far.nemo uses the area Nowhere, which the data's SimArea.csv lacks; the error is shown in a
    // dialog and the status bar names the area.
    assertEquals("Error: Ops limit file not loaded for this SimArea (SimArea.csv)", message());
    JLabel status = named(frame, "statusMessageLabel");
    waitFor("status", () -> "Ops Limit not found for area Nowhere".equals(status.getText()));
  }

  @Test
  public void g06_projectDirectory() throws Exception
  {
    click("directoryBrowseButton");
    // BLOCKED fails because its parent blocker is a file.
    approve(inDialog(JFileChooser.class), BLOCKED);
    assertTrue(message().startsWith("Project Directory Error: Unable to create project directory"));

    File chosen = new File(BASE, "chosen/project");
    click("directoryBrowseButton");
    approve(inDialog(JFileChooser.class), chosen);
    JTextField field = named(frame, "workingDirectory");
    // A path that does not exist yet is created, shown in the field and stored by BasicInfo, then
    // PROJECT is set back for later tests.
    waitFor("field", () -> chosen.getPath().equals(field.getText()));
    assertTrue(chosen.isDirectory());
    assertEquals(chosen.getPath(), new BasicInfo().getProjectDir());
    new BasicInfo().setProjectDir(PROJECT);
  }

  @Test
  public void g07_dataDirectory() throws Exception
  {
    click("jMenuItem7");
    JFileChooser chooser = inDialog(JFileChooser.class);
    assertEquals(DATA, chooser.getCurrentDirectory());
    // nopsm does not exist, so the data directory stays invalid.
    approve(chooser, new File(BASE, "nopsm/PSM.csv"));
    assertEquals("Message: Data Directory still invalid!", message());

    File noArea = new File(BASE, "noarea");
    // A folder with PSM.csv but no SimArea.csv is refused with a message naming the folder.
    write(new File(noArea, "PSM.csv"), "platform,source,mode\n");
    click("jMenuItem7");
    approve(inDialog(JFileChooser.class), new File(noArea, "PSM.csv"));
    assertEquals("New Data Directory Initialization: SimArea file path not found at " + noArea,
        message());

    File other = new File(BASE, "data2");
    write(new File(other, "PSM.csv"), "platform,source,mode\n");
    // data2 lists the area Nowhere, so after switching to it far.nemo opens without the ops limit
    // error; the last chooser sets the data directory back to DATA.
    write(new File(other, "SimArea.csv"), "Nowhere,10,10,11,11\n");
    click("jMenuItem7");
    approve(inDialog(JFileChooser.class), new File(other, "PSM.csv"));
    open("far.nemo", "Far Event");
    assertEquals(other.getPath(), new BasicInfo().getDataDir());
    click("jMenuItem7");
    approve(inDialog(JFileChooser.class), new File(DATA, "PSM.csv"));
  }

  @Test
  public void g08_oneSimulation() throws Exception
  {
    open("exercise.nemo", "Exercise North");
    Set<File> before = logs();
    click("startToolButton");
    String log = newLogs(before, 1).get(0);
    // Offset 11 is the length of "End Alpha: "; the value runs to the next whitespace and splits
    // into latitude and longitude.
    String[] end = log.substring(log.indexOf("End Alpha: ") + 11).split("\\s")[0].split(",");
    assertEquals(36.8, Double.parseDouble(end[0]), 1e-9);
    // Latitude is unchanged while longitude grows by 0.4 divided by the cosine of 36.8 degrees,
    // about 0.4 / 0.8007 = 0.4995, which gives about -75.4005.
    assertEquals(-75.9 + 0.4 / Math.cos(Math.toRadians(36.8)), Double.parseDouble(end[1]), 1e-9);
    waitFor("row", () -> rows().size() == 1);
    TaskListRenderer row = rows().get(0);
    waitFor("completed", () -> texts(row).contains("Completed!"));
    // The finished row shows the task's own text and the full 7200 of the 7200 s in the scenario.
    assertTrue(texts(row).containsAll(Arrays.asList(task(row).toString(), "Simulated 7200 of 7200 s")));

    blockProjectDir();
    click("startMenuItem");
    // With the project directory blocked, the start menu item reports the failure in a dialog.
    assertTrue(message().startsWith("Message: Sim Exercise North Failed!  Reason "));
    new BasicInfo().setProjectDir(PROJECT);
  }

  @Test
  public void g09_randomize() throws Exception
  {
    AbstractButton toggle = named(frame, "randomToggle");
    JCheckBoxMenuItem check = named(frame, "randomMenuCheck");
    // The menu check and the toolbar toggle mirror each other both ways, and a run started while
    // they are on logs Random: true; the test ends with both off.
    click("randomMenuCheck");
    waitFor("toggle on", toggle::isSelected);
    click("randomToggle");
    waitFor("check off", () -> !check.isSelected());
    click("randomToggle");
    waitFor("check on", check::isSelected);
    Set<File> before = logs();
    click("startMenuItem");
    assertTrue(newLogs(before, 1).get(0).contains("Random: true"));
    click("randomToggle");
    waitFor("check off", () -> !check.isSelected());
  }

  @Test
  public void g10_monteCarlo() throws Exception
  {
    int count = rows().size();
    Set<File> before = logs();
    // The fifteen Monte Carlo runs each log Random: true, even though g09 left the random setting
    // off.
    click("startMCMenuItem");
    for (String log : newLogs(before, 15))
    {
      assertTrue(log.contains("Random: true"));
    }
    waitFor("15 rows", () -> rows().size() == count + 15);
  }

  @Test
  public void g11_stopLastAndStopAll() throws Exception
  {
    // long.nemo runs do not finish within the test, so both rows stay active until stopped.
    open("long.nemo", "Long Event");
    int count = rows().size();
    click("startToolButton");
    click("startMenuItem");
    waitFor("two rows", () -> rows().size() == count + 2);
    List<TaskListRenderer> rows = rows();
    // The newest task is the last row, the other task the one before it.
    Task<?, ?> newest = task(rows.get(count + 1));
    Task<?, ?> older = task(rows.get(count));
    // The stop menu item cancels and removes only the newest row, leaving the older task running.
    click("stopMenuItem");
    waitFor("newest removed", () -> rows().size() == count + 1 && newest.isCancelled());
    assertFalse(older.isCancelled());
    click("stopAllToolButton");
    // Stop all removes every row, including finished rows left by earlier tests, and cancels the
    // remaining task.
    waitFor("all removed", () -> rows().isEmpty() && older.isCancelled());
  }

  @Test
  public void g12_rowCancelAndClose() throws Exception
  {
    open("long.nemo", "Long Event");
    click("startToolButton");
    // g11 left the list empty, so this start makes the only row.
    waitFor("row", () -> rows().size() == 1);
    TaskListRenderer row = rows().get(0);
    // Cancel is pressed only after the row reports progress, so the task is really running.
    waitFor("started", () -> texts(row).contains("Started") || texts(row).toString().contains("remaining"));
    java.awt.Color color = row.getBackground();
    Gui.click(button(row, "Cancel"));
    waitFor("cancelled", () -> texts(row).contains("Cancelled!"));
    assertTrue(task(row).isCancelled());
    // A cancelled row changes its background colour.
    assertNotEquals(color, row.getBackground());
    // The X button removes the row from the list.
    Gui.click(button(row, "X"));
    waitFor("row removed", () -> rows().isEmpty());
  }

  @Test
  public void g13_csvSnapshot() throws Exception
  {
    open("exercise.nemo", "Exercise North");
    File csv = new File(PROJECT, "Exercise North.csv");
    Set<File> before = logs();
    for (int i = 0; i < 2; i++)
    {
      // The file is deleted before each of the two snapshots, so the second pass proves that a
      // repeated snapshot writes the file again.
      csv.delete();
      click("csvSnapMenuItem");
      // One header line plus 121 samples (0 to 7200 s in 60 s steps) for each of the two platforms
      // gives 243 lines.
      waitFor("csv", () -> read(csv).split("\n").length == 1 + 2 * 121);
      assertTrue(read(csv).startsWith("time,platform,lat,lon\n0,Alpha,36.8,-75.9\n"));
    }
    // Snapshots write only the CSV and add no log files.
    assertEquals(before, logs());

    blockProjectDir();
    click("csvSnapMenuItem");
    assertTrue(message().startsWith("Message: Snapshot Exercise North Failed!  Reason "));
    new BasicInfo().setProjectDir(PROJECT);
  }

  @Test
  public void g14_aboutBox() throws Exception
  {
    click("aboutMenuItem");
    AbstractButton close = inDialog(AbstractButton.class);
    Window box = edt(() -> javax.swing.SwingUtilities.getWindowAncestor(close));
    ResourceMap map = SceneSimulatorApp.getApplication().getContext().getResourceMap();
    List<String> texts = edt(() -> texts(box));
    for (String key : new String[] {"title", "version", "vendor", "homepage", "description"})
    {
      String value = map.getString("Application." + key);
      // A resource value may be shown as it is or with an html prefix.
      assertTrue(key, texts.contains(value) || texts.contains("<html>" + value));
    }
    assertEquals("Close", close.getText());
    Rectangle b = edt(box::getBounds), f = edt(frame::getBounds);
    // The about box is centred on the main frame to within one pixel and lies wholly within its
    // screen.
    assertEquals(f.getCenterX(), b.getCenterX(), 1);
    assertEquals(f.getCenterY(), b.getCenterY(), 1);
    assertTrue(edt(() -> box.getGraphicsConfiguration().getBounds().contains(b)));
    Gui.click(close);
    waitFor("closed", () -> !box.isShowing());
  }
}
