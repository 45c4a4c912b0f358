/*
 * Represents an ordered list of element measures that all belong to one measure group. It takes
 * its level and group from the first element, uses the JAVA_OBJECT data type, and turns on
 * empty-is-zero when any element has it. Construction fails on an empty list, on mixed groups, or
 * when any element has table aggregation. As a tuple it unrolls into its elements, and its cluster
 * references are one per element in list order; the no-empty companion and single-reference
 * resolution throw instead.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.collection.CdCollections;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cluster.shared.schema.S_MeasureIndex;
import rallemex.iccube.cluster.shared.schema.S_MeasureRef;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

import java.util.List;

public class OlapMeasureVectorMember extends OlapMeasureMember implements IOlapMeasureHolder<OlapMeasureMember> {
	/**
	 * A separate cache from the parent class's one, because this class's instances have a
	 * different shallow size.
	 */
	private static long SHALLOW_SIZE_OF = -1;

	//=============================================================================================
	// Fields
	//=============================================================================================

	private final List<OlapMeasureMember> measures;

	//=============================================================================================
	// Construction
	//=============================================================================================

	public OlapMeasureVectorMember(List<OlapMeasureMember> measures, String name, OlapAggregationType aggrType) {
		// first(measures) runs before the delegated constructor, so an empty list fails with "no
		// measures" before any superclass work starts.
		this(measures, first(measures).getLevel(), name, first(measures).getMeasureGroup(), aggrType);
	}
	private OlapMeasureVectorMember(List<OlapMeasureMember> measures, OlapLevel level, String name,
									IOlapBuilderBaseFactsDef measureGroup, OlapAggregationType aggrType) {
		// S_MeasureIndex.NONE because the vector has no single measure index; a null factory is
		// passed for the no-empty companion.
		super(level, S_MeasureIndex.NONE, name, measureGroup, OlapBuilderInputType.JAVA_OBJECT, aggrType, isEmptyIsZero(measures), null);
		// The check can only run after the super call. Groups are compared by reference, so for a
		// list [A, B] where B's group object is not A's, construction throws with both group
		// names.
		sanityCheck(measureGroup, measures);
		this.measures = measures;

		// Any element that has a table-aggregator factory makes construction fail.
		if (measures.stream().anyMatch(OlapMeasureMember::hasTableAggregation)) {
			throw new CdShouldNotBeHereProgrammingException();
		}
	}

	@Override protected long shallowSizeOf() {
		return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
	}

	private static OlapMeasureMember first(List<OlapMeasureMember> measures) {
		OlapMeasureMember first = CdCollections.first(measures);
		if (first == null) {
			throw new RuntimeException("internal error: no measures");
		}
		return first;
	}

	/**
	 * True as soon as one element has empty-is-zero set. An empty list would give false, but
	 * first() has already rejected it.
	 */
	private static boolean isEmptyIsZero(List<OlapMeasureMember> measures) {
		for (OlapMeasureMember measure : measures) {
			if (measure.isEmptyIsZero()) {
				return true;
			}
		}
		return false;
	}

	private static void sanityCheck(IOlapBuilderBaseFactsDef measureGroup, List<OlapMeasureMember> measures) {
		for (OlapMeasureMember measure : measures) {
			if (measure.getMeasureGroup() != measureGroup) {
				throw new RuntimeException("internal error: measure group mismatch ["
						+ measureGroup.getMeasureGroupName() + "] [" + measure.getMeasureGroupName() + "] [" + measure + "]");
			}
		}
	}

	//=============================================================================================
	// MEASURE (AS-A)
	//=============================================================================================

	@Override public boolean isRegular() {
		return false;
	}

	//=============================================================================================
	// TUPLE (AS-A)
	//=============================================================================================

	@Override public OlapTuple[] unroll(GFContext context) {
		// Each element measure is itself a tuple, so the array holds the elements in list order;
		// the context is not used.
		OlapTuple[] unrolled = new OlapTuple[measures.size()];
		for (int ii = 0; ii < measures.size(); ii++) {
			OlapMeasureMember measure = measures.get(ii);
			unrolled[ii] = measure;
		}
		return unrolled;
	}

	//=============================================================================================
	// MEASURE VECTOR
	//=============================================================================================

	public List<OlapMeasureMember> getMeasures() {
		return measures;
	}

	public OlapMeasureMember getMeasure(int idx) {
		return measures.get(idx);
	}

	//=============================================================================================
	// Measure Kind
	//=============================================================================================

	@Override public OlapMeasureMember asNoEmptyMeasure() {
		// A vector has no single no-empty companion, so this always throws.
		throw new RuntimeException("internal error: inconsistent measures-vector processing (as-no-empty)");
	}

	@Override public boolean isMeasureVector() {
		return true;
	}
	@Override public int getMeasureVectorSize() {
		return measures.size();
	}

	//=============================================================================================
	// List
	//=============================================================================================

	@Override public int size() {
		return measures.size();
	}
	@Override public OlapMeasureMember get(int i) {
		return measures.get(i);
	}

	//=============================================================================================
	// Cluster stuff
	//=============================================================================================

	@Override protected S_MeasureRef resolveClusterMeasureRef() {
		// Blocks resolving a single reference on the vector itself; getClusterRefs instead
		// resolves each element through its own method.
		throw new RuntimeException("internal error: inconsistent usage of resolveClusterMeasureRef ["
				+ ONames.uname4Log(this) + "]");
	}

	/**
	 * Needed because the inherited getClusterRefs calls the parent's private resolver, which would
	 * reach the throwing override above.
	 */
	@Override public S_MeasureRef[] getClusterRefs() {
		if (super.measureRefs == null) {
			super.measureRefs = resolveClusterMeasureRefs();
		}
		return super.measureRefs;
	}
	private S_MeasureRef[] resolveClusterMeasureRefs() {
		// One slot per element: for three elements the array has three references, with slot ii
		// taken from element ii.
		S_MeasureRef[] measureRefs = new S_MeasureRef[measures.size()];
		for (int ii = 0; ii < measures.size(); ii++) {
			OlapMeasureMember measure = measures.get(ii);
			measureRefs[ii] = measure.resolveClusterMeasureRef();
		}
		return measureRefs;
	}
}
