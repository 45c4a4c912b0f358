/*
 * Advances a date or date-time with ic3DateTime.nextDay. Neither overload reads the parameters.
 * The constructor passes only the name, without the ARGS_2 used by the count-based shifts.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.pub.utils.ic3DateTime;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionNextDayFunction extends OlapTimeDimensionFunction {
  public static final String NAME = "NextDay";

  public OlapTimeDimensionNextDayFunction() {
    super(NAME);
  }

  @Override
  protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
    return ic3DateTime.nextDay(time);
  }

  @Override
  protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
    return ic3DateTime.nextDay(time);
  }

  /**
   * DAY is reported here, which is also the level NextWeek reports.
   */
  @Override
  protected OlapLevelType getLevelChanged() {
    return OlapLevelType.DAY;
  }
}
