/*
 * Shifts a date or date-time forward by a number of days via Joda's plusDays, with the count from
 * firstAsInteger. The constructor registers the name with ARGS_2.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionPlusDaysFunction extends OlapTimeDimensionFunction {
  public static final String NAME = "PlusDays";

  public OlapTimeDimensionPlusDaysFunction() {
    super(NAME, ARGS_2);
  }

  @Override
  protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
    // Month and year boundaries roll over, so 2024-02-28 plus 2 days gives 2024-03-01. A negative
    // count moves backward in time.
    return time.plusDays(firstAsInteger(parameters));
  }

  @Override
  protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
    return time.plusDays(firstAsInteger(parameters));
  }

  @Override
  protected OlapLevelType getLevelChanged() {
    return OlapLevelType.YEAR;
  }
}
