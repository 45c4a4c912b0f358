/*
 * Pairs one required measure with a flat list of members, their origins and their combined
 * dimensionality, and passes those members to the cluster fact layer through forEach and
 * getClusterTupleDimensionality. The rollup and set-evaluation methods leave this instance
 * unchanged: they copy the member list, swap or append members, and build a new instance that
 * reuses the measure, visibility, raw tuple, overwritten hierarchies, sub-cubes and visual totals.
 * The hash is computed once in the constructor from the fields that equals compares.
 * createDimensionality and countMember consider both the member origins and the separate measure
 * origin.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tuple;

import rallemex.iccube.cluster.shared.schema.S_FactMemberDefIndices;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionality;
import rallemex.iccube.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapRegularTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapMemberOrigin;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.lambda.IOlapLambdaProcessingEnabled;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GFFactsEvalTuple extends GFEvalTuple implements S_FactTupleDef, IOlapLambdaProcessingEnabled<GFFactsEvalTuple> {
    /**
     * Kept apart from allMembersOrigins, so only countMember and createDimensionality see it;
     * equals and the hash ignore it.
     */
    private final OlapMemberOrigin measureOrigin;
    private final OlapMeasureMember measure;
    /**
     * Cached because every field it depends on is final and set before the constructor computes
     * it.
     */
    private final int hash;

    public GFFactsEvalTuple(GFEvalTupleBuilder builderDEBUG, GFEvalTupleVisibility visibility, OlapMemberOrigin rawTupleOrigin, OlapMemberOrigin[] rawTupleOrigins, OlapTuple rawTuple, OlapMemberOrigin measureOrigin, OlapMeasureMember measure, OlapTupleDimensionality allMembersDimensionality, List<OlapMemberOrigin> allMembersOrigins, List<OlapMember> allMembers, @Nullable OlapTupleDimensionality overwrittenHierarchies, @Nullable List<S_RequestSubCubeRef> subCubes, @Nullable S_VisualTotalsDef visualTotals) {
        super(builderDEBUG, visibility, rawTupleOrigin, rawTupleOrigins, rawTuple, allMembersDimensionality, allMembersOrigins, allMembers, overwrittenHierarchies, subCubes, visualTotals);
        // A null measure is rejected here because hashCode_ below dereferences it.
        if (measure == null) {
            throw new RuntimeException("internal error: inconsistent tuple " + rawTuple + "evaluation");
        }
        this.measureOrigin = measureOrigin;
        this.measure = measure;
        // Must run after measure is assigned, since the hash includes it.
        hash = hashCode_();
    }

    @Override
    public GFFactsEvalTuple forkForParallelLambdaProcessing() {
        // Every parallel lambda worker gets this same instance rather than a copy; none of this
        // class's fields can be reassigned after construction.
        return this;
    }

    @Override
    public boolean isInvalid() {
        return rawTuple.isInvalid();
    }

    public OlapTupleDimensionality getTupleDimensionality() {
        return allMembersDimensionality;
    }

    @Override
    public S_TupleDimensionality getClusterTupleDimensionality() {
        return allMembersDimensionality;
    }

    @Override
    public void forEach(S_FactMemberDefIndices indices) {
        for (int ii = 0, size = allMembers.size(); ii < size; ii++) {
            OlapMember member = allMembers.get(ii);
            member.forEach(indices);
        }
    }

    @Override
    public boolean isMeasure() {
        return false;
    }

    /**
     * A tuple whose measure is a measure vector disables caching.
     */
    @Override
    public boolean isCacheEnabled() {
        return !isMeasureVector();
    }

    public boolean isMeasureVector() {
        return measure.isMeasureVector();
    }

    public OlapMeasureMember getMeasure() {
        return measure;
    }

    /**
     * Picks one of three results from the number of entries that share the origin. With zero
     * matches it returns the blank-tuple dimensionality. With one match it returns that member's
     * own dimensionality, checking the members before the measure. With several matches it sets
     * each matching dimensionality index in a bitset. For example, two members at indices 3 and 7
     * give the set {3,7}, plus the measure's index if the measure shares the origin. The throw
     * fires only if countMember and the scan disagree.
     */
    @Override
    protected OlapTupleDimensionality createDimensionality(OlapMemberOrigin origin) {
        final int count = countMember(origin);

        if (count == 0) {
            return OlapTupleDimensionalityFactory.createForBlankTuple();
        }

        final int size = allMembersOrigins.size();

        if (count == 1) {
            for (int ii = 0; ii < size; ii++) {
                if (origin == allMembersOrigins.get(ii)) {
                    OlapMember member = allMembers.get(ii);
                    return member.getTupleDimensionality();
                }
            }

            if (origin == measureOrigin) {
                return measure.getTupleDimensionality();
            }

            throw new RuntimeException("internal error: inconsistent dimensionality setup");
        }

        OlapBitSet set = new OlapBitSet();

        for (int ii = 0; ii < size; ii++) {
            if (origin == allMembersOrigins.get(ii)) {
                OlapMember member = allMembers.get(ii);
                set.set(member.getTupleDimensionalityIndex());
            }
        }

        if (origin == measureOrigin) {
            set.set(measure.getTupleDimensionalityIndex());
        }

        return new OlapTupleDimensionality(set);
    }

    /**
     * Origins are compared by reference, and the measure adds one when it shares the origin. For
     * example, two members with origin X plus a measure also tagged X gives 3.
     */
    @Override
    protected int countMember(OlapMemberOrigin origin) {
        int count = 0;

        for (int ii = 0, size = allMembersOrigins.size(); ii < size; ii++) {
            if (allMembersOrigins.get(ii) == origin) {
                count++;
            }
        }

        if (measureOrigin == origin) {
            count++;
        }

        return count;
    }

    /**
     * Only the members are touched, not the measure.
     */
    public void touchCategories() {
        final int count = allMembers.size();

        for (int ii = 0; ii < count; ii++) {
            OlapMember member = allMembers.get(ii);
            member.touch();
        }
    }

    @Override
    public int getMemberCount() {
        return allMembers.size();
    }

    @Override
    public OlapMember getMember(int idx) {
        return allMembers.get(idx);
    }

    /**
     * Measures are refused because the measure lives in its own field and the member list holds
     * only non-measure members. The member is appended with origin ROLLUP, and the new
     * dimensionality is the union taken from the context's cache.
     */
    public GFFactsEvalTuple addRollupMember(GFContext context, OlapMember member) {
        if (member.isMeasure()) {
            throw new RuntimeException("internal error: inconsistent measures rollup support [" + ONames.uname4Log(member) + "]");
        }

        List<OlapMemberOrigin> allMembersOriginsN = new ArrayList<>(allMembersOrigins);
        List<OlapMember> allMembersN = new ArrayList<>(allMembers);

        allMembersOriginsN.add(OlapMemberOrigin.ROLLUP);
        allMembersN.add(member);

        final OlapTupleDimensionalityCache cache = context.getTupleDimensionalityCache();
        // The union has to be recomputed because the appended member may add a hierarchy that
        // allMembersDimensionality does not cover.
        final OlapTupleDimensionality allMembersDimensionalityN = cache.getOrCreateUnion(allMembersDimensionality, member.getTupleDimensionality());

        return new GFFactsEvalTuple(
                builderDEBUG,
                visibility,
                rawTupleOrigin,
                rawTupleOrigins,
                rawTuple,
                measureOrigin,
                measure,
                allMembersDimensionalityN,
                allMembersOriginsN,
                allMembersN,
                overwrittenHierarchies,
                subCubes,
                visualTotals
        );
    }

    /**
     * Swaps the member at index for a rollup member of the same hierarchy and retags its origin as
     * ROLLUP. Because the hierarchy must match, the existing dimensionality is passed on
     * unchanged. An out-of-range index fails in allMembers.get before the hierarchy check.
     */
    public GFFactsEvalTuple replaceMemberForRollup(int index, OlapMember member) {
        if (member.isMeasure()) {
            throw new RuntimeException("internal error: inconsistent measures rollup support [" + ONames.uname4Log(member) + "]");
        }

        List<OlapMemberOrigin> allMembersOriginsN = new ArrayList<>(allMembersOrigins);
        List<OlapMember> allMembersN = new ArrayList<>(allMembers);

        OlapHierarchy hierarchy1 = member.getHierarchy();
        OlapHierarchy hierarchy2 = allMembers.get(index).getHierarchy();

        if (hierarchy1 != hierarchy2) {
            throw new RuntimeException("internal error: inconsistent rollup usage [" + index + "][" + member.getNameX() + "][" + hierarchy1.getNameX() + "][" + hierarchy2.getNameX() + "]");
        }

        allMembersOriginsN.set(index, OlapMemberOrigin.ROLLUP);
        allMembersN.set(index, member);

        return new GFFactsEvalTuple(
                builderDEBUG,
                visibility,
                rawTupleOrigin,
                rawTupleOrigins,
                rawTuple,
                measureOrigin,
                measure,
                allMembersDimensionality,
                allMembersOriginsN,
                allMembersN,
                overwrittenHierarchies,
                subCubes,
                visualTotals
        );
    }

    /**
     * Returns this when the member already equals the replacement, or when getMemberPos gives -1
     * because the member is absent. Only the member list is copied; origins and dimensionality are
     * shared with this instance. The equality check comes before the measure check, so a measure
     * equal to the replacement returns this without throwing.
     */
    public GFFactsEvalTuple replaceMemberForSetEvaluation(OlapMember member, OlapMember allMemberForFacts) {
        if (member.equals(allMemberForFacts)) {
            return this;
        }

        if (member.isMeasure()) {
            throw new RuntimeException("internal error: inconsistent set-evaluation support [" + ONames.uname4Log(member) + "]");
        }

        final int pos = getMemberPos(member);

        if (pos == -1) {
            return this;
        }

        List<OlapMember> allMembersN = new ArrayList<>(allMembers);

        allMembersN.set(pos, allMemberForFacts);

        return new GFFactsEvalTuple(
                builderDEBUG,
                visibility,
                rawTupleOrigin,
                rawTupleOrigins,
                rawTuple,
                measureOrigin,
                measure,
                allMembersDimensionality,
                allMembersOrigins,
                allMembersN,
                overwrittenHierarchies,
                subCubes,
                visualTotals
        );
    }

    /**
     * Builds the member list by taking the members of the completed lambda tuple first, then each
     * existing member whose hierarchy that tuple does not cover. For example, if the lambda tuple
     * covers only Time and the current members are [Geo, Time], the result is [lambdaTime, Geo].
     * Origins and dimensionality are passed on as they are.
     */
    public GFFactsEvalTuple replaceIteratedTupleForSetEvaluation(GFContext context, OlapTuple lambdaTuple, OlapTuple iTuple) {
        List<OlapMember> allMembersN = new ArrayList<>();
        OlapTuple lambdaTupleI = context.completeLambdaTupleWithIteratedTuple(lambdaTuple, iTuple);

        for (int ii = 0; ii < lambdaTupleI.getMemberCount(); ii++) {
            allMembersN.add(lambdaTupleI.getMember(ii));
        }

        for (int ii = 0; ii < allMembers.size(); ii++) {
            OlapMember tMember = allMembers.get(ii);
            OlapHierarchy tHierarchy = tMember.getHierarchy();

            if (!lambdaTupleI.getTupleDimensionality().isIn(tHierarchy)) {
                allMembersN.add(tMember);
            }
        }

        return new GFFactsEvalTuple(
                builderDEBUG,
                visibility,
                rawTupleOrigin,
                rawTupleOrigins,
                rawTuple,
                measureOrigin,
                measure,
                allMembersDimensionality,
                allMembersOrigins,
                allMembersN,
                overwrittenHierarchies,
                subCubes,
                visualTotals
        );
    }

    /**
     * Renders the members only; the measure is not part of the string.
     */
    public String asStringForDebugger(OlapNameContext nameContext) {
        return OlapRegularTuple.toMdxString(allMembers, nameContext, true, 512);
    }

    /**
     * Produces the same text as asStringForDebugger.
     */
    public String asStringForDrillthrough(OlapNameContext nameContext) {
        return OlapRegularTuple.toMdxString(allMembers, nameContext, true, 512);
    }

    /**
     * Compares visibility, measure, dimensionality, origins, members and the three nullable
     * fields. rawTuple, its origins and measureOrigin do not take part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        GFFactsEvalTuple evalTuple = (GFFactsEvalTuple) o;

        if (visibility != evalTuple.visibility) {
            return false;
        }
        if (!measure.equals(evalTuple.measure)) {
            return false;
        }
        if (!allMembersDimensionality.equals(evalTuple.allMembersDimensionality)) {
            return false;
        }
        if (!allMembersOrigins.equals(evalTuple.allMembersOrigins)) {
            return false;
        }
        if (!allMembers.equals(evalTuple.allMembers)) {
            return false;
        }
        // Two null values count as equal; null against non-null does not.
        if (overwrittenHierarchies != null ? !overwrittenHierarchies.equals(evalTuple.overwrittenHierarchies) : evalTuple.overwrittenHierarchies != null) {
            return false;
        }
        if (subCubes != null ? !subCubes.equals(evalTuple.subCubes) : evalTuple.subCubes != null) {
            return false;
        }
        return visualTotals != null ? visualTotals.equals(evalTuple.visualTotals) : evalTuple.visualTotals == null;
    }

    /**
     * Follows the same fields and order as equals, using multiplier 31, with each null nullable
     * field contributing 0, so equal tuples get equal hashes.
     */
    private int hashCode_() {
        int result = visibility.hashCode();
        result = 31 * result + measure.hashCode();
        result = 31 * result + allMembersDimensionality.hashCode();
        result = 31 * result + allMembersOrigins.hashCode();
        result = 31 * result + allMembers.hashCode();
        result = 31 * result + (overwrittenHierarchies != null ? overwrittenHierarchies.hashCode() : 0);
        result = 31 * result + (subCubes != null ? subCubes.hashCode() : 0);
        result = 31 * result + (visualTotals != null ? visualTotals.hashCode() : 0);
        return result;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    /**
     * Adds the measure name after whatever the base class has already written.
     */
    @Override
    protected void toStringX(StringBuilder sb) {
        sb.append(",").append(ONames.name4Log(measure));
    }
}
