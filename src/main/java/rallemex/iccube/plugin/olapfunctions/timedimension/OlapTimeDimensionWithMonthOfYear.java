/*
 * Sets the month of a date or date-time to the first numeric parameter, which has the bounds 1 to
 * 12 through minValue and maxValue, and keeps the year and time of day.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionWithMonthOfYear extends OlapTimeDimensionWith {

    public static final String NAME = "WithMonthOfYear";

    public OlapTimeDimensionWithMonthOfYear() {
        super(NAME);
    }

    @Override
    int minValue() {
        return 1;
    }

    @Override
    int maxValue() {
        return 12;
    }

    @Override
    protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
        // When the target month is shorter, Joda-Time cuts the day down to fit instead of failing,
        // so 2023-01-31 with month 2 gives 2023-02-28.
        return time.withMonthOfYear(firstAsInteger(parameters));
    }

    @Override
    protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
        return time.withMonthOfYear(firstAsInteger(parameters));
    }

    @Override
    protected OlapLevelType getLevelChanged() {
        return OlapLevelType.MONTH;
    }
}
