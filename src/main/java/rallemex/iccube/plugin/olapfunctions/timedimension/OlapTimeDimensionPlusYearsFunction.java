/*
 * Adds a whole number of years, taken from the first numeric parameter, to a date or date-time;
 * each overload keeps the month, day and time of day wherever the target year allows it.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionPlusYearsFunction extends OlapTimeDimensionFunction {

    public static final String NAME = "PlusYears";

    public OlapTimeDimensionPlusYearsFunction(){
        super(NAME, ARGS_2);
    }

    @Override
    protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
        // Joda-Time turns 29 February into 28 February in a non-leap year, so 2024-02-29 plus 1
        // gives 2025-02-28.
        return time.plusYears(firstAsInteger(parameters));
    }

    @Override
    protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
        return time.plusYears(firstAsInteger(parameters));
    }

    @Override
    protected OlapLevelType getLevelChanged() {
        return OlapLevelType.YEAR;
    }

}
