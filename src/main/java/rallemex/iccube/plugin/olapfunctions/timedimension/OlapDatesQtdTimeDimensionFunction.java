/*
 * Plugs a quarter predicate, computed with ic3DateTime.getQuarter, into the shared date
 * navigation. Navigation uses the base direction false, the base compact default of true is kept,
 * and QUARTER is the level type that the member's level must not come before.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.pub.utils.ic3DateTime;

import java.util.function.Predicate;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapDatesQtdTimeDimensionFunction extends OlapDatesTimeDimensionFunction {

    public static final String NAME = "DatesQtd";

    public OlapDatesQtdTimeDimensionFunction() {
        super(NAME);
    }

    @Override
    protected Predicate<OlapMember> filter(LocalDateTime time) {
        int quarter = ic3DateTime.getQuarter(time);
        // The quarter of the start key is computed once. Each member then matches on the quarter
        // number alone, not on the year.
        return member -> quarter == ic3DateTime.getQuarter((LocalDateTime) member.getKeyValue());
    }

    @Override
    protected Predicate<OlapMember> filter(LocalDate time) {
        int quarter = ic3DateTime.getQuarter(time);
        return member -> quarter == ic3DateTime.getQuarter((LocalDate) member.getKeyValue());
    }

    @Override
    protected OlapLevelType getLevelChanged() {
        return OlapLevelType.QUARTER;
    }
}
