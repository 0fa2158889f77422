package msmt.model;

/**
 * Topics the model publishes. SCENARIO_CHANGE carries the loaded Scenario, PROJECTDIR_CHANGE the
 * project directory String and ERROR_SHOW the message String to show.
 */
public enum ScenarioOutTopic
{
  SCENARIO_CHANGE,
  PROJECTDIR_CHANGE,
  ERROR_SHOW
}
