/*
 * Extracts the calendar year from a date or date-time through two matching apply overloads;
 * 2024-03-15 and 2024-03-15T23:59 both give 2024, since the time of day plays no part.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionGetYear extends OlapTimeDimensionGet {
  public static final String NAME = "Year";

  public OlapTimeDimensionGetYear() {
    super(NAME);
  }

  @Override
  protected int apply(LocalDateTime time) {
    return time.getYear();
  }

  @Override
  protected int apply(LocalDate time) {
    return time.getYear();
  }

  public boolean isScalar() {
    return false;
  }
}
