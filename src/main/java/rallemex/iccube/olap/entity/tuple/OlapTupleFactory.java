/*
 * Chooses the concrete tuple to return for given members or tuples. A single member is returned as
 * itself, several members are wrapped in an OlapRegularTuple, and degenerate inputs map to the
 * shared OlapInvalidTuple, OlapBlankTuple or OlapFilteredOutTuple instances. Where an optional
 * tuple filter is given, it is applied last through filter, which turns a rejected tuple into
 * OlapFilteredOutTuple.
 */
package rallemex.iccube.olap.entity.tuple;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapTupleFactory {

	public static OlapTuple instance(IOlapEvaluationExceptionContext context, OlapTupleDimensionalityCache cache, OlapMember... newTuple) {
		// The cast selects the dimensionality overload instead of the filter overloads, which take
		// the same leading parameters.
		return instance(context, cache, (OlapTupleDimensionality) null, newTuple);
	}

	public static OlapTuple instance(IOlapEvaluationExceptionContext context, OlapTupleDimensionalityCache cache, @Nullable OlapTupleDimensionality dimensionality,
			OlapMember... members) {
		// A single member is returned unwrapped, with no dimensionality applied to it.
		return members.length == 1 ? members[0] : new OlapRegularTuple(context, cache, dimensionality, members);
	}

	public static OlapTuple instance(OlapTupleDimensionality dimensionality, OlapMember... members) {
		return members.length == 1 ? members[0] : new OlapRegularTuple(dimensionality, members);
	}

	public static OlapTuple instance(IOlapEvaluationExceptionContext context, OlapTupleDimensionalityCache cache, @Nullable OlapTupleFilter tupleFilter,
			List<OlapMember> members) {
		return instance(context, cache, tupleFilter, null, members);
	}

	/**
	 * The cases are checked in order. A KO base tuple is returned unchanged, and a base with no
	 * extra members is only filtered. With no base, one member is filtered directly and no members
	 * gives the invalid tuple. Every other case combines the base and the members into a regular
	 * tuple and then filters it.
	 */
	public static OlapTuple instance(IOlapEvaluationExceptionContext context, OlapTupleDimensionalityCache cache, @Nullable OlapTupleFilter tupleFilter,
			@Nullable OlapTuple tuple, List<OlapMember> emembers) {
		if (tuple != null) {
			if (tuple.isKO()) {
				return tuple;
			}
			if (emembers.isEmpty()) {
				return filter(tupleFilter, tuple);
			}
		} else if (emembers.size() == 1) {
			return filter(tupleFilter, emembers.get(0));
		} else if (emembers.isEmpty()) {
			return OlapInvalidTuple.INSTANCE;
		}
		return filter(tupleFilter, new OlapRegularTuple(context, cache, tuple, emembers));
	}

	/**
	 * A null or empty array gives the blank tuple, and a single tuple is filtered as is. Among
	 * several tuples, the first KO one is returned unchanged without filtering.
	 */
	public static OlapTuple instance(IOlapEvaluationExceptionContext context, OlapTupleDimensionalityCache cache, @Nullable OlapTupleFilter tupleFilter,
			OlapTuple... tuples) {
		if (tuples == null || tuples.length == 0) {
			return OlapBlankTuple.INSTANCE;
		}
		if (tuples.length == 1) {
			return filter(tupleFilter, tuples[0]);
		}
		for (int idx = 0; idx < tuples.length; idx++) {
			OlapTuple tuple = tuples[idx];
			if (tuple.isKO()) {
				return tuple;
			}
		}
		return filter(tupleFilter, new OlapRegularTuple(context, cache, tuples));
	}

	/**
	 * A null filter accepts everything.
	 */
	private static OlapTuple filter(@Nullable OlapTupleFilter tupleFilter, OlapTuple tuple) {
		if (tupleFilter == null) {
			return tuple;
		}
		return tupleFilter.isAccepting(tuple) ? tuple : OlapFilteredOutTuple.INSTANCE;
	}

	/**
	 * Stops at the first offending entity. An MDX null gives the invalid tuple, a non-member
	 * entity raises TYPE_MISMATCH, and a member that converts to null gives the filtered-out
	 * tuple. An empty list yields a regular tuple with no members.
	 */
	public static OlapTuple instance(GFContext context, List<OlapEntity> entities) {
		OlapMember[] members = new OlapMember[entities.size()];
		for (int idx = 0; idx < entities.size(); idx++) {
			OlapEntity entity = entities.get(idx);
			if (entity.isMdxNull()) {
				return OlapInvalidTuple.INSTANCE;
			}
			if (!entity.isToMemberApplicable(context.getPrepareContext())) {
				throw new OlapEvaluationException(context, OlapErrorCode.TYPE_MISMATCH, "member", entity.getFriendlyTypeName());
			}
			OlapMember member = entity.toNullableMember(context.getPrepareContext());
			if (member == null) {
				return OlapFilteredOutTuple.INSTANCE;
			}
			members[idx] = member;
		}
		OlapTupleFilter filter = null;
		return members.length == 1 ? members[0] : filter(filter, new OlapRegularTuple(context, members));
	}

}
