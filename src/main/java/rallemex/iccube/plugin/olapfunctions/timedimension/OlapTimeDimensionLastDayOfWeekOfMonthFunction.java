/*
 * Moves a date or date-time to whatever ic3DateTime.lastDayOfWeekOfMonth returns for it. The
 * integer that firstAsInteger takes from the parameters is passed along as the second argument.
 * Both overloads delegate in the same way, so LocalDate and LocalDateTime inputs follow one rule.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.pub.utils.ic3DateTime;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionLastDayOfWeekOfMonthFunction extends OlapTimeDimensionDayOfWeekOfFunction {
  public static final String NAME = "LastDayOfWeekOfMonth";

  public OlapTimeDimensionLastDayOfWeekOfMonthFunction() {
    super(NAME);
  }

  @Override
  protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
    return ic3DateTime.lastDayOfWeekOfMonth(time, firstAsInteger(parameters));
  }

  @Override
  protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
    return ic3DateTime.lastDayOfWeekOfMonth(time, firstAsInteger(parameters));
  }

  /**
   * Reports YEAR as the changed level. The count-based shifts and the NthDayOfWeekOf functions
   * report the same level.
   */
  @Override
  protected OlapLevelType getLevelChanged() {
    return OlapLevelType.YEAR;
  }
}
