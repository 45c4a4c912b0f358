/*
 * Sets the day of the month of a date or date-time to the first numeric parameter, keeping the
 * year, month and time of day. The overrides of minValue and maxValue give the bounds 1 and 31,
 * and each apply then clamps the day to the real length of the value's own month.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionWithDayOfMonth extends OlapTimeDimensionWith {

    public static final String NAME = "WithDayOfMonth";

    public OlapTimeDimensionWithDayOfMonth() {
        super(NAME);
    }

    @Override
    int minValue() {
        return 1;
    }

    @Override
    int maxValue() {
        return 31;
    }

    @Override
    protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
        int dayOfMonth = firstAsInteger(parameters);
        // Clamping avoids the exception Joda-Time throws for a day past the end of the month; for
        // example, 31 on a date in April 2023 becomes 30 and gives 2023-04-30.
        dayOfMonth = Math.min(dayOfMonth, time.dayOfMonth().getMaximumValue());
        return time.withDayOfMonth(dayOfMonth);
    }

    @Override
    protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
        int dayOfMonth = firstAsInteger(parameters);
        dayOfMonth = Math.min(dayOfMonth, time.dayOfMonth().getMaximumValue());
        return time.withDayOfMonth(dayOfMonth);
    }

    @Override
    protected OlapLevelType getLevelChanged() {
        return OlapLevelType.DAY;
    }
}
