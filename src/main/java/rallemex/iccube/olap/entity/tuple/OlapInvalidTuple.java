/*
 * A shared tuple value that marks an invalid tuple: it holds no member, reports isInvalid true,
 * and answers lookups with null, -1, false or an empty list. Extraction and calc-member removal
 * return the instance itself, so invalidity carries through those steps. getMember(int), replace,
 * addMembersInArray and createDimensionality throw, because each needs a real member or a
 * dimensionality to build. One factory-made dimensionality object serves as both the engine and
 * the cluster dimensionality.
 */
package rallemex.iccube.olap.entity.tuple;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.cluster.shared.schema.S_FactMemberDefIndices;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionality;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapDimensionality;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public class OlapInvalidTuple extends OlapTuple {

    /**
     * Because equality is by identity, a tuple is recognised as this value only when it is this
     * very object.
     */
    public static final OlapInvalidTuple INSTANCE = new OlapInvalidTuple();

    /**
     * @note artefact to set a tuple dimensionality in invalid tuple instance
     */
    private final OlapTupleDimensionality dimensionality = OlapTupleDimensionalityFactory.createForInvalidTuple();

    /**
     * The constructor is protected, so subclasses can make further instances, and under the
     * identity equals below each of them equals only itself.
     */
    protected OlapInvalidTuple() {}

    @Override
    public OlapTuple[] unroll(GFContext context) {
        // Each call returns a new one-element array holding this tuple.
        OlapTuple[] unrolled = { this };
        return unrolled;
    }

    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return dimensionality;
    }

    @Override
    public boolean isInvalid() {
        return true;
    }

    @Override
    public int getMemberCount() {
        // With zero members, loops bounded by getMemberCount never call getMember, which throws.
        return 0;
    }

    @Override
    public OlapMember getMember(int idx) {
        // No index is valid when the count is 0, so any call is a caller error.
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public @Nullable OlapTuple getTuple(OlapEvaluationContext context, OlapDimension dimension) {
        return null;
    }

    @Override
    public boolean hasMember(OlapHierarchy hierarchy) {
        return false;
    }

    @Override
    public boolean hasMember(OlapMember member) {
        return false;
    }

    @Override
    public OlapTuple extract(IOlapEvaluationExceptionContext context, OlapTupleDimensionalityCache cache, @Nullable OlapTupleFilter tupleFilter, Collection<OlapHierarchy> hierarchies) {
        // The filter and hierarchies are ignored, and the result is this same invalid tuple.
        return this;
    }

    @Override
    public @Nullable OlapTuple extractOthers(IOlapEvaluationExceptionContext errContext, OlapTupleDimensionalityCache cache, OlapTupleFilter tupleFilter, Set<OlapHierarchy> hierarchies) {
        return this;
    }

    @Override
    public OlapMember getMember(OlapHierarchy hierarchy) {
        // No hierarchy maps to a member, so the result is null; getMemberPos returns -1 for the
        // same lookup.
        return null;
    }

    @Override
    public int getMemberPos(OlapHierarchy hierarchy) {
        return -1;
    }

    @Override
    public @Nullable OlapMember getMeasureMember() {
        return null;
    }

    @Override
    public OlapTuple replace(int pos, OlapMember member) {
        // There is no valid position, so replacing throws.
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public boolean exists(@Nullable OlapTupleFilter filter) {
        // An invalid tuple never exists, whatever the filter, a null filter included.
        return false;
    }

    @Override
    public List<OlapDimension> getDimensions() {
        return Collections.emptyList();
    }

    @Override
    public List<OlapHierarchy> getTupleHierarchies() {
        return Collections.emptyList();
    }

    @Override
    public boolean hasCalcMember() {
        return false;
    }

    @Override
    public OlapTuple removeCalcMembers(IOlapEvaluationExceptionContext context, OlapTupleDimensionalityCache cache) {
        return this;
    }

    @Override
    public boolean contains(OlapTuple tuple) {
        // Only this same instance is contained.
        return this == tuple;
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        // A constant hash of 0 is consistent with identity equals: every instance hashes alike,
        // and only identical objects compare equal.
        return 0;
    }

    @Override
    public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) {
        // MDX output is an empty tuple whatever truncate and maxSize are, while toString below
        // names the state instead.
        return "()";
    }

    @Override
    public String toString() {
        return "(INVALID)";
    }

    @Override
    public @Nullable OlapMember getMemberByDimensionality(int tupleDimensionality) {
        return null; // no member
    }

    @Override
    public OlapDimensionality createDimensionality() {
        // OlapFilteredOutTuple returns an empty OlapDimensionality here, but this throws, so
        // callers must rule out invalid tuples before asking for one.
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public void addMembersInArray(OlapMember[] array, int position) {
        // There are no members to copy, so filling an array is treated as a programming error.
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public boolean isAll() {
        // Always false, so code branching on isAll takes the other path for an invalid tuple.
        return false;
    }

    @Override
    public boolean inSubTuple(OlapTuple lookupTuple, OlapBitSet bitSet) {
        // It is never a sub-tuple of the lookup tuple, and the bit set is neither read nor
        // changed.
        return false;
    }

    @Override
    public boolean isMeasure() {
        return false;
    }

    @Override
    public boolean isCalculated() {
        return false;
    }

    /**
     * @return true if tuple contains one and only one measure vector member
     */
    @Override
    public boolean isMeasureVector() {
        return false;
    }

    /**
     * @return size of measure vector (-1: tuple is not a measure vector)
     */
    @Override
    public int getMeasureVectorSize() {
        return -1;
    }

    @Override
    public void forEach(Consumer<OlapMember> consumer, Predicate<OlapMember> filter) {
        // no member
    }

    @Override
    public S_TupleDimensionality getClusterTupleDimensionality() {
        // Returns the same object as getTupleDimensionality, so both views of the dimensionality
        // stay identical.
        return dimensionality;
    }

    @Override
    public void forEach(S_FactMemberDefIndices indices) {
        // no member
    }

}
