/*
 * Shifts a date or date-time back by whole quarters, expressed as month arithmetic on Joda values.
 * The quarter count comes from firstAsInteger.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionMinusQuartersFunction extends OlapTimeDimensionFunction {
  public static final String NAME = "MinusQuarters";

  public OlapTimeDimensionMinusQuartersFunction() {
    super(NAME, ARGS_2);
  }

  @Override
  protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
    // A quarter counts as three months, so a count of 2 becomes minusMonths(6). From 2024-08-31
    // this lands on 2024-02-29 after Joda clamps the day to the end of the month.
    return time.minusMonths(3 * firstAsInteger(parameters));
  }

  @Override
  protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
    return time.minusMonths(3 * firstAsInteger(parameters));
  }

  @Override
  protected OlapLevelType getLevelChanged() {
    return OlapLevelType.YEAR;
  }
}
