/*
 * Replaces the year of a date or date-time with the first numeric parameter and keeps the month,
 * day and time of day; the bounds from minValue and maxValue cover every int.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionWithYear extends OlapTimeDimensionWith {

    public static final String NAME = "WithYear";

    public OlapTimeDimensionWithYear() {
        super(NAME);
    }

    @Override
    int minValue() {
        // Because these bounds exclude no year, the only limit is the range Joda-Time's chronology
        // supports, and it rejects years outside that range.
        return Integer.MIN_VALUE;
    }

    @Override
    int maxValue() {
        return Integer.MAX_VALUE;
    }

    @Override
    protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
        // A 29 February value becomes 28 February in a non-leap year, so 2024-02-29 with 2023
        // gives 2023-02-28.
        return time.withYear(firstAsInteger(parameters));
    }

    @Override
    protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
        return time.withYear(firstAsInteger(parameters));
    }

    @Override
    protected OlapLevelType getLevelChanged() {
        return OlapLevelType.YEAR;
    }
}
