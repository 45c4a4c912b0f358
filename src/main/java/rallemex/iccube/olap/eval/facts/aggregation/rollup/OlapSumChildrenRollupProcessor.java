/*
 * Sums a measure over all leaf descendants of a rollup member that the context's member filter
 * accepts. A set evaluator is seeded once with a cluster set aggregator built from the measure,
 * the tuple and a bitset derived for the rollup member. The evaluator is then asked for each
 * leaf's value. The sum is turned into its non-aggregating form. The evaluator's onFinally always
 * runs on the way out, even when evaluation throws.
 */
package rallemex.iccube.olap.eval.facts.aggregation.rollup;

import rallemex.iccube.cluster.master.facts.M_ClusterSetTupleAggregator;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.lambda.GFFastSetEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.facts.IOlapFactMeasureGroupManagerForEval;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

public class OlapSumChildrenRollupProcessor extends OlapScalarEntityRollupProcessor {

   @Override
   protected OlapScalarEntity evalTupleForRollupMember(GFContext context, GFFactsEvalTuple evalTuple, int rollupMemberIdx, OlapMember rollupMember) {
      OlapMeasureMember measure = evalTuple.getMeasure();
      IOlapFactMeasureGroupManagerForEval factsManager = measure.getFactManager();
      // The measure itself serves as the lambda tuple for both the bitset and the seed aggregator.
      OlapTuple lambdaTuple = measure;

      // The bitset depends on the rollup member, so the seed covers that member's part of the
      // facts.
      OlapBitSet evalTupleD = context.createSetEvaluatorTupleD(lambdaTuple, rollupMember);
      M_ClusterSetTupleAggregator seed = factsManager.createClusterSetTupleAggregator(context, lambdaTuple, evalTuple, evalTupleD);
      // One evaluator serves every leaf below, instead of a separate tuple aggregation per leaf.
      GFFastSetEvaluator evaluator = new GFFastSetEvaluator(context, factsManager, seed);

      try {
         OlapScalarEntity value = OlapEmptyEntity.INSTANCE;
         // Iterates descendants through getChildrenR, with the context filter and the same
         // trailing arguments as the open no-empty processor.
         OlapIterator<OlapMember> children = rollupMember.getChildrenR(context.getMemberFilter(), null, true);
         children.reset();

            for (OlapMember child; (child = children.next()) != null; ) {
               // Only leaves contribute; intermediate descendants in the iteration are skipped.
               if (child.isLeaf()) {
                  OlapScalarEntity childValue = evaluator.getValue(child);
                  // Starts from the empty entity, so with no accepted leaves the empty entity is
                  // what gets converted below.
                  value = value.aggregate(null, evalTuple.getMeasure(), childValue, OlapAggregationType.SUM);
               }
            }

         OlapScalarEntity cValue = value.asNonAggregating(true);
         return cValue;

      } finally {
         // Runs even if getValue or aggregation throws, so the evaluator is always finished.
         evaluator.onFinally();
      }
   }
}
