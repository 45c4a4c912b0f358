/*
 * Maps a date or date-time to its month number, from 1 for January to 12 for December, with
 * matching apply overloads for LocalDateTime and LocalDate so both kinds of input are handled the
 * same way.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionGetMonthOfYear extends OlapTimeDimensionGet {
  public static final String NAME = "MonthOfYear";

  public OlapTimeDimensionGetMonthOfYear() {
    super(NAME);
  }

  @Override
  protected int apply(LocalDateTime time) {
    return time.getMonthOfYear();
  }

  @Override
  protected int apply(LocalDate time) {
    return time.getMonthOfYear();
  }

  public boolean isScalar() {
    return false;
  }
}
