/*
 * Shifts a date or date-time back by whole months using Joda's minusMonths. The count is read by
 * firstAsInteger, and the constructor supplies ARGS_2 with the name.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionMinusMonthsFunction extends OlapTimeDimensionFunction {
  public static final String NAME = "MinusMonths";

  public OlapTimeDimensionMinusMonthsFunction() {
    super(NAME, ARGS_2);
  }

  @Override
  protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
    // Joda clamps the day to the length of the target month, so 2024-03-31 minus 1 month gives
    // 2024-02-29 rather than running into March.
    return time.minusMonths(firstAsInteger(parameters));
  }

  @Override
  protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
    return time.minusMonths(firstAsInteger(parameters));
  }

  @Override
  protected OlapLevelType getLevelChanged() {
    return OlapLevelType.YEAR;
  }
}
