/*
 * Set evaluator that delegates each tuple's value to a cluster set-tuple aggregator. For each
 * tuple it loads the tuple into the aggregator, marks the aggregator's measure on the context,
 * aggregates, then clears the tuple; onFinally hands cleanup to the aggregator.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors.lambda;

import rallemex.iccube.cluster.master.facts.M_ClusterSetTupleAggregator;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.facts.IOlapFactMeasureGroupManagerForEval;

public class GFFastSetEvaluator
		extends GFSetEvaluator {
	private final IOlapFactMeasureGroupManagerForEval factsManager;
	private final M_ClusterSetTupleAggregator seed;
	private final OlapMeasureMember measure;

	public GFFastSetEvaluator(
			GFContext context,
			IOlapFactMeasureGroupManagerForEval factsManager,
			M_ClusterSetTupleAggregator seed) {
		super(context);
		this.factsManager = factsManager;
		this.seed = seed;
		// The measure is read once from the aggregator and reused for every getValue call.
		this.measure = seed.getMeasure();
	} // GFFastSetEvaluator

	@Override
	public void onFinally() {
		seed.onFinally();
	} // onFinally

	@Override
	public OlapScalarEntity getValue(OlapTuple iTuple) {
		// The aggregator holds the current tuple only for the length of this call; it is set to
		// null again after aggregating.
		seed.iTuple(iTuple);
		// Just set the cell ordinal via the member
		context.setCellPropertyValueForCalcMember(measure);
		// The cell property
		if (context.isSetupAggregationTypeOn()) {
			// Aggregation-type setup for the measure is done only when the context has it switched
			// on.
			context.setupAggregationType(measure);
		}
		OlapScalarEntity res = seed.aggregateTuple(context);
		seed.iTuple(null);
		return res;
	} // getValue
} // GFFastSetEvaluator
