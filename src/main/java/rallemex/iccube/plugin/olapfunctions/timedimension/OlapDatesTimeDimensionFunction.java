/*
 * Template for the dt-prefixed date-set functions. evalForCluster checks the member, its level
 * type and its date key, asks the subclass for a predicate built from the key, and then navigates
 * from an end-period member with that predicate and a direction. Subclasses supply the two filter
 * overloads and may override the compact default, direction, level threshold, mismatch handling
 * and end-period lookup. The defaults are compact on, direction false, DAY as the level type the
 * member's level must not come before, an empty set on a level mismatch, and the given member
 * itself as the end period.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.collection.olapiterator.OlapCompactIterator;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxTimeNavigationFunction;

import java.io.Serializable;
import java.util.Arrays;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public abstract class OlapDatesTimeDimensionFunction extends OlapMdxTimeNavigationFunction {

    /**
     * Argument 0 is the member and optional argument 1 is the compact flag.
     */
    protected static final OlapFunctionArgs ARGS_1 = new OlapFunctionArgs(1, 2);

    private OlapDatesTimeDimensionFunction(String name, OlapFunctionArgs args) {
        // The registered name is the given name prefixed with dt, so DatesMtd becomes dtDatesMtd.
        super("dt" + name, args);
    }

    /**
     * Package-private, so only classes in this package can extend the template, and all of them
     * get the shared argument shape.
     */
    OlapDatesTimeDimensionFunction(String name) {
        this(name, ARGS_1);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapMember member = args.toMember(context, 0, true, true);

        if (member == null || member.isMdxNull()) {
            return OlapSetFactory.empty();
        }

        // The subclass chooses the default for the missing compact flag, which is why the Mtd, Mfd
        // and weekend functions return plain sets unless asked.
        boolean compact = args.toOptionalBoolean(context, 1, compactDefaultValue());

        OlapLevel level = member.getLevel();

        OlapLevelType levelType = level.getLevelType();

        // An All level, or a typed level that comes before getLevelChanged(), is treated as a
        // mismatch. A non-All level with no type passes this check.
        if (level.isAll() || (levelType != null && levelType.isBefore(getLevelChanged()))) {
            if (errorOnLevelMismatch()) {
                // Only subclasses that opt in get an error here, with ALL written in place of a
                // missing level type. All the others get an empty set.
                return args.onFunctionError(context, OlapErrorCode.LEVEL_DATETIME_EXPECTED_LEVEL_TYPE,
                        new Serializable[]{level.getUniqueName(OlapNameContext.DEFAULT_VALUES), "DAY",
                        levelType == null ? "ALL" : levelType.toString()});
            }
            return OlapSetFactory.empty();
        }

        OlapBuilderInputType[] keyType = level.getMemberKeyType();
        if (keyType != null) {
            // A composite key or a single non-date key is rejected. A null key type skips this
            // check, which leaves the instanceof test below as the only guard.
            if (keyType.length != 1 || !keyType[0].isDateType()) {
                return args.onFunctionError(context, OlapErrorCode.LEVEL_DATETIME_KEYTYPE_EXPECTED,
                        new Serializable[]{level.getUniqueName(OlapNameContext.DEFAULT_VALUES), Arrays.toString(keyType)});
            }
        }

        Comparable key = member.getKeyValue();
        Predicate<OlapMember> filter;
        if (key instanceof LocalDate) {
            // Overload resolution on the cast picks the subclass predicate that matches the key's
            // class.
            filter = filter((LocalDate) key);
        } else if (key instanceof LocalDateTime) {
            filter = filter((LocalDateTime) key);
        } else {
            return args.onFunctionError(context, OlapErrorCode.LEVEL_DATETIME_KEYTYPE_EXPECTED,
                    new Serializable[]{level.getUniqueName(OlapNameContext.DEFAULT_VALUES), key.getClass().getSimpleName()});
        }

        // Subclasses can move the navigation start; for example, the weekend function moves it to
        // the last existing weekend day. A null result means no such member exists and gives an
        // empty set.
        OlapMember endStartPeriodMember = getEndPeriodMember(member);
        if (endStartPeriodMember == null) {
            return OlapSetFactory.empty();
        }

        // The predicate and direction both come from the subclass, and the member filter comes
        // from the context.
        OlapTupleSet<OlapMember> memberSet = endStartPeriodMember.navigateMembers(args.getMemberFilter(context), filter, direction());
        return compact ? OlapCompactIterator.newInstance(memberSet, false) : memberSet;
    }

    /**
     * Returning true turns a level mismatch into LEVEL_DATETIME_EXPECTED_LEVEL_TYPE instead of an
     * empty set.
     */
    protected boolean errorOnLevelMismatch() {
        return false;
    }

    @Nullable
    protected OlapMember getEndPeriodMember(OlapMember member) {
        return member;
    }

    protected abstract Predicate<OlapMember> filter(LocalDateTime time);

    protected abstract Predicate<OlapMember> filter(LocalDate time);

    protected boolean compactDefaultValue() {
        return true;
    }

    protected boolean direction() {
        // This value is passed to navigateMembers unless a subclass overrides it.
        return false;
    }

    protected OlapLevelType getLevelChanged() {
        // Levels whose type comes before this one are rejected by evalForCluster.
        return OlapLevelType.DAY;
    }

    /**
     * Looks up the member's week days from lastWeekDay down to firstWeekDay and returns the first existing one,
     * or null when none exists.
     */
    @Nullable
    protected OlapMember getLastExistingWeekday(OlapMember member, int firstWeekDay, int lastWeekDay) {
        Comparable key = member.getKeyValue();
        if (key instanceof LocalDate) {
            for (int i = lastWeekDay; i >= firstWeekDay; i--) {
                // withDayOfWeek keeps the key's week and sets Joda's ISO day number, where 1 is
                // Monday and 7 is Sunday. Example: a Wednesday key with the range 6 to 7 tries
                // that week's Sunday first, then its Saturday.
                OlapMember nmember = member.getLevel().lookupMemberByKeyValue(((LocalDate) key).withDayOfWeek(i));
                if (nmember != null) {
                    return nmember;
                }
            }
        } else if (key instanceof LocalDateTime) {
            for (int i = lastWeekDay; i >= firstWeekDay; i--) {
                OlapMember nmember = member.getLevel().lookupMemberByKeyValue(((LocalDateTime) key).withDayOfWeek(i));
                if (nmember != null) {
                    return nmember;
                }
            }
        }
        // Keys that are neither LocalDate nor LocalDateTime also end here, with null.
        return null;
    }

}
