/*
 * Maps a date or date-time to its day number within the year, with one apply overload per Joda
 * type so both give the same answer; for example 2023-12-31 yields 365 and 2024-12-31 yields 366.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionGetDayOfYear extends OlapTimeDimensionGet {
  public static final String NAME = "DayOfYear";

  public OlapTimeDimensionGetDayOfYear() {
    super(NAME);
  }

  @Override
  protected int apply(LocalDateTime time) {
    return time.getDayOfYear();
  }

  @Override
  protected int apply(LocalDate time) {
    return time.getDayOfYear();
  }

  public boolean isScalar() {
    return false;
  }
}
