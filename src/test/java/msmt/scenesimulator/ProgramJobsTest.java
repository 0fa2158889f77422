/*
 * Runs the program in child JVMs and checks what each run prints, its exit status, how long it
 * took and the files it leaves: help and unknown-flag output, exit from the File menu, and batch
 * runs with their pool size, scenario lookup, tray menu and missing scenario. run starts each java
 * command with the parent's class path, preferences root and home directory, so a child sees the
 * settings the test stores through BasicInfo. project copies the example scenario into a fresh
 * directory, and logs reads back the run logs written there.
 */
package msmt.scenesimulator;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import msmt.prefs.BasicInfo;

import org.junit.Test;

/** The jobs that end the program, run in a child JVM: help, exit and batch mode. */
public class ProgramJobsTest
{
  static final File BASE = new File("target/program-jobs-" + System.nanoTime()).getAbsoluteFile();
  static final File DATA = new File("example/data").getAbsoluteFile();
  static final String APP = SceneSimulatorApp.class.getName();
  static final String DRIVER = Driver.class.getName();

  int status;
  String output;
  long millis;

  void run(String... args) throws Exception
  {
    // Passing userRoot and user.home through means preferences stored by the test, as in
    // b2_scenarioPathRules, are read by the child, and default directories resolve under the same
    // home.
    List<String> command = new ArrayList<>(Arrays.asList("java", "-cp",
        System.getProperty("java.class.path"),
        "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
        "-Duser.home=" + System.getProperty("user.home")));
    command.addAll(Arrays.asList(args));
    File out = File.createTempFile("child", ".txt", BASE);
    long start = System.currentTimeMillis();
    // Output and errors go to one file rather than a pipe, so a child that prints a lot cannot
    // block on a full pipe buffer.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
    // A child still alive after 90 s is killed and the test fails, so a hung program cannot stall
    // the build.
    if (!p.waitFor(90, TimeUnit.SECONDS))
    {
      p.destroyForcibly();
      fail("still running: " + command);
    }
    millis = System.currentTimeMillis() - start;
    status = p.exitValue();
    output = new String(Files.readAllBytes(out.toPath()));
  }

  /** A fresh project directory holding the example scenario and a long one. */
  static File project(String name) throws Exception
  {
    File dir = new File(BASE, name);
    dir.mkdirs();
    String text = new String(Files.readAllBytes(new File("example/project/exercise.nemo").toPath()));
    Files.write(new File(dir, "exercise.nemo").toPath(), text.getBytes());
    // long.nemo replaces the example's 7200 s in 60 s steps with 2000000000 one-second steps, so
    // its runs are still going while the tray test looks at them.
    Files.write(new File(dir, "long.nemo").toPath(), text.replace("duration=\"7200\" step=\"60\"",
        "duration=\"2000000000\" step=\"1\"").getBytes());
    return dir;
  }

  static List<String> logs(File dir) throws Exception
  {
    List<String> logs = new ArrayList<>();
    for (File f : dir.listFiles((d, n) -> n.endsWith(".log")))
    {
      logs.add(new String(Files.readAllBytes(f.toPath())));
    }
    return logs;
  }

  @Test
  public void g02_helpAndUnknownOption() throws Exception
  {
    BASE.mkdirs();
    run(APP, "--help");
    assertEquals(1, status);
    assertTrue(output.contains("Usage: java -jar scene-simulator.jar"));
    assertTrue(output.contains("[(-n|--monte-interations) <monte-interations>]"));
    assertFalse(output.contains("Error: "));
    run(APP, "--bogus");
    assertEquals(1, status);
    assertTrue(output.contains("Error: Unknown flag 'bogus'."));
    assertTrue(output.contains("Usage: java -jar scene-simulator.jar"));
  }

  @Test
  public void g15_exitFromFileMenu() throws Exception
  {
    BASE.mkdirs();
    run(DRIVER, "exit");
    assertEquals(output, 0, status);
    assertTrue(output.contains("startup: SceneSimulator 1.0.0, pid:"));
    assertTrue(output.contains("--  batch-only: gui"));
  }

