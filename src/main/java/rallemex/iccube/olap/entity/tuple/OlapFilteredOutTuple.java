/*
 * A shared tuple value that marks a filtered-out tuple: it holds no member, reports isFilteredOut
 * true and isInvalid false, and gives empty answers to lookups. Queries by hierarchy, dimension or
 * measure give null, -1, false or an empty list. The extraction and calc-member removal methods
 * return the singleton itself, so a filtered-out tuple stays filtered out through those steps.
 * getMember(int), replace and addMembersInArray, which need a real member position, throw instead.
 * One dimensionality object, built by the factory, serves as both the engine and the cluster
 * dimensionality.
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

public class OlapFilteredOutTuple extends OlapTuple {

    /**
     * The constructor is private, so this is the only instance, and an identity check against
     * INSTANCE is enough to spot a filtered-out tuple.
     */
    public static final OlapFilteredOutTuple INSTANCE = new OlapFilteredOutTuple();

    /**
     * @note artefact to set a tuple dimensionality in filtered-out tuple instance
     */
    private final OlapTupleDimensionality dimensionality = OlapTupleDimensionalityFactory.createForFilteredOutTuple();

    /**
     * singleton
     */
    private OlapFilteredOutTuple() {}

    @Override
    public OlapTuple[] unroll(GFContext context) {
        // Each call returns a new one-element array holding the singleton, so writing into one
        // result does not affect later calls.
        OlapTuple[] unrolled = { this };
        return unrolled;
    }

    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
        return dimensionality;
    }

    @Override
    public boolean isFilteredOut() {
        return true;
    }

    @Override
    public boolean isInvalid() {
        return false;
    }

    @Override
    public boolean exists(@Nullable OlapTupleFilter filter) {
        // The tuple never exists, whatever the filter, a null filter included.
        return false;
    }

    @Override
    public int getMemberCount() {
        // With zero members, loops bounded by getMemberCount, like those in IOlapMembers, never
        // reach getMember, which throws.
        return 0;
    }

    @Override
    public OlapMember getMember(int idx) {
        // With a count of 0 no index is valid, so any call here is a caller error.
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
        // The filter and hierarchies are ignored; extracting from a filtered-out tuple gives back
        // the same singleton, not a blank tuple.
        return this;
    }

    @Override
    public @Nullable OlapTuple extractOthers(IOlapEvaluationExceptionContext errContext, OlapTupleDimensionalityCache cache, OlapTupleFilter tupleFilter, Set<OlapHierarchy> hierarchies) {
        // As with extract, the hierarchies are ignored and the result is never null here, even
        // though the signature allows it.
        return this;
    }

    @Override
    public OlapMember getMember(OlapHierarchy hierarchy) {
        // No hierarchy has a member here, so the result is null; getMemberPos gives -1 for the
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
        // There is no position to replace, so this throws instead of building a new tuple.
        throw new CdDoNotCallMeProgrammingException();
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
        // Only the singleton contains itself; any other tuple, a blank one included, gives false.
        return this == tuple;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by identity, and with the private constructor only INSTANCE can match. The
        // constant hash of 0 below keeps equal objects on equal hashes.
        return this == o;
    }

    @Override
    public int hashCode() {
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
        return "(FILTERED-OUT)";
    }

    @Override
    public @Nullable OlapMember getMemberByDimensionality(int tupleDimensionality) {
        return null; // no member
    }

    @Override
    public OlapDimensionality createDimensionality() {
        // Returns a new, empty OlapDimensionality on each call, whereas OlapInvalidTuple throws
        // here.
        return new OlapDimensionality();
    }

    @Override
    public void addMembersInArray(OlapMember[] array, int position) {
        // There are no members to copy into the array, so the call is treated as a programming
        // error.
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public boolean inSubTuple(OlapTuple lookupTuple, OlapBitSet bitSet) {
        // It is never found as a sub-tuple of the lookup tuple, and the bit set is neither read
        // nor changed.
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
        // Returns the same factory-made object as getTupleDimensionality, so both views of the
        // dimensionality stay identical.
        return dimensionality;
    }

    @Override
    public void forEach(S_FactMemberDefIndices indices) {
        // no member
    }

}
