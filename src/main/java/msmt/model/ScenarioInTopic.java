package msmt.model;

/**
 * Topics published to the model. SCENARIO_LOAD carries the scenario File to load.
 */
public enum ScenarioInTopic
{
  SCENARIO_LOAD
}
