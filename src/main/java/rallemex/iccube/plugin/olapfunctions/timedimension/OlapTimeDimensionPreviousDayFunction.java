/*
 * Steps a date or date-time back by one day through the ic3DateTime helper, with one overload for
 * each Joda type. Unlike the Plus functions, the constructor passes only the name and no argument
 * count.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.pub.utils.ic3DateTime;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionPreviousDayFunction extends OlapTimeDimensionFunction {

    public static final String NAME = "PreviousDay";

    public OlapTimeDimensionPreviousDayFunction() {
        super(NAME);
    }

    @Override
    protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
        // The parameters array is never read, so the result depends only on the input value.
        return ic3DateTime.previousDay(time);
    }

    @Override
    protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
        return ic3DateTime.previousDay(time);
    }

    @Override
    protected OlapLevelType getLevelChanged() {
        return OlapLevelType.DAY;
    }
}
