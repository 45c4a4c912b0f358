/*
 * Abstract base for an OLAP tuple, a combination of members indexed from 0 to getMemberCount()-1
 * whose storage is left to subclasses. Most shared logic here is built only on getMemberCount and
 * getMember(idx), plus abstract hooks such as replace, exists and getTupleDimensionality. The
 * static helpers mark or test each member's dimension in an OlapBitSet through its dimensionality
 * index. For conversions, toSet_ yields a singleton or an empty set, toTuple returns the tuple
 * itself, and toValue delegates to a GFTupleEvaluator. toNullableMember must not be called,
 * because isToMemberApplicable reports false. A tuple counts as OK unless isInvalid or
 * isFilteredOut says otherwise.
 */
package rallemex.iccube.olap.entity.tuple;

import rallemex.common.collection.CdSingleItemList;
import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntityVarType;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapDimensionality;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.result.model.IResTuple;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public abstract class OlapTuple extends OlapNonScalarAbstractEntity implements IOlapTuple, IResTuple {

	@Override
	public OlapEntityVarType getVarType() {
		return OlapEntityVarType.TUPLE;
	}

	@Override
	public boolean isMember() {
		return false;
	}

	/**
	 * A tuple always counts as a set of exactly one element when a fast size estimate is asked
	 * for.
	 */
	@Nullable
	@Override
	public Long getSetFastEstimatedSize() {
		return 1L;
	}

	public abstract OlapTuple[] unroll(GFContext context);

	/**
	 * Sets the bit at each member's dimensionality index and never clears any, so calling it for
	 * several tuples on one bit set builds their union. Two members of the same dimension set the
	 * same bit.
	 */
	public static void setDimensionBitSet(IOlapTuple tuple, OlapBitSet tupleDim) {
		int membersCount = tuple.getMemberCount();
		for (int idx = 0; idx < membersCount; idx++) {
			OlapMember member = tuple.getMember(idx);
			tupleDim.set(member.getDimension().getDimensionalityIndex());
		}
	}

	/**
	 * Returns true at the first member whose dimension bit is set in tupleDim. A tuple with no
	 * members returns false.
	 */
	public static boolean hasMemberWithDimension(IOlapTuple tuple, OlapBitSet tupleDim) {
		final int membersCount = tuple.getMemberCount();
		for (int idx = 0; idx < membersCount; idx++) {
			OlapMember member = tuple.getMember(idx);
			if (tupleDim.get(member.getDimension().getDimensionalityIndex())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Needs no copy: the read-only view is this same instance.
	 */
	@Override
	public OlapTuple asReadOnly(OlapEvaluationContext context) {
		return this;
	}

	@Override
	public abstract OlapTupleDimensionality getTupleDimensionality();

	/**
	 * Here the hint is simply the exact dimensionality.
	 */
	@Override
	public OlapTupleDimensionality getTupleDimensionalityHint() {
		return getTupleDimensionality();
	}

	@Override
	public boolean isOK() {
		return !isInvalid() && !isFilteredOut();
	}

	@Override
	public boolean isKO() {
		return !isOK();
	}

	/**
	 * The base defaults are false, so a tuple is neither invalid nor blank unless a subclass
	 * overrides these.
	 */
	@Override
	public boolean isInvalid() {
		return false;
	}

	@Override
	public boolean isBlank() {
		return false;
	}

	@Override
	public abstract int getMemberCount();

	@Override
	public abstract OlapMember getMember(int idx);

	@Nullable
	public abstract OlapTuple getTuple(OlapEvaluationContext context, OlapDimension dimension);

	/**
	 * Linear scan comparing each member's dimension by equals. It stops at the first match.
	 */
	@Override
	public boolean hasMember(OlapDimension dimension) {
		int membersCount = getMemberCount();
		for (int idx = 0; idx < membersCount; idx++) {
			OlapMember member = getMember(idx);
			if (member.getDimension().equals(dimension)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public abstract boolean hasMember(OlapHierarchy hierarchy);

	public abstract boolean hasMember(OlapMember member);

	@Nullable
	public abstract OlapTuple extract(IOlapEvaluationExceptionContext context, OlapTupleDimensionalityCache cache, @Nullable OlapTupleFilter tupleFilter,
			Collection<OlapHierarchy> hierarchies);

	@Nullable
	public abstract OlapTuple extractOthers(IOlapEvaluationExceptionContext context, OlapTupleDimensionalityCache cache, OlapTupleFilter tupleFilter,
			Set<OlapHierarchy> hierarchies);

	@Nullable
	@Override
	public abstract OlapMember getMember(OlapHierarchy hierarchy);

	/**
	 * The base ignores idx and returns the one member held for the hierarchy, or null if there is
	 * none.
	 */
	@Nullable
	public OlapMember getMember(OlapHierarchy hierarchy, int idx) {
		return getMember(hierarchy);
	}

	/**
	 * Returns the member itself as a non-scalar entity, or null if the tuple has no member in that
	 * hierarchy.
	 */
	@Nullable
	public OlapNonScalarEntity getMembers(OlapHierarchy hierarchy) {
		return getMember(hierarchy);
	}

	/**
	 * Returns a one-element list holding the hierarchy's member, or an empty list when the tuple
	 * has no member in that hierarchy.
	 */
	public List<OlapMember> getMembersList(OlapHierarchy hierarchy) {
		OlapMember member = getMember(hierarchy);
		return member != null ? new CdSingleItemList<>(member) : Collections.emptyList();
	}

	@Override
	public abstract int getMemberPos(OlapHierarchy hierarchy);

	/**
	 * Finds the member in the level's hierarchy and then takes its ancestor at that level. Returns
	 * null when the tuple has nothing in that hierarchy.
	 */
	@Nullable
	public OlapMember getMemberAtLevel(OlapLevel level) {
		OlapMember member = getMember(level.getHierarchy());
		return member != null ? member.getAncestor(level) : null;
	}

	@Nullable
	@Override
	public abstract OlapMember getMeasureMember();

	public abstract OlapTuple replace(int pos, OlapMember member);

	public abstract boolean exists(@Nullable OlapTupleFilter tupleFilter);

	public abstract List<OlapDimension> getDimensions();

	public abstract List<OlapHierarchy> getTupleHierarchies();

	public abstract boolean hasCalcMember();

	@Nullable
	public abstract OlapTuple removeCalcMembers(IOlapEvaluationExceptionContext context, OlapTupleDimensionalityCache cache);

	/**
	 * Builds a new tuple for each child of the member at pos that passes memberFilter, replacing
	 * only that position. It keeps only the results that tupleFilter accepts, or all of them when
	 * tupleFilter is null. pos must be a valid member index.
	 */
	public OlapTupleSet<? extends OlapTuple> drilldown(@Nullable OlapMemberFilter memberFilter, @Nullable OlapTupleFilter tupleFilter, int pos) {
		List<OlapTuple> drilldown = new ArrayList<>();
		OlapMember member = getMember(pos);
		OlapIterator<OlapMember> children = member.getChildren(memberFilter);
		// Positions the iterator on the first child before reading; next() returns null once the
		// children are exhausted.
		children.reset();
		OlapMember child;
		while ((child = children.next()) != null) {
			OlapTuple drillDownedTuple = replace(pos, child);
			if (tupleFilter == null || tupleFilter.isAccepting(drillDownedTuple)) {
				drilldown.add(drillDownedTuple);
			}
		}
		return OlapSetFactory.instance(drilldown);
	}

	public abstract boolean contains(OlapTuple tuple);

	@Override
	public boolean isMdxNull() {
		return false;
	}

	/**
	 * A constrained context takes precedence, and its onConstrainedViolation result is cast to a
	 * set. Otherwise the tuple gives a singleton only when it is not KO and exists under the
	 * context's member tuple filter, and an empty set in every other case.
	 */
	@Override
	protected OlapTupleSet<? extends OlapTuple> toSet_(IOlapPrepareContext context) {
		if (context.isConstrained()) {
			return (OlapTupleSet<? extends OlapTuple>) context.onConstrainedViolation();
		}
		if (!isKO() && exists(context.getMemberTupleFilter())) {
			return OlapSetFactory.singleton(this);
		}
		return OlapSetFactory.empty();
	}

	@Override
	public boolean isToSetApplicable(IOlapPrepareContext context) {
		return true;
	}

	@Override
	public OlapTuple toTuple(IOlapPrepareContext context) {
		return this;
	}

	@Override
	public boolean isToTupleApplicable(IOlapPrepareContext context) {
		return true;
	}

	@Nullable(value = "possibly null when delegating the call to the (possibly empty 'coz of filtering) hierarchy default member")
	@Override
	public OlapMember toNullableMember(IOlapPrepareContext context) {
		// Always throws: isToMemberApplicable returns false, so callers must check applicability
		// before converting.
		throw new CdDoNotCallMeProgrammingException();
	}

	@Override
	public boolean isToMemberApplicable(IOlapPrepareContext context) {
		return false;
	}

	@Override
	public OlapScalarEntity toValue(GFContext context, GFTupleEvaluator evaluator) {
		// Follows the same order as toSet_: the constraint check runs before the evaluator is
		// consulted.
		if (context.isConstrained()) {
			return (OlapScalarEntity) context.onConstrainedViolation();
		}
		return evaluator.getValue(context, this, false);
	}

	@Override
	public boolean isToValueApplicable(GFContext context, GFTupleEvaluator evaluator) {
		return true;
	}

	@Override
	public abstract boolean equals(Object other);

	@Override
	public abstract int hashCode();

	@Override
	public String toDimensionalityString(OlapNameContext nameContext) {
		return OlapTupleHelper.toDimensionalityString(nameContext, this);
	}

	@Override
	public String getFriendlyTypeName() {
		return FRIENDLY_NAME;
	}

	@Override
	public abstract String toString();

	public abstract OlapDimensionality createDimensionality();

	public abstract void addMembersInArray(OlapMember[] members, int offset);

	@Override
	public void setDimensionBitSet(OlapBitSet tupleDim) {
		setDimensionBitSet(this, tupleDim);
	}

	@Override
	public boolean hasMeasure() {
		int membersCount = getMemberCount();
		for (int idx = 0; idx < membersCount; idx++) {
			if (getMember(idx).isMeasure()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty tuple is not "All"; otherwise every member must be an All member.
	 */
	@Override
	public boolean isAll() {
		int membersCount = getMemberCount();
		if (membersCount == 0) {
			return false;
		}
		for (int idx = 0; idx < membersCount; idx++) {
			OlapMember member = getMember(idx);
			if (!member.isAll()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Unlike isAll, an empty tuple counts as always existing. Otherwise every member must report
	 * existAllways.
	 */
	public boolean existAllways() {
		int membersCount = getMemberCount();
		if (membersCount == 0) {
			return true;
		}
		for (int idx = 0; idx < membersCount; idx++) {
			OlapMember member = getMember(idx);
			if (!member.existAllways()) {
				return false;
			}
		}
		return true;
	}

	public abstract boolean inSubTuple(OlapTuple tuple, @Nullable OlapBitSet tupleDim);

	@Override
	public abstract boolean isMeasure();

	public abstract boolean isCalculated();

	@Override
	public abstract boolean isMeasureVector();

	public abstract int getMeasureVectorSize();

	/**
	 * Counts members whose dimension bit is set, so two members of one dimension count twice. For
	 * example, bits {0,2} with member dimension indexes 0, 1 and 2 give 2.
	 */
	public int countMatching(OlapBitSet dim) {
		int count = 0;
		for (int memberCount = getMemberCount(), memberIdx = 0; memberIdx < memberCount; memberIdx++) {
			if (dim.get(getMember(memberIdx).getDimension().getDimensionalityIndex())) {
				count++;
			}
		}
		return count;
	}

	public boolean isInTupleDim(OlapTuple tuple) {
		// The member-count comparison is a cheap early rejection, checked before the
		// dimensionality containment test.
		return getMemberCount() <= tuple.getMemberCount() && getTupleDimensionality().isIn(tuple.getTupleDimensionality());
	}

	@Override
	public String toStringForDebugger() {
		return toMdxString(OlapNameContext.DEFAULT_VALUES, true, 512);
	}

	public abstract void forEach(Consumer<OlapMember> consumer, Predicate<OlapMember> filter);

	protected OlapTuple() {
		super();
	}

	/**
	 * Returned by getFriendlyTypeName, which the factory passes into its type-mismatch errors.
	 */
	public static final String FRIENDLY_NAME = "tuple";

}
