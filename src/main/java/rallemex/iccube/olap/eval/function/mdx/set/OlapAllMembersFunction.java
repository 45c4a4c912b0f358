/*
 * Evaluates the AllMembers set function. The argument is resolved to a level, a hierarchy, or a
 * dimension's only hierarchy. The result is that target's filtered members plus the calculated
 * members defined on it. On the measures hierarchy, user-defined measures looked up through the
 * same member filter are appended after the regular measures. When calculated members exist, they
 * are sorted by rank and merged lazily into the regular member stream by AllMembersIterator;
 * otherwise the member set is returned unchanged.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapBaseIterator;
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
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapAllMembersFunction extends OlapNonScalarEntityFunction
{
    public static final String NAME = "AllMembers";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return switch (pos) {
                default -> super.getType(pos);
            };
        }
    };

    public OlapAllMembersFunction()
    {
        super(NAME, ARGS);
    }

    @Override
    public @Nullable Long getSetFastEstimatedSize(OlapPreparedInstr[] args)
    {
        return super.getSetFastEstimatedSizeFromFirstArgument(args);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
    {
        // The argument must be present; any type other than the three accepted ones falls through
        // to the type-mismatch error at the end.
        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "level|hierarchy|dimension");

        if (arg0 instanceof OlapLevel) {
            return doEvalForLevelForCluster(context, args, (OlapLevel) arg0);
        }

        if (arg0 instanceof OlapHierarchy) {
            return doEvalForHierarchyForCluster(context, args, (OlapHierarchy) arg0);
        }

        if (arg0 instanceof OlapDimension) {
            // A dimension is accepted only through its single hierarchy, which toOnlyHierarchy
            // resolves for argument 0.
            OlapHierarchy hierarchy = args.toOnlyHierarchy(context, 0, (OlapDimension) arg0);
            return doEvalForHierarchyForCluster(context, args, hierarchy);
        }

        return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(context, 0, "level|hierarchy|dimension", arg0.getFriendlyTypeName());
    }

    public static OlapNonScalarEntity doEvalForLevelForCluster(GFContext context, GFFunctionArgs args, OlapLevel level)
    {
        List<OlapMember> levelCalcMembers = new ArrayList<>();

        // Calculated members are kept only when their level equals the requested one, so
        // calculated members on other levels of the same hierarchy are excluded.
        for (OlapMember calcMember : args.getAllCalculatedMembers(context)) {
            if (calcMember.getLevel().equals(level)) {
                levelCalcMembers.add(calcMember);
            }
        }

        // The level's hierarchy is passed so that a level of the measures hierarchy also receives
        // the user-defined measures.
        OlapTupleSet<OlapMember> levelMembers = withUserDefinedMeasures(
                context, args, level.getHierarchy(), level.getMembers(args.getMemberFilter(context))
        );
        // If no calculated members, return only level members
        if (levelCalcMembers.isEmpty()) {
            return levelMembers;
        }

        return createAllMembersIterator(levelCalcMembers, levelMembers);
    }

    public static OlapNonScalarEntity doEvalForHierarchyForCluster(GFContext context, GFFunctionArgs args, OlapHierarchy hierarchy)
    {
        List<OlapMember> hierarchyCalcMembers = new ArrayList<>();

        for (OlapMember calcMember : args.getAllCalculatedMembers(context)) {
            // Here the match is on hierarchy, so calculated members on every level of the
            // hierarchy are included.
            if (calcMember.getHierarchy().equals(hierarchy)) {
                hierarchyCalcMembers.add(calcMember);
            }
        }

        OlapTupleSet<OlapMember> hierarchyMembers = withUserDefinedMeasures(
                context, args, hierarchy, hierarchy.getMembers(args.getMemberFilter(context))
        );
        // If no calculated members, return only hierarchy members
        if (hierarchyCalcMembers.isEmpty()) {
            return hierarchyMembers;
        }

        return createAllMembersIterator(hierarchyCalcMembers, hierarchyMembers);
    }

    /**
     * Copies the regular measures into a list in iteration order and appends the user-defined ones
     * in lookup order. A non-measures hierarchy, or an empty lookup, returns the input set itself.
     */
    private static OlapTupleSet<OlapMember> withUserDefinedMeasures(GFContext context, GFFunctionArgs args, OlapHierarchy hierarchy, OlapTupleSet<OlapMember> members)
    {
        // Not a measures hierarchy, returns only members
        if (!hierarchy.isMeasures()) {
            return members;
        }

        OlapMemberFilter memberFilter = args.getMemberFilter(context);
        List<OlapUserMeasureMember> userDefinedMeasures = context.lookupUserDefinedMeasures(memberFilter);

        if (userDefinedMeasures.isEmpty()) {
            return members;
        }

        List<OlapMember> allMeasures = new ArrayList<>();

        OlapIterator<OlapMember> regularMeasures = members.getIterator(false);

        // reset() comes before the first next(), and a null from next() marks the end of the
        // members.
        regularMeasures.reset();

        OlapMember regularMeasure;

        while ((regularMeasure = regularMeasures.next()) != null) {
            allMeasures.add(regularMeasure);
        }

        allMeasures.addAll(userDefinedMeasures);

        return OlapSetFactory.instance(allMeasures);
    }

    private static OlapNonScalarEntity createAllMembersIterator(List<OlapMember> calcMembers, OlapTupleSet<OlapMember> members)
    {
        // Sorting in place is acceptable because both callers pass a list they have just built,
        // and the merge in safeNext relies on this rank order.
        Collections.sort(calcMembers, OlapMember.RANK_COMPARATOR);

        OlapIterator<OlapMember> allMembers = new AllMembersIterator(members, calcMembers);

        return OlapSetFactory.instance(allMembers);
    }

    /**
     * Merges a regular member stream with rank-sorted calculated members. Before each regular
     * member it emits every pending calculated member of strictly lower rank, and once the regular
     * members run out it emits the rest. For regular ranks 1, 3, 5 and calculated ranks 2, 6, the
     * output is 1, 2, 3, 5, 6.
     */
    static class AllMembersIterator extends OlapBaseIterator<OlapMember>
    {
        private final OlapTupleSet<OlapMember> regularMembers;
        private final List<OlapMember> rankedCalcMembers;

        private final OlapIterator<OlapMember> members;
        /**
         * Calculated members still to emit, in rank order; reset() refills this list from
         * rankedCalcMembers, while the constructor leaves it empty.
         */
        private final List<OlapMember> notReturnedCalcMembers;

        /**
         * Regular member already read from members but not yet returned, or null when the next one
         * must be fetched.
         */
        private OlapMember member;

        AllMembersIterator(OlapTupleSet<OlapMember> regularMembers, List<OlapMember> rankedCalcMembers)
        {
            this.regularMembers = regularMembers;
            this.rankedCalcMembers = rankedCalcMembers;

            this.members = regularMembers.getIterator(false);
            this.notReturnedCalcMembers = new ArrayList<>();
        }

        @Override
        public @Nullable OlapTupleDimensionality getTupleDimensionality()
        {
            return members.getTupleDimensionality();
        }

        @Override
        public long fastEstimatedSize()
        {
            // -1 means the regular size is unknown and is passed on as is; otherwise calculated
            // members are added, so 10 regular and 2 calculated members estimate 12.
            long size = regularMembers.fastEstimatedSize();

            if (size == -1) {
                return -1;
            }

            size += rankedCalcMembers.size();

            return size;
        }

        @Override
        public boolean mightHaveCalcMember()
        {
            if (rankedCalcMembers.isEmpty()) {
                return regularMembers.mightHaveCalcMember();
            }
            return !rankedCalcMembers.isEmpty();
        }

        @Override
        public boolean isMemberIterator()
        {
            return true;
        }

        @Override
        public boolean isMembersCrossjoin()
        {
            return true;
        }

        @Override
        public void reset()
        {
            // Clearing the pending regular member and refilling the calculated list lets the same
            // instance be iterated again from the start.
            member = null;

            members.reset();

            notReturnedCalcMembers.clear();
            notReturnedCalcMembers.addAll(rankedCalcMembers);
        }

        @Override
        protected @Nullable OlapMember safeNext()
        {
            // A member held from the previous call is reused when a calculated member was returned
            // in its place.
            if (member == null) {
                member = members.next();
            }

            if (member == null) {
                // Once the regular members are exhausted, the remaining calculated members are
                // drained one per call in rank order.
                if (!notReturnedCalcMembers.isEmpty()) {
                    return notReturnedCalcMembers.remove(0);
                }
                return null;
            }

            // Calculated members ranked before the pending regular member come first
            if (!notReturnedCalcMembers.isEmpty()) {
                OlapMember nextCalcMember = notReturnedCalcMembers.get(0);

                // The comparison is strict, so a calculated member with the same rank as the
                // pending regular member waits until after it.
                if (nextCalcMember.getRank().compareTo(member.getRank()) < 0) {
                    return notReturnedCalcMembers.remove(0);
                }
            }

            OlapMember nextMember = member;

            // Clearing member makes the next call fetch a new regular member.
            member = null;

            return nextMember;
        }

        @Override
        public AllMembersIterator newInstance()
        {
            // The new instance shares the source set and the ranked list but gets its own iterator
            // and pending state.
            return new AllMembersIterator(regularMembers, rankedCalcMembers);
        }
    }
}
