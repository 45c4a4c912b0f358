/*
 * Moves a date or date-time back one year through the ic3DateTime helper, with one overload for
 * each Joda type; the constructor registers only the name and no argument count.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.pub.utils.ic3DateTime;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapTimeDimensionPreviousYearFunction extends OlapTimeDimensionFunction {

    public static final String NAME = "PreviousYear";

    public OlapTimeDimensionPreviousYearFunction() {
        super(NAME);
    }

    @Override
    protected LocalDateTime apply(LocalDateTime time, OlapNumericEntity[] parameters) {
        // The parameters are never read, so the result depends only on the value passed in.
        return ic3DateTime.previousYear(time);
    }

    @Override
    protected LocalDate apply(LocalDate time, OlapNumericEntity[] parameters) {
        return ic3DateTime.previousYear(time);
    }

    @Override
    protected OlapLevelType getLevelChanged() {
        return OlapLevelType.YEAR;
    }
}
