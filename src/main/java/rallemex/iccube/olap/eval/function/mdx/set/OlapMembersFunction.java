/*
 * Evaluates Members on a level, a hierarchy or a dimension, where a dimension is first reduced to
 * its only hierarchy. Each branch hands off to the AllMembers implementation when the target's
 * flag asks for it. Otherwise it fetches members under the current member filter and, on the
 * measures hierarchy, appends the user-defined measures found in the context. Tuple dimensionality
 * and a fast size estimate are both taken from argument 0, for use before evaluation.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapMembersFunction extends OlapNonScalarEntityFunction {

    public static final String NAME = "Members";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }

    };

    public OlapMembersFunction() {
        super(NAME, ARGS);
    }

    @Override
    @Nullable
    public OlapTupleDimensionality getTupleDimensionality(GFNode[] args) {
        // The result's dimensionality is that of argument 0.
        return getTupleDimensionality(args, 0);
    }

    @Override
    @Nullable
    public Long getSetFastEstimatedSize(OlapPreparedInstr[] args) {
        // The size estimate is taken from the first argument through the shared base helper.
        return super.getSetFastEstimatedSizeFromFirstArgument(args);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // The allowed-type string is also reused in the mismatch report below.
        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "level|hierarchy|dimension");
        // MDX null propagates as MDX null here, unlike the functions that return an empty set.
        if (arg0.isMdxNull()) {
            return asNull();
        }

        if (arg0 instanceof OlapLevel) {
            OlapMemberFilter memberFilter = args.getMemberFilter(context);
            return doEvalForLevel(context, args, memberFilter, (OlapLevel) arg0);
        }

        if (arg0 instanceof OlapHierarchy) {
            OlapMemberFilter memberFilter = args.getMemberFilter(context);
            return doEvalForHierarchy(context, args, memberFilter, (OlapHierarchy) arg0);
        }

        if (arg0 instanceof OlapDimension) {
            // toOnlyHierarchy resolves the dimension to its single hierarchy before the hierarchy
            // branch runs.
            OlapHierarchy hierarchy = args.toOnlyHierarchy(context, 0, (OlapDimension) arg0);
            OlapMemberFilter memberFilter = args.getMemberFilter(context);
            return doEvalForHierarchy(context, args, memberFilter, hierarchy);
        }

        return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(context, 0, "level|hierarchy|dimension", arg0.getFriendlyTypeName());
    }

    private OlapNonScalarEntity doEvalForLevel(GFContext context, GFFunctionArgs args, @Nullable OlapMemberFilter memberFilter, OlapLevel level) {
        // When the level's flag is set, the AllMembers code produces the result, so both functions
        // agree for that level.
        if (level.isMembersAllMembers()) {
            return OlapAllMembersFunction.doEvalForLevelForCluster(context, args, level);
        }
        OlapTupleSet<OlapMember> levelMembers = level.getMembers(memberFilter);
        // Non-measure levels return the filtered member set directly, with nothing added.
        if (!level.getHierarchy().isMeasures()) {
            return levelMembers;
        }
        return withUserDefinedMeasures(context, memberFilter, levelMembers);
    }

    private OlapNonScalarEntity doEvalForHierarchy(GFContext context, GFFunctionArgs args, @Nullable OlapMemberFilter memberFilter, OlapHierarchy hierarchy) {
        // Same dispatch as for levels, applied to the hierarchy's own flag and members.
        if (hierarchy.isMembersAllMembers()) {
            return OlapAllMembersFunction.doEvalForHierarchyForCluster(context, args, hierarchy);
        }
        OlapTupleSet<OlapMember> hierarchyMembers = hierarchy.getMembers(memberFilter);
        if (!hierarchy.isMeasures()) {
            return hierarchyMembers;
        }
        return withUserDefinedMeasures(context, memberFilter, hierarchyMembers);
    }

    private OlapNonScalarEntity withUserDefinedMeasures(GFContext context, @Nullable OlapMemberFilter memberFilter, OlapTupleSet<OlapMember> regularMeasures) {
        // User-defined measures are looked up under the same member filter; when there are none,
        // the regular set is returned without copying.
        List<OlapUserMeasureMember> userDefinedMeasures = context.lookupUserDefinedMeasures(memberFilter);
        if (userDefinedMeasures.isEmpty()) {
            return regularMeasures;
        }
        // Regular measures are copied in iteration order and the user-defined ones appended
        // without deduplication: [Sales, Cost] plus [Margin] gives [Sales, Cost, Margin].
        List<OlapMember> allMeasures = new ArrayList<>();
        OlapIterator<OlapMember> regularMeasures_ = regularMeasures.getIterator(false);
        // The iterator is reset so the copy starts at the first measure.
        regularMeasures_.reset();
        OlapMember regularMeasure;
        while ((regularMeasure = regularMeasures_.next()) != null) {
            allMeasures.add(regularMeasure);
        }
        allMeasures.addAll(userDefinedMeasures);
        return OlapSetFactory.instance(allMeasures);
    }

}
