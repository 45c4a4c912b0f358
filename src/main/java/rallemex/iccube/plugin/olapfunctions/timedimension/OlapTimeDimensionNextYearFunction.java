/*
 * Advances a date or date-time with ic3DateTime.nextYear. No parameters are read, and the
 * constructor passes only the name, without ARGS_2.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.pub.utils.ic3DateTime;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionNextYearFunction extends OlapTimeDimensionFunction {
  public static final String NAME = "NextYear";

  public OlapTimeDimensionNextYearFunction() {
    super(NAME);
  }

  @Override
  protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
    return ic3DateTime.nextYear(time);
  }

  @Override
  protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
    return ic3DateTime.nextYear(time);
  }

  /**
   * YEAR is reported here, the same level as the count-based year shifts.
   */
  @Override
  protected OlapLevelType getLevelChanged() {
    return OlapLevelType.YEAR;
  }
}
