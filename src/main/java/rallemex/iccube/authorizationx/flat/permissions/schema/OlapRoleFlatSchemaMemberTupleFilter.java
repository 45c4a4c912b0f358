/*
 * Holds the tuple rules of a role as either an authorized or a denied tuple collection. The first
 * authorizeTuple call decides which kind is used. Membership checks delegate to that collection,
 * and every tuple passes while none was added. The hierarchies involved are merged into one
 * dimensionality on the first isFilteringHierarchy call and then cached.
 */
package rallemex.iccube.authorizationx.flat.permissions.schema;

import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.IOlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.filter.dimension.OlapAbstractTupleFilter;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class OlapRoleFlatSchemaMemberTupleFilter extends OlapAbstractTupleFilter {
	// authorized or denied tuples
	private final AtomicReference<OlapRoleFlatSchemaMemberTuples> tuples;
	// dimensionality cached
	private final AtomicReference<OlapTupleDimensionality> dimensionality;

	OlapRoleFlatSchemaMemberTupleFilter() {
		this.tuples = new AtomicReference<>();
		this.dimensionality = new AtomicReference<>();
	}

	public boolean isEmpty() {
		OlapRoleFlatSchemaMemberTuples thisTuples = this.tuples.get();
		return thisTuples == null;
	}

	public void authorizeTuple(OlapRoleDefinitionErrorManager errorManager, boolean plus, OlapTuple tuple) {
		OlapRoleFlatSchemaMemberTuples thisTuples = this.tuples.get();
		if (thisTuples == null) {
			// The first +/- seen fixes the mode. For example, a first call with plus false creates
			// the denied collection, and a later call with plus true reports an error and its
			// tuple is not stored.
			thisTuples = plus ? new OlapRoleFlatSchemaAuthorizedMemberTuples() : new OlapRoleFlatSchemaDeniedMemberTuples();
			this.tuples.set(thisTuples);
		}
		if (plus != thisTuples.isPlus()) {
			errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID, "[-|+]tuples D tuple-set does not support mixing - and + modifiers");
		} else {
			thisTuples.authorizeTuple(tuple);
		}
	}

	@Override
	public String getName() {
		return "permissions";
	}

	@Override
	public boolean canFastCrossjoinForNonEmptyProcessing() {
		return true;
	}

	@Override
	public boolean isFilteringHierarchy(OlapHierarchy hierarchy) {
		OlapRoleFlatSchemaMemberTuples thisTuples = this.tuples.get();
		if (thisTuples == null) {
			return false;
		}
		OlapTupleDimensionality thisDimensionality = this.dimensionality.get();
		// Computed from the tuples held at the first call and reused afterwards.
		if (thisDimensionality == null) {
			thisDimensionality = setupTupleDimensionality(thisTuples.getTuples());
			this.dimensionality.set(thisDimensionality);
		}
		return thisDimensionality.isIn(hierarchy);
	}

	private static OlapTupleDimensionality setupTupleDimensionality(List<OlapTuple> deniedTuples) {
		OlapTupleDimensionality dim = null;
		for (OlapTuple deniedTuple : deniedTuples) {
			// Starts from null and ors each tuple's dimensionality into the running result, so the
			// result covers every hierarchy used by any tuple.
			dim = deniedTuple.getTupleDimensionality().or(dim);
		}
		return dim;
	}

	@Override
	public boolean isAccepting(OlapMember member) {
		return this.accept(member);
	}

	@Override
	public boolean isAccepting(IOlapTuple tuple) {
		return this.accept(tuple);
	}

	private boolean accept(IOlapTuple tuple) {
		OlapRoleFlatSchemaMemberTuples thisTuples = this.tuples.get();
		if (thisTuples == null) {
			// With no tuple rules there is no tuple restriction, so everything is accepted.
			return true;
		}
		return thisTuples.isAccepting(tuple);
	}
}
