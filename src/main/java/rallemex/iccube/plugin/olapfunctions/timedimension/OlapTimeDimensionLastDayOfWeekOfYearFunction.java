/*
 * Moves a date or date-time to the result of ic3DateTime.lastDayOfWeekOfYear, given the integer
 * that firstAsInteger reads from the parameters. Each of the two overloads delegates to the helper
 * overload of the same Joda type, so the result type matches the input type.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.pub.utils.ic3DateTime;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionLastDayOfWeekOfYearFunction extends OlapTimeDimensionDayOfWeekOfFunction {
  public static final String NAME = "LastDayOfWeekOfYear";

  public OlapTimeDimensionLastDayOfWeekOfYearFunction() {
    super(NAME);
  }

  @Override
  protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
    return ic3DateTime.lastDayOfWeekOfYear(time, firstAsInteger(parameters));
  }

  @Override
  protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
    return ic3DateTime.lastDayOfWeekOfYear(time, firstAsInteger(parameters));
  }

  /**
   * Reports YEAR, the same level as the month and quarter variants.
   */
  @Override
  protected OlapLevelType getLevelChanged() {
    return OlapLevelType.YEAR;
  }
}
