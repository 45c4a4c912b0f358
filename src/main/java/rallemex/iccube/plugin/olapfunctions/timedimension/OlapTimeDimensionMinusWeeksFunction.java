/*
 * Shifts a date or date-time back by whole weeks through Joda's minusWeeks, with the count from
 * firstAsInteger. The constructor registers the name together with ARGS_2.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionMinusWeeksFunction extends OlapTimeDimensionFunction {
  public static final String NAME = "MinusWeeks";

  public OlapTimeDimensionMinusWeeksFunction() {
    super(NAME, ARGS_2);
  }

  @Override
  protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
    // A week is exactly seven days, so the weekday is kept. For example, 2024-03-06 minus 2 weeks
    // gives 2024-02-21.
    return time.minusWeeks(firstAsInteger(parameters));
  }

  @Override
  protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
    return time.minusWeeks(firstAsInteger(parameters));
  }

  @Override
  protected OlapLevelType getLevelChanged() {
    return OlapLevelType.YEAR;
  }
}
