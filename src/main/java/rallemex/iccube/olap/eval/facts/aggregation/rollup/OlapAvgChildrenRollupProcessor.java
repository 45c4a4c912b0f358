/*
 * Evaluates a rollup member by recursing down its children, as allowed by the context's member
 * filter. Each leaf is evaluated against the facts. At every non-leaf level the children's values
 * are combined with the AVG_LEAVES aggregation type. Each level's combined value is turned into
 * its non-aggregating form before it is returned to the level above.
 */
package rallemex.iccube.olap.eval.facts.aggregation.rollup;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;

public class OlapAvgChildrenRollupProcessor extends OlapScalarEntityRollupProcessor {

   @Override
   protected OlapScalarEntity evalTupleForRollupMember(GFContext context, GFFactsEvalTuple evalTuple, int rollupMemberIdx, OlapMember rollupMember) {
      // Leaf members end the recursion: the leaf is put into the tuple at the rollup position and
      // aggregated from facts.
      if (rollupMember.isLeaf()) {
         GFFactsEvalTuple xtuple = evalTuple.replaceMemberForRollup(rollupMemberIdx, rollupMember);
         return doEvalTuple(context, xtuple);
      }

      OlapIterator<OlapMember> children = rollupMember.getChildren(context.getMemberFilter());
      // The iterator is reset before the first next call; the loop stops when next returns null.
      children.reset();

      // Starts from the empty entity, so the first child's value is aggregated onto empty. With no
      // accepted children, the empty entity is what gets converted below.
      OlapScalarEntity value = OlapEmptyEntity.INSTANCE;
         for (OlapMember child; (child = children.next()) != null; ) {
            GFFactsEvalTuple xtuple = evalTuple.replaceMemberForRollup(rollupMemberIdx, child);
            // Recursion on the child, so a deep hierarchy is walked down to leaves before
            // averaging at each level.
            OlapScalarEntity childValue = evalTupleForRollupMember(context, xtuple, rollupMemberIdx, child);
            value = value.aggregate(null, evalTuple.getMeasure(), childValue, OlapAggregationType.AVG_LEAVES);
         }

      OlapScalarEntity cValue = value.asNonAggregating(true);
      return cValue;
   }

}
