/*
 * Key for a calculated member's cached value, made of the evaluation visibility, the tuple's
 * members, any overwritten hierarchies, and the sub-cubes and visual totals. Members are sorted on
 * construction, so the same members supplied in another order yield the same list, and the hash is
 * computed once and reused.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context.calccache;

import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.iccube.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GFCalcTupleCacheKey {

    private final GFEvalTupleVisibility visibility;
    /**
     * Ignored by equals and hashCode; GFCalcTupleCaches picks the map by this member, so a key
     * only meets keys of the same member.
     */
    private final OlapCalculatedMember calcMember;

    private final List<OlapMember> members;
    private final @Nullable OlapTupleDimensionality overwrittenHierarchies;

    private final @Nullable List<S_RequestSubCubeRef> subCubes;
    private final @Nullable S_VisualTotalsDef visualTotals;

    private final int hash;

    public GFCalcTupleCacheKey(
        GFEvalTupleVisibility visibility,
        OlapCalculatedMember calcMember,
        List<OlapMember> members,
        @Nullable OlapTupleDimensionality overwrittenHierarchies,
        @Nullable List<S_RequestSubCubeRef> subCubes,
        @Nullable S_VisualTotalsDef visualTotals
    ) {
        this.visibility = visibility;
        this.calcMember = calcMember;
        this.members = members;
        // Sorts the caller's list in place rather than a copy, so that list must be modifiable and
        // its order changes.
        Collections.sort(this.members, GFCalcTupleComparator.INSTANCE);
        this.overwrittenHierarchies = overwrittenHierarchies;
        this.subCubes = subCubes;
        this.visualTotals = visualTotals;
        // The hash is cached because every map lookup hashes the key. It depends on the members
        // being sorted first; otherwise equal tuples listed in different orders would hash
        // differently.
        this.hash = hashCode_();
    }

    public OlapCalculatedMember getCalcMember() {
        return calcMember;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        GFCalcTupleCacheKey that = (GFCalcTupleCacheKey) o;

        if (!visibility.equals(that.visibility))
            return false;
        if (!OlapMember.equals(members, that.members))
            return false;
        // A nullable field matches when both sides are null or both are equal.
        if (overwrittenHierarchies != null ? !overwrittenHierarchies.equals(that.overwrittenHierarchies)
            : that.overwrittenHierarchies != null)
            return false;
        if (subCubes != null ? !subCubes.equals(that.subCubes) : that.subCubes != null)
            return false;
        return visualTotals != null ? visualTotals.equals(that.visualTotals) : that.visualTotals == null;

    }

    private int hashCode_() {
        int result = visibility.hashCode();
        result = 31 * result + members.hashCode();
        result = 31 * result + (overwrittenHierarchies != null ? overwrittenHierarchies.hashCode() : 0);
        result = 31 * result + (subCubes != null ? subCubes.hashCode() : 0);
        result = 31 * result + (visualTotals != null ? visualTotals.hashCode() : 0);
        return result;
    }

    @Override
    public int hashCode() {
        return hash;
    }

}
