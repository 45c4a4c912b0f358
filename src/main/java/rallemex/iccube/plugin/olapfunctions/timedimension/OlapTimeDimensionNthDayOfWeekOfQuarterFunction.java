/*
 * Moves a date or date-time to the result of ic3DateTime.nhtDayOfWeekOfQuarter, given the integers
 * that firstAsInteger and secAsInteger read from the parameters. The LocalDate and LocalDateTime
 * overloads mirror each other.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.pub.utils.ic3DateTime;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionNthDayOfWeekOfQuarterFunction extends OlapTimeDimensionDayOfWeekOfFunction {
  public static final String NAME = "NthDayOfWeekOfQuarter";

  public OlapTimeDimensionNthDayOfWeekOfQuarterFunction() {
    // The constructor passes true along with the name, as the other NthDayOfWeekOf functions do.
    // The LastDayOfWeekOf variants omit this flag.
    super(NAME, true);
  }

  @Override
  protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
    return ic3DateTime.nhtDayOfWeekOfQuarter(time, firstAsInteger(parameters), secAsInteger(parameters));
  }

  @Override
  protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
    return ic3DateTime.nhtDayOfWeekOfQuarter(time, firstAsInteger(parameters), secAsInteger(parameters));
  }

  @Override
  protected OlapLevelType getLevelChanged() {
    return OlapLevelType.YEAR;
  }
}
