/*
 * Shifts a date or date-time by a whole number of quarters, taken from the first numeric
 * parameter, by moving it three months for each quarter. Both overloads run the same arithmetic,
 * so whichever Joda type the base class holds gets the same result.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionPlusQuartersFunction extends OlapTimeDimensionFunction {

    public static final String NAME = "PlusQuarters";

    public OlapTimeDimensionPlusQuartersFunction(){
        super(NAME, ARGS_2);
    }

    @Override
    protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
        // Joda-Time clamps the day to the end of the target month, so 2023-11-30 plus one quarter
        // gives 2024-02-29; a negative count moves backward.
        return time.plusMonths(3 * firstAsInteger(parameters));
    }

    @Override
    protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
        return time.plusMonths(3 * firstAsInteger(parameters));
    }

    @Override
    protected OlapLevelType getLevelChanged() {
        return OlapLevelType.YEAR;
    }

}
