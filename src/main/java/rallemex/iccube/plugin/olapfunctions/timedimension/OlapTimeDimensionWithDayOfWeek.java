/*
 * Moves a date or date-time to a chosen weekday within its own week, with the weekday read from
 * the first numeric parameter; minValue and maxValue give the bounds 1 and 7, and the time of day
 * is kept.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionWithDayOfWeek extends OlapTimeDimensionWith {

    public static final String NAME = "WithDayOfWeek";

    public OlapTimeDimensionWithDayOfWeek() {
        super(NAME);
    }

    @Override
    int minValue() {
        return 1;
    }

    @Override
    int maxValue() {
        return 7;
    }

    @Override
    protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
        // Joda-Time numbers the weekdays from 1 for Monday to 7 for Sunday and stays inside the
        // Monday-based week, so 7 applied to Wednesday 2024-01-10 gives Sunday 2024-01-14.
        return time.withDayOfWeek(firstAsInteger(parameters));
    }

    @Override
    protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
        return time.withDayOfWeek(firstAsInteger(parameters));
    }

    @Override
    protected OlapLevelType getLevelChanged() {
        return OlapLevelType.DAY;
    }
}
