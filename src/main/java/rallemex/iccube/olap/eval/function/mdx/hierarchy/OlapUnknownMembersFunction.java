/*
 * Implements the MDX UnknownMembers function. It takes a hierarchy, or a dimension narrowed to a
 * hierarchy, and collects the unknown member created on each of its levels. Levels with no such
 * member are skipped, as are members rejected by the current member filter, and the rest are
 * returned as a set in level order. Any other argument kind ends in a type-mismatch error.
 */
package rallemex.iccube.olap.eval.function.mdx.hierarchy;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

import java.util.List;
import java.util.Objects;

public class OlapUnknownMembersFunction extends OlapMdxNavigationFunction {
    public static final String NAME = "UnknownMembers";

    /**
     * Exactly one argument with inherited typing.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1);

    public OlapUnknownMembersFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // return all levels's unknown members (if any)
        // (a list)

        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "hierarchy|dimension");

        if (arg0 instanceof OlapHierarchy) {
            return getUnknowns(context, args, (OlapHierarchy) arg0);

        } else if (arg0 instanceof OlapDimension) {
            // A dimension is narrowed to a hierarchy by toOnlyHierarchy, which is given argument
            // position 0 along with the dimension; the shared helper then does the collecting.
            OlapHierarchy hierarchy = args.toOnlyHierarchy(context,0,  (OlapDimension) arg0);
            return getUnknowns(context, args, hierarchy);
        }

        // Neither hierarchy nor dimension: reported as a mismatch naming the accepted kinds and
        // the argument's friendly type.
        return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(context, 0, "hierarchy|dimension", arg0.getFriendlyTypeName());
    }

    private OlapNonScalarEntity getUnknowns(GFContext context, GFFunctionArgs args, OlapHierarchy hierarchy) {
        // A null filter means no filtering, so every created unknown member is kept.
        OlapMemberFilter memberFilter = args.getMemberFilter(context);
        List<OlapLevel> levels = hierarchy.getLevels();
        // Levels are walked in getLevels order: with three levels where only the second has a
        // created unknown member and the filter accepts it, the result holds that one member; with
        // none it is an empty list.
        List<OlapMember> unknown =  levels.stream().map(OlapLevel::getCreatedUnkownMember).filter(Objects::nonNull).filter(member -> {
            return memberFilter == null || memberFilter.isAccepting(member);
        }).toList();

        // The possibly empty list becomes the returned set.
        return OlapSetFactory.instance(unknown);
    }
}
