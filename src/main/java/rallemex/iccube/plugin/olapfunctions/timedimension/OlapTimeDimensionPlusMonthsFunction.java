/*
 * Shifts a date or date-time forward by whole months with Joda's plusMonths. The count is read by
 * firstAsInteger, and ARGS_2 is passed with the name.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionPlusMonthsFunction extends OlapTimeDimensionFunction {
  public static final String NAME = "PlusMonths";

  public OlapTimeDimensionPlusMonthsFunction() {
    super(NAME, ARGS_2);
  }

  @Override
  protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
    // The day is clamped to the length of the target month, so 2024-01-31 plus 1 month gives
    // 2024-02-29.
    return time.plusMonths(firstAsInteger(parameters));
  }

  @Override
  protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
    return time.plusMonths(firstAsInteger(parameters));
  }

  @Override
  protected OlapLevelType getLevelChanged() {
    return OlapLevelType.YEAR;
  }
}
