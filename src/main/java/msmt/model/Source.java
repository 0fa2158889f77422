package msmt.model;

import java.util.List;

/**
 * A source carried by a platform, with its modes.
 */
public class Source
{
  private final String name;
  private final List<Mode> modes;

  Source(String name, List<Mode> modes)
  {
    this.name = name;
    this.modes = modes;
  }

  /**
   * @return the modes list itself
   */
  public List<Mode> getModesRaw()
  {
    return modes;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
