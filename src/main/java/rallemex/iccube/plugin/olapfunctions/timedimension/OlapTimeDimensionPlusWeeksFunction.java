/*
 * Moves a date or date-time by whole weeks, with the count taken from the first numeric parameter;
 * the two overloads apply the same shift to either Joda type.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionPlusWeeksFunction extends OlapTimeDimensionFunction {

    public static final String NAME = "PlusWeeks";

    public OlapTimeDimensionPlusWeeksFunction(){
        super(NAME, ARGS_2);
    }

    @Override
    protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
        // A week is seven days, so the weekday and time of day stay the same; for example, -2
        // applied to 2024-01-10 gives 2023-12-27.
        return time.plusWeeks(firstAsInteger(parameters));
    }

    @Override
    protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
        return time.plusWeeks(firstAsInteger(parameters));
    }

    @Override
    protected OlapLevelType getLevelChanged() {
        return OlapLevelType.YEAR;
    }

}
