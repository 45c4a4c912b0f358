/*
 * Evaluates the tuple straight through the cluster aggregator, with no rollup hierarchy lookup and
 * no rollup member substitution. isDefault reports true. The per-member hook throws because this
 * evalTuple never calls it.
 */
package rallemex.iccube.olap.eval.facts.aggregation.rollup;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;

public class OlapDefaultRollupProcessor extends OlapScalarEntityRollupProcessor {

   @Override
   public boolean isDefault() {
      return true;
   }

   @Override
   public OlapScalarEntity evalTuple(GFContext context, GFFactsEvalTuple evalTuple) {
      // Bypasses the base evalTuple, so a measure without a rollup hierarchy does not raise the
      // missing-hierarchy error here.
      OlapScalarEntity res = doEvalTuple(context, evalTuple);
      return res;
   }

   @Override
   protected OlapScalarEntity evalTupleForRollupMember(GFContext context, GFFactsEvalTuple evalTuple, int rollupMemberIdx, OlapMember rollupMember) {
      // Reaching this means something called the hook directly, since evalTuple above never does.
      throw new CdShouldNotBeHereProgrammingException();
   }
}
