/*
 * Shifts a date or date-time back by whole years via Joda's minusYears, using the count from
 * firstAsInteger. Both overloads behave alike, and the constructor passes ARGS_2 with the name.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionMinusYearsFunction extends OlapTimeDimensionFunction {
  public static final String NAME = "MinusYears";

  public OlapTimeDimensionMinusYearsFunction() {
    super(NAME, ARGS_2);
  }

  @Override
  protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
    // Month and day are kept where possible. A leap day is clamped, so 2024-02-29 minus 1 year
    // gives 2023-02-28.
    return time.minusYears(firstAsInteger(parameters));
  }

  @Override
  protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
    return time.minusYears(firstAsInteger(parameters));
  }

  @Override
  protected OlapLevelType getLevelChanged() {
    return OlapLevelType.YEAR;
  }
}
