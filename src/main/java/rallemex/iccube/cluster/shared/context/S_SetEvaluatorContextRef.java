/*
 * Keeps the aggregator it was made for, so createObjectInitData reads the aggregator's refs,
 * measure, tuple and filters when it is called, not when the ref is made.
 */
package rallemex.iccube.cluster.shared.context;

import rallemex.iccube.cluster.master.local.facts.M_LocalClusterSetTupleAggregator;
import rallemex.iccube.cluster.shared.common.S_ContextRef;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ref of the node-side context of a set evaluation; the measure name is the debug label.
 */
public class S_SetEvaluatorContextRef extends S_ContextRef {
	/**
	 * A counter for this class only; equality also compares the class, so equal numbers from the
	 * other ref classes' counters do not clash with these.
	 */
	private static final AtomicLong NEXT_UID = new AtomicLong(0);
	private final M_LocalClusterSetTupleAggregator aggregator;

	public S_SetEvaluatorContextRef(M_LocalClusterSetTupleAggregator aggregator) {
		super(aggregator.__debug(), NEXT_UID.getAndIncrement());
		this.aggregator = aggregator;
	}

	public S_SetEvaluatorContextInitData createObjectInitData() {
		return new S_SetEvaluatorContextInitData(this,
				aggregator.getMdxStatementContextRef(),
				aggregator.getMdxRequestContextRef(),
				aggregator.getMeasureGroupRef(),
				aggregator.getMeasure(),
				aggregator.getTuple(),
				aggregator.getTupleD(),
				aggregator.getOverwrittenHierarchies(),
				aggregator.getVisualTotals(),
				aggregator.getSubCubes());
	}
}
