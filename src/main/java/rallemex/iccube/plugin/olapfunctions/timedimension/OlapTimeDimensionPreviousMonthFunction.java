/*
 * Moves a date or date-time to the previous month through the ic3DateTime helper, with one
 * overload for each Joda type; the constructor registers only the name, so no count argument is
 * declared.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.pub.utils.ic3DateTime;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionPreviousMonthFunction extends OlapTimeDimensionFunction {

    public static final String NAME = "PreviousMonth";

    public OlapTimeDimensionPreviousMonthFunction() {
        super(NAME);
    }

    @Override
    protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
        // The parameters are ignored, so the result comes entirely from the helper applied to the
        // input value.
        return ic3DateTime.previousMonth(time);
    }

    @Override
    protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
        return ic3DateTime.previousMonth(time);
    }

    @Override
    protected OlapLevelType getLevelChanged() {
        return OlapLevelType.MONTH;
    }
}
