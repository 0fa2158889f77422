/*
 * Tests two model rules: how SimArea.loadSimAreas parses SimArea.csv and keeps or replaces the
 * shared area table, and that ControlPoint answers each published request on the publishing
 * thread, in publish order. Files are written under a directory in target named with nanoTime, so
 * separate runs do not collide.
 */
package msmt.model;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import msmt.prefs.BasicInfo;

import org.bushe.swing.event.ThreadSafeEventService;
import org.junit.Test;

/** The rules of SimArea.csv and of the control point that batch mode relies on. */
public class ModelRulesTest
{
  static final File BASE = new File("target/model-rules-" + System.nanoTime()).getAbsoluteFile();

  static File write(String name, String text) throws Exception
  {
    File file = new File(BASE, name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes());
    return file;
  }

  @Test
  public void simAreaFileRules() throws Exception
  {
    // The comment and blank lines are skipped, f[0].trim() turns " Bay " into Bay, and parseDouble
    // ignores the spaces around " 2 ".
    write("areas/SimArea.csv", "# name,minLat,minLon,maxLat,maxLon\n\n Bay , 1, 2 ,3,4\nSea,5,6,7,8\n");
    assertTrue(SimArea.loadSimAreas(new File(BASE, "areas").getPath()));
    SimArea bay = SimArea.getSimArea("Bay");
    assertTrue(bay.checkOpsLimitsFound());
    assertEquals("1.0 2.0 3.0 4.0",
        bay.getMinLat() + " " + bay.getMinLon() + " " + bay.getMaxLat() + " " + bay.getMaxLon());
    SimArea unknown = SimArea.getSimArea("Lake");
    assertFalse(unknown.checkOpsLimitsFound());
    assertEquals("Lake", unknown.getAreaName());

    // A missing file and a line with too few fields both return false; the short line throws an
    // index error that the loader catches. In both cases the table from the first load stays, so
    // Sea is still found and Lake is not.
    assertFalse(SimArea.loadSimAreas(new File(BASE, "none").getPath()));
    write("broken/SimArea.csv", "Lake,1,2\n");
    assertFalse(SimArea.loadSimAreas(new File(BASE, "broken").getPath()));
    assertTrue(SimArea.getSimArea("Sea").checkOpsLimitsFound());
    assertFalse(SimArea.getSimArea("Lake").checkOpsLimitsFound());
  }

  @Test
  public void controlPointAnswersBeforePublishReturns() throws Exception
  {
    ThreadSafeEventService service = new ThreadSafeEventService();
    ControlPoint point = new ControlPoint(service);
    List<Object> seen = new ArrayList<>();
    for (ScenarioOutTopic topic : ScenarioOutTopic.values())
    {
      service.subscribe(topic.toString(), (t, data) -> seen.add(t + " " + data));
    }
    service.publish(ScenarioInTopic.SCENARIO_LOAD.toString(),
        write("plain.nemo", "<scenario area=\"Bay\" duration=\"60\" step=\"60\"/>"));
    service.publish(ScenarioInTopic.SCENARIO_LOAD.toString(), write("bad.nemo", "<scenario"));
    point.changeProjectDir();
    // Three entries with no waiting show that each handler ran before its publish returned: the
    // load, the parse error, then the project directory.
    assertEquals(3, seen.size());
    assertEquals("SCENARIO_CHANGE ", seen.get(0));
    assertTrue(seen.get(1).toString().startsWith("ERROR_SHOW Unable to load scenario bad.nemo: "));
    assertEquals("PROJECTDIR_CHANGE " + new BasicInfo().getProjectDir(), seen.get(2));
  }
}
