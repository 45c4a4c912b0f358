/*
 * Navigates from the last existing Saturday or Sunday in the given member's week. It keeps members
 * that share the key's week of weekyear and fall on ISO day 6 or 7. A plain set is returned by
 * default, and an All level or one that comes before DAY reports an error instead of giving an
 * empty set.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapDatesWeekendTimeDimensionFunction extends OlapDatesTimeDimensionFunction {

    public static final String NAME = "DatesWeekend";

    public OlapDatesWeekendTimeDimensionFunction() {
        super(NAME);
    }

    @Nullable
    @Override
    protected OlapMember getEndPeriodMember(OlapMember member) {
        // Days 6 and 7 are Saturday and Sunday, and Sunday is tried first. If neither exists, null
        // makes the base return an empty set.
        return getLastExistingWeekday(member, 6, 7);
    }

    @Override
    protected Predicate<OlapMember> filter(LocalDateTime time) {
        int week = time.getWeekOfWeekyear();
        // Only the week of weekyear is compared, not the weekyear itself, and getDayOfWeek() > 5
        // keeps Saturday and Sunday.
        return member -> ((LocalDateTime) member.getKeyValue()).getWeekOfWeekyear() == week
                && ((LocalDateTime) member.getKeyValue()).getDayOfWeek() > 5;
    }

    @Override
    protected Predicate<OlapMember> filter(LocalDate time) {
        int week = time.getWeekOfWeekyear();
        return member -> ((LocalDate) member.getKeyValue()).getWeekOfWeekyear() == week &&
                ((LocalDate) member.getKeyValue()).getDayOfWeek() > 5;
    }

    @Override
    protected boolean compactDefaultValue() {
        // Without the optional argument, the plain tuple set is returned.
        return false;
    }

    @Override
    protected boolean errorOnLevelMismatch() {
        return true;
    }


}
