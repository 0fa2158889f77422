package msmt.model;

import java.io.File;

import msmt.prefs.BasicInfo;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bushe.swing.event.EventService;
import org.bushe.swing.event.EventTopicSubscriber;

/**
 * Turns the requests published on an event service into model changes and publishes the
 * results. Events are handled on the publishing thread, before publish returns.
 */
public class ControlPoint implements EventTopicSubscriber
{
  /** Class logger */
  private static final Logger logger = LogManager.getLogger(ControlPoint.class);

  private final EventService service;

  /**
   * Subscribes to every ScenarioInTopic on the given service.
   *
   * @param service the event service to listen and publish on
   */
  public ControlPoint(EventService service)
  {
    this.service = service;
    for (ScenarioInTopic topic : ScenarioInTopic.values())
    {
      service.subscribe(topic.toString(), this);
    }
  }

  /**
   * SCENARIO_LOAD with a File loads it and publishes SCENARIO_CHANGE with the scenario, or
   * ERROR_SHOW when it cannot be loaded.
   */
  @Override
  public void onEvent(String topic, Object data)
  {
    switch (ScenarioInTopic.valueOf(topic))
    {
      case SCENARIO_LOAD:
      {
        if (data instanceof File)
        {
          File file = (File) data;
          Scenario scene;
          try
          {
            scene = Scenario.load(file);
          }
          catch (Exception e)
          {
            logger.warn("Unable to load scenario " + file, e);
            service.publish(ScenarioOutTopic.ERROR_SHOW.toString(),
                "Unable to load scenario " + file.getName() + ": " + e.getMessage());
            break;
          }
          service.publish(ScenarioOutTopic.SCENARIO_CHANGE.toString(), scene);
        }
        break;
      }
    }
  }

  /**
   * Tells the listeners the project directory of the preferences.
   */
  public void changeProjectDir()
  {
    service.publish(ScenarioOutTopic.PROJECTDIR_CHANGE.toString(), new BasicInfo().getProjectDir());
  }
}
