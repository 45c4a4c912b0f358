/*
 * Implements MDX ParallelPeriod. It climbs from a member to its ancestor at the given level, moves
 * that ancestor back by the offset with lag, and returns the member at the same relative position
 * under it via cousin. A missing offset defaults to 1, and a missing member falls back to the
 * current member of the level's hierarchy. Without a level, the default time hierarchy's current
 * member is used and its parent is lagged by one; any step that finds nothing yields MDX null.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

public class OlapParallelPeriodFunction extends OlapMdxTimeNavigationFunction {

    public static final String NAME = "ParallelPeriod";

    /**
     * Accepts up to three arguments: level, offset and member. Position 1 is VALUE so the offset
     * is read as an integer.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(0, 3) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                case 1:
                    return OlapFunctionArgumentType.VALUE;
                default:
                    return super.getType(pos);
            }
        }
    };

    public OlapParallelPeriodFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context,
            GFFunctionArgs args) {
        if (args.isMissingArg(0)) {
            return onZeroArgumentsForCluster(context, args);
        }

        OlapLevel level = args.toLevel(context, 0);
        int index;
        if (args.isMissingArg(1)) {
            index = 1;
        } else {
            index = args.toInteger(context, 1);
        }

        OlapMember member;
        if (args.isMissingArg(2)) {
            member = args.getNullableCurrentMember(context, level.getHierarchy());
            if (member == null) {
                return asNull();
            }
        } else {
            // The member argument may resolve to null or to MDX null, and both give MDX null.
            member = args.toMember(context, 2, true);
            if (member == null || member.isMdxNull()) {
                return asNull();
            }
        }

        OlapHierarchy mhierarchy = member.getHierarchy();
        // The level and the member must share a hierarchy; otherwise onFunctionError reports both
        // unique names under DIFFERENT_HIERARCHIES.
        if (!level.getHierarchy().equals(mhierarchy)) {
            return (OlapNonScalarEntity) args.onFunctionError(
                    context,
                    OlapErrorCode.DIFFERENT_HIERARCHIES,
                    level.getHierarchy().getUniqueName(args.getNameContext(context)),
                    mhierarchy.getUniqueName(args.getNameContext(context)));
        }

        OlapMember ancestor = member.getAncestor(level);
        if (ancestor == null) {
            return asNull();
        }

        // Example: level Year, offset 2, member at position 3 under year Y. The ancestor is Y, lag
        // gives the year two before Y, and cousin returns position 3 under that year. A null lag
        // result, such as running past the first year, gives MDX null.
        OlapMember lancestor = ancestor.lag(args.getMemberFilter(context), index);
        if (lancestor == null) {
            return asNull();
        }

        return asNullable(member.cousin(args.getMemberFilter(context), lancestor));
    }

    private OlapNonScalarEntity onZeroArgumentsForCluster(GFContext context,
            GFFunctionArgs args) {
        // Without a default time hierarchy on the cube, the zero-argument form cannot pick a
        // member and reports TIME_MISSING_DEFAULT_HIERARCHY_X with the cube name.
        OlapHierarchy timeHierarchy = args.getDefaultTimeHierarchy(context);
        if (timeHierarchy == null) {
            return (OlapNonScalarEntity) args.onFunctionError(
                    context,
                    OlapErrorCode.TIME_MISSING_DEFAULT_HIERARCHY_X,
                    args.getUnderlyingCubeName(context));
        }

        OlapMember member = args.getNullableCurrentMember(context, timeHierarchy);
        // A current member without a parent has nothing to lag, so OlapNullEntity.INSTANCE is
        // returned directly.
        if (member != null && member.getParent() == null) {
            return OlapNullEntity.INSTANCE;
        }

        // Otherwise the member at the same position under the previous parent is returned, and a
        // missing current member becomes MDX null.
        if (member == null) {
            return asNull();
        }
        // This acts as the full form with the parent's level and an offset of 1. A current member
        // at position k under parent P becomes the member at position k under the member before P.
        OlapMember lancestor = member.getParent().lag(args.getMemberFilter(context), 1);
        if (lancestor == null) {
            return asNull();
        }
        return asNullable(member.cousin(args.getMemberFilter(context), lancestor));
    }

}
