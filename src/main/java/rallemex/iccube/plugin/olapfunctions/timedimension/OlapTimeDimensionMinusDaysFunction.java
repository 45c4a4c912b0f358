/*
 * Shifts a date or date-time back by a number of days using Joda's minusDays, taking the count
 * from firstAsInteger. The constructor passes ARGS_2 along with the name.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionMinusDaysFunction extends OlapTimeDimensionFunction {
  public static final String NAME = "MinusDays";

  public OlapTimeDimensionMinusDaysFunction() {
    super(NAME, ARGS_2);
  }

  @Override
  protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
    // Joda values are immutable, so a new value is returned. A negative count moves forward in
    // time: 2024-03-01 with a count of -1 gives 2024-03-02.
    return time.minusDays(firstAsInteger(parameters));
  }

  @Override
  protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
    return time.minusDays(firstAsInteger(parameters));
  }

  @Override
  protected OlapLevelType getLevelChanged() {
    return OlapLevelType.YEAR;
  }
}
