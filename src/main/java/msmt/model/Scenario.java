package msmt.model;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A scenario: an event in an operational area, simulated for a duration in steps, with the
 * platforms that take part. It is read from an XML file:
 *
 * <pre>
 * &lt;scenario event="..." area="..." duration="seconds" step="seconds"&gt;
 *   &lt;platform name="..." lat="deg" lon="deg" course="deg true" speed="knots"&gt;
 *     &lt;source name="..."&gt;&lt;mode name="..."/&gt;&lt;/source&gt;
 *   &lt;/platform&gt;
 * &lt;/scenario&gt;
 * </pre>
 */
public class Scenario
{
  private final String eventName;
  private final String areaName;
  private final int duration;
  private final int step;
  private final List<Platform> platforms;

  private Scenario(String eventName, String areaName, int duration, int step,
      List<Platform> platforms)
  {
    this.eventName = eventName;
    this.areaName = areaName;
    this.duration = duration;
    this.step = step;
    this.platforms = platforms;
  }

  /**
   * Reads a scenario file.
   *
   * @param file the scenario file
   * @return the scenario it holds
   * @throws IOException when the file cannot be read
   * @throws SAXException when the file is not well formed XML
   * @throws ParserConfigurationException when no XML parser is available
   */
  public static Scenario load(File file)
      throws IOException, SAXException, ParserConfigurationException
  {
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
        .getDocumentElement();
    List<Platform> platforms = new ArrayList<>();
    for (Element p : children(root, "platform"))
    {
      List<Source> sources = new ArrayList<>();
      for (Element s : children(p, "source"))
      {
        List<Mode> modes = new ArrayList<>();
        for (Element m : children(s, "mode"))
        {
          modes.add(new Mode(m.getAttribute("name")));
        }
        sources.add(new Source(s.getAttribute("name"), modes));
      }
      platforms.add(new Platform(p.getAttribute("name"), number(p, "lat"), number(p, "lon"),
          number(p, "course"), number(p, "speed"), sources));
    }
    return new Scenario(root.getAttribute("event"), root.getAttribute("area"),
        (int) number(root, "duration"), (int) number(root, "step"), platforms);
  }

  private static List<Element> children(Element parent, String tag)
  {
    List<Element> list = new ArrayList<>();
    NodeList nodes = parent.getElementsByTagName(tag);
    for (int i = 0; i < nodes.getLength(); i++)
    {
      list.add((Element) nodes.item(i));
    }
    return list;
  }

  private static double number(Element e, String attribute)
  {
    return Double.parseDouble(e.getAttribute(attribute));
  }

  /**
   * @return the event name, "" when the file gives none
   */
  public String getEventName()
  {
    return eventName;
  }

  /**
   * @return the loaded SimArea of the scenario's area; one without ops limits when SimArea.csv
   *         does not list it
   */
  public SimArea getOperationalArea()
  {
    return SimArea.getSimArea(areaName);
  }

  /**
   * @return the platforms list itself
   */
  public List<Platform> getPlatformsRaw()
  {
    return platforms;
  }

  /**
   * @return the simulated time in seconds
   */
  public int getDuration()
  {
    return duration;
  }

  /**
   * @return the time step in seconds
   */
  public int getStep()
  {
    return step;
  }

  /**
   * @return a copy with new platforms, so moving them leaves this scenario untouched
   */
  public Scenario deepCopy()
  {
    List<Platform> copies = new ArrayList<>();
    for (Platform p : platforms)
    {
      copies.add(new Platform(p));
    }
    return new Scenario(eventName, areaName, duration, step, copies);
  }

  @Override
  public String toString()
  {
    return eventName;
  }
}
