/*
 * Moves a date or date-time back one quarter through the ic3DateTime helper, with one overload for
 * each Joda type; the constructor passes only the function name and no argument count.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.pub.utils.ic3DateTime;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionPreviousQuarterFunction extends OlapTimeDimensionFunction {

    public static final String NAME = "PreviousQuarter";

    public OlapTimeDimensionPreviousQuarterFunction() {
        super(NAME);
    }

    @Override
    protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
        // The parameters are not consulted, so each call gives the same result for the same input
        // value.
        return ic3DateTime.previousQuarter(time);
    }

    @Override
    protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
        return ic3DateTime.previousQuarter(time);
    }

    @Override
    protected OlapLevelType getLevelChanged() {
        return OlapLevelType.QUARTER;
    }
}
