/*
 * Builds the set of members reached by navigating from an end-period member. It keeps the members
 * whose date key is after the end key moved back by the month count, or before it when the count
 * is negative. The count must line up with the level: a multiple of 12 on years, 6 on half years
 * and 3 on quarters. Month, week, day, hour and half-hour levels accept any count, while untyped
 * levels and other level types report LEVEL_TYPE_TIME_EXPECTED. Non-date keys report
 * LEVEL_DATETIME_KEYTYPE_EXPECTED. The result is a compact iterator unless argument 2 is false.
 */
package rallemex.iccube.plugin.olapfunctions.timedimension;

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
import java.util.function.Predicate;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapDatesRollingMonthsTimeDimensionFunction extends OlapMdxTimeNavigationFunction {

    public static final String NAME = "dtRollingMonths";
    /**
     * Argument 0 is the end member, argument 1 the month count, and optional argument 2 the
     * compact flag.
     */
    protected static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3);

    public OlapDatesRollingMonthsTimeDimensionFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapMember endPeriod = args.toMember(context, 0, true, true);
        // Null, MDX null and All members give an empty set before the count is read.
        if (endPeriod == null || endPeriod.isMdxNull() || endPeriod.isAll()) {
            return OlapSetFactory.empty();
        }

        OlapLevel level = endPeriod.getLevel();

        int rollingMonths = args.toInteger(context, 1);
        boolean compact = args.toOptionalBoolean(context, 2, true);

        OlapLevelType levelType = level.getLevelType();
        // The switch below cannot run on a null level type, so an untyped level is reported with
        // NULL as its type.
        if (levelType == null) {
            return args.onFunctionError(context, OlapErrorCode.LEVEL_TYPE_TIME_EXPECTED,
                    new Serializable[]{level.getUniqueName(OlapNameContext.DEFAULT_VALUES), "NULL"});
        }

        switch (levelType) {
            case YEAR: {
                // Example: 18 on a year level gives 18 % 12 = 6 and is rejected, while 24 passes.
                // A negative multiple such as -12 also passes, because Java's % gives 0.
                if (rollingMonths % 12 != 0) {
                    return onFunctionArgTypeMismatchError(context, 1, "value that is a multiplier of 12",
                            "" + rollingMonths, " (it's a Year level, you can't start in the middle)");
                }
                break;
            }
            case HALF_YEAR: {
                if (rollingMonths % 6 != 0) {
                    return onFunctionArgTypeMismatchError(context, 1, "value that is a multiplier of 6",
                            "" + rollingMonths, " (it's a Half-Year level, you can't start in the middle)");
                }
                break;
            }
            case QUARTER: {
                if (rollingMonths % 3 != 0) {
                    return onFunctionArgTypeMismatchError(context, 1, "value that is a multiplier of 3",
                            "" + rollingMonths, " (it's a Quarter level, you can't be start the middle)");
                }
                break;
            }
            // These levels accept any count, so 5 months from a day or week member is allowed.
            case MONTH:
            case WEEK:
            case DAY:
            case HOUR:
            case HALF_HOUR:
                // ok
                break;
            default: {
                return args.onFunctionError(context, OlapErrorCode.LEVEL_TYPE_TIME_EXPECTED,
                        new Serializable[]{level.getUniqueName(OlapNameContext.DEFAULT_VALUES), levelType.getName()});
            }
        }

        Comparable key = endPeriod.getKeyValue();
        Predicate<OlapMember> filter;
        // A negative count flips both the navigation direction and the date comparison, so the
        // window lies after the end key instead of before it.
        boolean direction = rollingMonths < 0;
        if (key instanceof LocalDate) {
            // Example: key 2024-06-15 with a count of 3 gives 2024-03-15, and only members
            // strictly after that date pass. A count of -3 gives 2024-09-15, and members strictly
            // before it pass. Because isAfter and isBefore are strict, a member keyed exactly on
            // the shifted date is never kept.
            LocalDate startPeriodMemberDate = ((LocalDate) key).minusMonths(rollingMonths);
            filter = (olapMember) -> {
                LocalDate currentDate = ((LocalDate) olapMember.getKeyValue());
                return direction ? currentDate.isBefore(startPeriodMemberDate) : currentDate.isAfter(startPeriodMemberDate);
            };
        } else if (key instanceof LocalDateTime) {
            // The same window for date-time keys. minusMonths keeps the time of day, so an end key
            // at 10:30 sets the boundary at 10:30 as well.
            LocalDateTime startPeriodMemberDate = ((LocalDateTime) key).minusMonths(rollingMonths);
            filter = (olapMember) -> {
                LocalDateTime currentDate = ((LocalDateTime) olapMember.getKeyValue());
                return direction ? currentDate.isBefore(startPeriodMemberDate) : currentDate.isAfter(startPeriodMemberDate);
            };
        } else {
            // Any other key class is reported by its simple name.
            return args.onFunctionError(context, OlapErrorCode.LEVEL_DATETIME_KEYTYPE_EXPECTED,
                    new Serializable[]{level.getUniqueName(OlapNameContext.DEFAULT_VALUES), key.getClass().getSimpleName()});
        }
        // navigateMembers walks from the end-period member with the context's member filter, the
        // predicate and the direction chosen above.
        OlapTupleSet<OlapMember> memberSet = endPeriod.navigateMembers(args.getMemberFilter(context), filter, direction);
        return compact ? OlapCompactIterator.newInstance(memberSet, false) : memberSet;
    }

}
