/*
 * An evaluation tuple for a cell whose value comes from a calculated member. Beyond the base tuple
 * data, it records the highest-priority calculated member, that member's origin and an optional
 * measure. When the measure is a measure vector, caching is turned off, and unrollForMeasureVector
 * splits the tuple into one tuple per vector entry, with the measure replaced in both the raw
 * tuple and the full member list. equals and hashCode cover visibility, the priority member and
 * origin, the measure, members, origins, dimensionality and the optional hierarchies, sub-cubes
 * and visual totals.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tuple;

import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.iccube.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapMemberOrigin;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class GFCalcMemberEvalTuple extends GFEvalTuple {

    /**
     * Null when the tuple carries no measure; in that case isMeasureVector is false and caching
     * stays enabled.
     */
    @Nullable
    protected final OlapMeasureMember measure;

    private final OlapMemberOrigin highestPriorityMemberOrigin;

    private final OlapCalculatedMember highestPriorityMember;

    /**
     * Lazily computed hash where 0 means not yet computed, so a tuple whose real hash is 0 is
     * recomputed on every call.
     */
    private int hash;

    public GFCalcMemberEvalTuple(
            GFEvalTupleBuilder builderDEBUG,
            GFEvalTupleVisibility visibility,
            OlapMemberOrigin rawTupleOrigin,
            OlapMemberOrigin[] rawTupleOrigins,
            OlapTuple rawTuple,

            OlapMemberOrigin highestPriorityMemberOrigin,
            OlapCalculatedMember highestPriorityMember,
            @Nullable OlapMeasureMember measure,

            OlapTupleDimensionality allMembersDimensionality,
            List<OlapMemberOrigin> allMembersOrigins,
            List<OlapMember> allMembers,
            @Nullable OlapTupleDimensionality overwrittenHierarchies,
            @Nullable List<S_RequestSubCubeRef> subCubes,
            @Nullable S_VisualTotalsDef visualTotals) {

        super(
                builderDEBUG,
                visibility,
                rawTupleOrigin,
                rawTupleOrigins,
                rawTuple,
                allMembersDimensionality,
                allMembersOrigins,
                allMembers,
                overwrittenHierarchies,
                subCubes,
                visualTotals);

        this.highestPriorityMemberOrigin = highestPriorityMemberOrigin;
        this.highestPriorityMember = highestPriorityMember;

        this.measure = measure;
    }

    @Override
    public boolean isCacheEnabled() {
        // Tuples whose measure is a measure vector are excluded from caching.
        return !isMeasureVector();
    }

    public boolean isMeasureVector() {
        return measure != null && measure.isMeasureVector();
    }

    @Override
    @Nullable
    public OlapCalculatedMember getHighestPriorityMember() {
        return highestPriorityMember;
    }

    public GFCalcMemberEvalTuple[] unrollForMeasureVector(GFContext context) {
        // A non-vector tuple unrolls to a one-element array holding itself, so callers can treat
        // both cases the same way.
        if (!isMeasureVector()) {
            return new GFCalcMemberEvalTuple[]{this};
        }

        // Finds the first measure in the raw tuple; the loop below casts the member at this same
        // position in each unrolled raw tuple to a measure.
        int rawTupleMeasurePos = -1;
        int count = rawTuple.getMemberCount();
        for (int ii = 0; ii < count; ++ii) {
            OlapMember member = rawTuple.getMember(ii);

            if (member instanceof OlapMeasureMember) {
                rawTupleMeasurePos = ii;
                break;
            }
        }

        // A measure-vector tuple whose raw tuple holds no measure is inconsistent and fails here.
        if (rawTupleMeasurePos == -1) {
            throw new RuntimeException(
                    "internal error: inconsistent measure-vector calc. member [" + rawTuple + "]");
        }

        // The full member list may hold no measure; the position then stays -1 and
        // replaceAllMembers returns the list unchanged.
        int allMembersMeasurePos = -1;
        int allMembersCount = allMembers.size();
        for (int ii = 0; ii < allMembersCount; ++ii) {
            OlapMember member = allMembers.get(ii);

            if (member instanceof OlapMeasureMember) {
                allMembersMeasurePos = ii;
                break;
            }
        }

        // For example, if the raw tuple unrolls into three tuples, three new tuples are built;
        // each shares every other field with this one and differs only in the raw tuple, the
        // measure and the member list.
        OlapTuple[] unrolledRawTuples = rawTuple.unroll(context);
        GFCalcMemberEvalTuple[] unrolled = new GFCalcMemberEvalTuple[unrolledRawTuples.length];

        for (int ii = 0; ii < unrolled.length; ++ii) {
            OlapTuple unrolledRawTuple = unrolledRawTuples[ii];
            OlapMeasureMember unrolledMeasure = (OlapMeasureMember) unrolledRawTuple.getMember(rawTupleMeasurePos);

            List<OlapMember> unrolledAllMembers = replaceAllMembers(allMembersMeasurePos, unrolledMeasure);

            unrolled[ii] = new GFCalcMemberEvalTuple(
                    builderDEBUG,
                    visibility,
                    rawTupleOrigin,
                    rawTupleOrigins,
                    unrolledRawTuple,
                    highestPriorityMemberOrigin,
                    highestPriorityMember,
                    unrolledMeasure,
                    allMembersDimensionality,
                    allMembersOrigins,
                    unrolledAllMembers,
                    overwrittenHierarchies,
                    subCubes,
                    visualTotals);
        }
        return unrolled;
    }

    /**
     * Builds a new list equal to allMembers except at pos, leaving the original untouched; with
     * pos -1 the original list itself is returned and shared, not copied.
     */
    private List<OlapMember> replaceAllMembers(int pos, OlapMember member) {
        if (pos == -1) {
            return allMembers;
        }

        List<OlapMember> allMembersN = new ArrayList<>();
        int size = allMembers.size();
        for (int ii = 0; ii < size; ++ii) {
            if (ii == pos) {
                allMembersN.add(member);
            } else {
                allMembersN.add(allMembers.get(ii));
            }
        }
        return allMembersN;
    }

    public List<OlapMemberOrigin> completeTupleOrigins_(GFContext context) {
        return allMembersOrigins;
    }

    public OlapTuple completeTuple_(GFContext context) {
        // Builds a tuple from the full member list, using the context's dimensionality cache.
        OlapTuple tuple = OlapTupleFactory.instance(
                context,
                context.getTupleDimensionalityCache(),
                null,
                null,
                allMembers);
        return tuple;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so an instance of a subclass never equals an instance of
        // this class.
        if (o == null || getClass() != o.getClass()) return false;

        GFCalcMemberEvalTuple evalTuple = (GFCalcMemberEvalTuple) o;

        if (visibility != evalTuple.visibility) return false;

        if (highestPriorityMemberOrigin != evalTuple.highestPriorityMemberOrigin) return false;

        if (!highestPriorityMember.equals(evalTuple.highestPriorityMember)) return false;

        if (measure != null ? !measure.equals(evalTuple.measure) : evalTuple.measure != null) return false;

        if (!allMembersDimensionality.equals(evalTuple.allMembersDimensionality)) return false;

        if (!allMembersOrigins.equals(evalTuple.allMembersOrigins)) return false;

        if (!allMembers.equals(evalTuple.allMembers)) return false;

        if (overwrittenHierarchies != null ? !overwrittenHierarchies.equals(evalTuple.overwrittenHierarchies) : evalTuple.overwrittenHierarchies != null)
            return false;

        if (subCubes != null ? !subCubes.equals(evalTuple.subCubes) : evalTuple.subCubes != null) return false;

        return visualTotals != null ? visualTotals.equals(evalTuple.visualTotals) : evalTuple.visualTotals == null;
    }

    @Override
    public int hashCode() {
        // Starts from visibility's hash and folds in each field as 31 * result + fieldHash, with
        // null fields counting as 0; the result is stored in hash for later calls.
        int result = hash;
        if (result == 0) {
            result = visibility.hashCode();

            result = 31 * result + (highestPriorityMemberOrigin != null ? highestPriorityMemberOrigin.hashCode() : 0);
            result = 31 * result + (highestPriorityMember != null ? highestPriorityMember.hashCode() : 0);
            result = 31 * result + (measure != null ? measure.hashCode() : 0);

            result = 31 * result + allMembersDimensionality.hashCode();
            result = 31 * result + allMembersOrigins.hashCode();
            result = 31 * result + allMembers.hashCode();

            result = 31 * result + (overwrittenHierarchies != null ? overwrittenHierarchies.hashCode() : 0);
            result = 31 * result + (subCubes != null ? subCubes.hashCode() : 0);
            result = 31 * result + (visualTotals != null ? visualTotals.hashCode() : 0);

            hash = result;
        }
        return result;
    }

    /**
     * Calls the visitor on the highest-priority member first, then on the other calculated members
     * and measures, and stops as soon as the visitor returns false.
     */
    public void forEachCalcOrMeasureOnOrder(
            Predicate<OlapMember> visitor) {
        if (highestPriorityMember != null && !visitor.test(highestPriorityMember)) {
            return;
        }

        // Keeps every calculated member, and every measure except one equal to the
        // highest-priority member; members that are neither calculated nor measures are dropped.
        List<OlapMember> other = allMembers.stream()
                .filter(m -> {
                    return m.isCalculated() ||
                            m.isMeasure() && !OlapMember.equal(m, highestPriorityMember);
                })
                .sorted((o1, o2) -> {
                    // Measures sort before calculated members; measures keep their relative order,
                    // because the stream sort is stable and returns 0 between them.
                    if (o1.isCalculated() && !o2.isCalculated())
                        return 1;
                    if (!o1.isCalculated() && o2.isCalculated())
                        return -1;

                    if (!o1.isCalculated() && !o2.isCalculated())
                        return 0;

                    OlapCalculatedMember oc1 = (OlapCalculatedMember) o1;
                    OlapCalculatedMember oc2 = (OlapCalculatedMember) o2;

                    // Between two calculated members, the higher-priority one sorts later, so
                    // calculated members are visited from lowest to highest priority; for example,
                    // if oc1 wins, 1 is returned and oc1 is placed after oc2.
                    OlapCalculatedMember priorityMember = OlapCalculatedMember.highestPriorityMember(null, oc1, oc2);

                    return OlapMember.equal(priorityMember, oc1) ? 1 : -1;
                })
                .collect(Collectors.toList());

        for (OlapMember olapMember : other) {
            if (!visitor.test(olapMember))
                return;
        }
    }
}
