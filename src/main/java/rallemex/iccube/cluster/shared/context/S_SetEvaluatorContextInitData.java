/*
 * Bundles what S_SetEvaluatorContextRef.createObjectInitData reads from a local cluster set tuple
 * aggregator when it is called, each field coming from one getter of the aggregator. Two refs
 * place the evaluation: the statement context and the request context of that statement. Every
 * field is final and set only by the constructor, so the node sees the aggregator's state as it
 * was at that call.
 */
package rallemex.iccube.cluster.shared.context;

import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.iccube.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * What the node needs to create the context of a set evaluation: the request it runs in, the
 * measure, the seed tuple with its filters, and the hierarchies (tupleD) given by the iterated
 * tuples.
 */
public class S_SetEvaluatorContextInitData {
	private final S_SetEvaluatorContextRef ref;
	private final S_MdxStatementRequestContextRef mdxStatementContextRef;
	private final S_MdxRequestContextRef mdxRequestContextRef;
	private final S_MeasureGroupRef measureGroupRef;
	private final OlapMeasureMember measure;
	/**
	 * The seed tuple, from the aggregator's getTuple; tupleD below is a separate bit set of
	 * hierarchies, not part of this definition.
	 */
	private final S_FactTupleDef tupleDef;
	private final OlapBitSet tupleD;
	/**
	 * Like visualTotals and subCubes, stored as the aggregator returns it, null included, with no
	 * default put in its place.
	 */
	@Nullable
	private final S_TupleDimensionalityDef overwrittenHierarchies;
	@Nullable
	private final S_VisualTotalsDef visualTotals;
	/**
	 * The list reference is stored as given; this class makes no copy of it.
	 */
	@Nullable
	private final List<S_RequestSubCubeRef> subCubes;

	/**
	 * Each argument is stored as is, with no null check; only the last three are marked as allowed
	 * to be null.
	 */
	public S_SetEvaluatorContextInitData(S_SetEvaluatorContextRef ref,
			S_MdxStatementRequestContextRef mdxStatementContextRef,
			S_MdxRequestContextRef mdxRequestContextRef,
			S_MeasureGroupRef measureGroupRef,
			OlapMeasureMember measure,
			S_FactTupleDef tupleDef,
			OlapBitSet tupleD,
			@Nullable S_TupleDimensionalityDef overwrittenHierarchies,
			@Nullable S_VisualTotalsDef visualTotals,
			@Nullable List<S_RequestSubCubeRef> subCubes) {
		this.ref = ref;
		this.mdxStatementContextRef = mdxStatementContextRef;
		this.mdxRequestContextRef = mdxRequestContextRef;
		this.measureGroupRef = measureGroupRef;
		this.measure = measure;
		this.tupleDef = tupleDef;
		this.tupleD = tupleD;
		this.overwrittenHierarchies = overwrittenHierarchies;
		this.visualTotals = visualTotals;
		this.subCubes = subCubes;
	}

	public S_SetEvaluatorContextRef getRef() {
		return ref;
	}

	public S_MdxStatementRequestContextRef getMdxStatementContextRef() {
		return mdxStatementContextRef;
	}

	public S_MdxRequestContextRef getMdxRequestContextRef() {
		return mdxRequestContextRef;
	}

	public S_MeasureGroupRef getMeasureGroupRef() {
		return measureGroupRef;
	}

	public OlapMeasureMember getMeasure() {
		return measure;
	}

	public S_FactTupleDef getTupleDef() {
		return tupleDef;
	}

	public OlapBitSet getTupleD() {
		return tupleD;
	}

	@Nullable
	public S_TupleDimensionalityDef getOverwrittenHierarchies() {
		return overwrittenHierarchies;
	}

	@Nullable
	public S_VisualTotalsDef getVisualTotals() {
		return visualTotals;
	}

	@Nullable
	public List<S_RequestSubCubeRef> getSubCubes() {
		return subCubes;
	}
}
