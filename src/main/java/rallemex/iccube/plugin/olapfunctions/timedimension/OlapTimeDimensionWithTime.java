/*
 * Replaces the time of day of a date-time with the hour from the first parameter and the minutes
 * from the second, and sets seconds and milliseconds to zero; a plain date, which has no time
 * part, comes back unchanged.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionWithTime extends OlapTimeDimensionFunction {

    public static final String NAME = "WithTime";

    public OlapTimeDimensionWithTime() {
        super(NAME, ARGS_3);
    }

    @Override
    protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
        // Joda-Time throws for an hour outside 0 to 23 or minutes outside 0 to 59; for example, 14
        // and 30 on 2024-01-10T08:15:42 give 2024-01-10T14:30.
        return time.withTime(firstAsInteger(parameters), secAsInteger(parameters), 0, 0);
    }

    @Override
    protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
        return time; // time is ignored
    }

    @Override
    protected OlapLevelType getLevelChanged() {
        return OlapLevelType.HOUR;
    }
}
