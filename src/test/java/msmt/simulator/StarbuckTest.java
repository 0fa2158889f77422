/*
 * Runs Starbuck directly, without the window, on scenarios derived from the example file by
 * swapping the area name and the duration and step. Each test writes into its own folder under a
 * unique base and reads back the file the run produced, checking dead reckoning on a copy, random
 * starts, output file names and cancelling.
 */
package msmt.simulator;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import msmt.model.Scenario;
import msmt.scenesimulator.SceneSimulatorApp;

import org.junit.Test;

/** The rules of a run: dead reckoning, start positions, output names and cancel. */
public class StarbuckTest
{
  static final File BASE = new File("target/starbuck-" + System.nanoTime()).getAbsoluteFile();
  static final String DATA = new File("example/data").getAbsolutePath();

  /**
   * The replacements affect only text matching the example exactly; an area or timing absent from
   * it would leave the file unchanged.
   */
  static Scenario scene(String area, String duration, String step) throws Exception
  {
    File file = new File(BASE, "scene.nemo");
    BASE.mkdirs();
    String text = new String(Files.readAllBytes(new File("example/project/exercise.nemo").toPath()));
    Files.write(file.toPath(), text.replace("\"Bay\"", "\"" + area + "\"")
        .replace("\"7200\" step=\"60\"", "\"" + duration + "\" step=\"" + step + "\"").getBytes());
    return Scenario.load(file);
  }

  /**
   * Reads the first listed file, so dir must hold nothing but this run's single output.
   */
  static String run(File dir, Scenario scene, boolean random, boolean date) throws Exception
  {
    dir.mkdirs();
    Starbuck s = new Starbuck(SceneSimulatorApp.getApplication(), dir.getPath(), DATA, scene, random);
    s.doLogOutput(true);
    s.doDateOutput(date);
    s.run();
    // get waits for the run's result after run, so a failed run surfaces here.
    s.get();
    return new String(Files.readAllBytes(dir.listFiles()[0].toPath()));
  }

  @Test
  public void deadReckoningMovesOnlyTheCopy() throws Exception
  {
    Scenario scene = scene("Bay", "7200", "60");
    String log = run(new File(BASE, "reckoning"), scene.deepCopy(), false, false);
    // The run works on a deep copy, and the loaded scenario's first platform still starts at
    // latitude 36.8.
    assertTrue(log, log.contains("End Bravo: 36.2833333333"));
    assertEquals(36.8, scene.getPlatformsRaw().get(0).getLat(), 0);
  }

  @Test
  public void randomStartNeedsOpsLimits() throws Exception
  {
    // Nowhere has no ops limits, so even a random run starts Alpha at the scenario position; in
    // Bay the random start differs.
    String log = run(new File(BASE, "unlisted"), scene("Nowhere", "60", "60"), true, false);
    assertTrue(log, log.contains("Start Alpha: 36.8,-75.9\n"));
    log = run(new File(BASE, "listed"), scene("Bay", "60", "60"), true, false);
    assertFalse(log, log.contains("Start Alpha: 36.8,-75.9\n"));
  }

  @Test
  public void datedNamesKeepRunsApartAndUndatedNamesUseTheEvent() throws Exception
  {
    File dir = new File(BASE, "names");
    dir.mkdirs();
    for (boolean date : new boolean[] {true, true, false})
    {
      Starbuck s = new Starbuck(SceneSimulatorApp.getApplication(), dir.getPath(), DATA, scene("Bay", "60", "60"), false);
      s.doDateOutput(date);
      s.doLogOutput(!date);
      s.doCSVOutput(date);
      s.run();
    }
    String[] names = dir.list();
    // The two dated CSV names match a date, time and number pattern and differ from each other;
    // '-' sorts before '.', so they come before the undated log named after the event.
    java.util.Arrays.sort(names);
    assertEquals(3, names.length);
    assertTrue(names[0].matches("Exercise North-\\d{8}-\\d{6}-\\d+\\.csv"));
    assertTrue(names[1].matches("Exercise North-\\d{8}-\\d{6}-\\d+\\.csv"));
    assertEquals("Exercise North.log", names[2]);
  }

  @Test
  public void cancelStopsTheRunAtOnce() throws Exception
  {
    File dir = new File(BASE, "cancel");
    dir.mkdirs();
    Starbuck s = new Starbuck(SceneSimulatorApp.getApplication(), dir.getPath(), DATA,
        scene("Bay", "2000000000", "1"), false);
    s.doLogOutput(true);
    Thread t = new Thread(s);
    t.start();
    // The 2000000000 s run is still going after 300 ms; cancel(true) must end the thread within
    // two seconds and leave a log ending in Cancelled.
    Thread.sleep(300);
    s.cancel(true);
    t.join(2000);
    assertFalse(t.isAlive());
    assertTrue(new String(Files.readAllBytes(dir.listFiles()[0].toPath())).endsWith("Cancelled\n"));
  }
}