  @Test
  public void b1_batchRun() throws Exception
  {
    File dir = project("b1");
    run("-Dnemo.sim.count=2", "-Dsim.output.posit-csv=true", APP, "--batch-only", "-p",
        dir.getPath(), "-d", DATA.getPath(), "-s", "exercise.nemo", "-n", "3");
    assertEquals(output, 0, status);
    assertTrue(output.contains("Preparing to execute 2 simulations simultaneously."));
    assertEquals(3, dir.listFiles((d, n) -> n.endsWith(".csv")).length);
    Set<String> starts = new HashSet<>();
    for (String log : logs(dir))
    {
      assertTrue(log, log.contains("Random: true") && log.contains("Completed"));
      // Takes the text after "Start Alpha: " up to the next whitespace, for example "36.8,-75.9",
      // and splits it into latitude and longitude; the scenario must have a platform named Alpha.
      String[] start = log.split("Start Alpha: ")[1].split("\\s")[0].split(",");
      double lat = Double.parseDouble(start[0]);
      double lon = Double.parseDouble(start[1]);
      assertTrue(log, lat >= 36.5 && lat <= 37.2 && lon >= -76.2 && lon <= -75.4);
      starts.add(start[0]);
    }
    // Three different start latitudes show that each run drew its own random position.
    assertEquals(3, starts.size());
  }

  @Test
  public void b1_poolSizesAndNoTray() throws Exception
  {
    File dir = project("b1-headless");
    run("-Djava.awt.headless=true", "-Dnemo.sim.count=0", APP, "--batch-only", "-p",
        dir.getPath(), "-d", DATA.getPath(), "-s", "exercise.nemo", "-n", "2");
    // A nemo.sim.count of 0 still gives a pool of one, and a headless JVM, which has no tray, must
    // not end in a NullPointerException.
    assertTrue(output, output.contains("Preparing to execute 1 simulations simultaneously."));
    assertFalse(output, output.contains("NullPointerException"));
    assertEquals(2, logs(dir).size());

    File many = project("b1-many");
    run("-Djava.awt.headless=true", "-Dnemo.sim.count=16", APP, "--batch-only", "-p",
        many.getPath(), "-d", DATA.getPath(), "-s", "exercise.nemo");
    assertTrue(output, output.contains("Preparing to execute 16 simulations simultaneously."));
    // Without -n only one simulation runs, even with a pool of 16.
    assertEquals(1, logs(many).size());
  }

  @Test
  public void b2_scenarioPathRules() throws Exception
  {
    File given = project("b2-path");
    // Without -p, the scenario is given as a full path, and the test expects its one log in that
    // scenario's directory.
    run(APP, "--batch-only", "-d", DATA.getPath(), "-s", new File(given, "exercise.nemo").getPath());
    assertEquals(1, logs(given).size());

    File stored = project("b2-prefs");
    // Stores both directories in the preferences and flushes them, so the child, started with the
    // same userRoot, reads them when -p and -d are absent.
    new BasicInfo().setProjectDir(stored);
    new BasicInfo().setDataDir(DATA.getPath());
    Preferences.userNodeForPackage(BasicInfo.class).flush();
    run(APP, "--batch-only", "-s", "exercise.nemo");
    assertEquals(output, 1, logs(stored).size());
    assertTrue(logs(stored).get(0).contains("Data dir: " + DATA.getPath()));
  }

  @Test
  public void b3_trayMenu() throws Exception
  {
    File dir = project("b3");
    run(DRIVER, "tray", "--batch-only", "-p", dir.getPath(), "-d", DATA.getPath(), "-s",
        "long.nemo", "-n", "2");
    assertEquals(output, 0, status);
    // Driver prints these lines only after it has seen the status frame with two task rows and
    // then seen it hidden.
    assertTrue(output, output.contains("shown with 2 rows\nhidden\n"));
    assertTrue(output.contains("Exiting..."));
  }

  @Test
  public void b4_missingScenario() throws Exception
  {
    File dir = project("b4");
    run(APP, "--batch-only", "-p", dir.getPath());
    assertEquals(0, status);
    // Without a usable scenario, the batch run still exits with 0, but only after at least 5 s,
    // and it writes no log.
    assertTrue(millis >= 5000);
    run(APP, "--batch-only", "-p", dir.getPath(), "-s", "missing.nemo");
    assertEquals(0, status);
    assertTrue(millis >= 5000);
    assertTrue(logs(dir).isEmpty());
  }
}
