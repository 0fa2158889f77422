package msmt.model;

import java.util.List;

/**
 * A platform of a scenario, with its position (degrees), course (degrees true), speed (knots)
 * and sources.
 */
public class Platform
{
  private final String name;
  private double lat;
  private double lon;
  private final double course;
  private final double speed;
  private final List<Source> sources;

  Platform(String name, double lat, double lon, double course, double speed,
      List<Source> sources)
  {
    this.name = name;
    this.lat = lat;
    this.lon = lon;
    this.course = course;
    this.speed = speed;
    this.sources = sources;
  }

  /**
   * Copies a platform; the copy moves on its own.
   */
  Platform(Platform other)
  {
    this(other.name, other.lat, other.lon, other.course, other.speed, other.sources);
  }

  public double getLat()
  {
    return lat;
  }

  public double getLon()
  {
    return lon;
  }

  /**
   * Moves the platform.
   *
   * @param lat latitude in degrees
   * @param lon longitude in degrees
   */
  public void setPosition(double lat, double lon)
  {
    this.lat = lat;
    this.lon = lon;
  }

  public double getCourse()
  {
    return course;
  }

  public double getSpeed()
  {
    return speed;
  }

  /**
   * @return the sources list itself
   */
  public List<Source> getSourcesRaw()
  {
    return sources;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
