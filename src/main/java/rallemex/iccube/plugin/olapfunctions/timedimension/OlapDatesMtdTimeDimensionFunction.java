/*
 * Plugs a month predicate into the shared date navigation. The predicate matches members whose key
 * is in the same month of year as the given member's key. Navigation uses the base direction
 * false, a plain set is returned by default, and MONTH is the level type that the member's level
 * must not come before.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.function.Predicate;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapDatesMtdTimeDimensionFunction extends OlapDatesTimeDimensionFunction {

    public static final String NAME = "DatesMtd";

    public OlapDatesMtdTimeDimensionFunction() {
        super(NAME);
    }

    @Override
    protected Predicate<OlapMember> filter(LocalDateTime time) {
        int month = time.getMonthOfYear();
        // Only the month of year is compared, not the year. The cast expects navigated members to
        // have LocalDateTime keys, like the start member.
        return member -> ((LocalDateTime) member.getKeyValue()).getMonthOfYear() == month;
    }

    @Override
    protected Predicate<OlapMember> filter(LocalDate time) {
        int month = time.getMonthOfYear();
        return member -> ((LocalDate) member.getKeyValue()).getMonthOfYear() == month;
    }

    @Override
    protected boolean compactDefaultValue() {
        // Without the optional argument, the plain tuple set is returned.
        return false;
    }

    @Override
    protected OlapLevelType getLevelChanged() {
        return OlapLevelType.MONTH;
    }
}
