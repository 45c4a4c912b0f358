/*
 * Moves a date or date-time back one week through the ic3DateTime helper, with one overload for
 * each Joda type; the constructor passes only the name and no argument count.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.pub.utils.ic3DateTime;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionPreviousWeekFunction extends OlapTimeDimensionFunction {

    public static final String NAME = "PreviousWeek";

    public OlapTimeDimensionPreviousWeekFunction() {
        super(NAME);
    }

    @Override
    protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
        // The parameters are unused, so the shift comes entirely from the helper.
        return ic3DateTime.previousWeek(time);
    }

    @Override
    protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
        return ic3DateTime.previousWeek(time);
    }

    @Override
    protected OlapLevelType getLevelChanged() {
        return OlapLevelType.DAY;
    }
}
