package msmt.model;

/**
 * A mode of a source.
 */
public class Mode
{
  private final String name;

  Mode(String name)
  {
    this.name = name;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
