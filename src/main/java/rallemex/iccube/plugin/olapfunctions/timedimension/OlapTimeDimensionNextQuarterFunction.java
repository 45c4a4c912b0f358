/*
 * Advances a date or date-time with ic3DateTime.nextQuarter. The parameters are left unread, and
 * the constructor registers only the name, so no count argument is involved.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.pub.utils.ic3DateTime;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionNextQuarterFunction extends OlapTimeDimensionFunction {
  public static final String NAME = "NextQuarter";

  public OlapTimeDimensionNextQuarterFunction() {
    super(NAME);
  }

  @Override
  protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
    return ic3DateTime.nextQuarter(time);
  }

  @Override
  protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
    return ic3DateTime.nextQuarter(time);
  }

  /**
   * QUARTER is reported here, while MinusQuarters reports YEAR.
   */
  @Override
  protected OlapLevelType getLevelChanged() {
    return OlapLevelType.QUARTER;
  }
}
