package rallemex.iccube.olap.eval.facts.aggregation.rollup;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import org.jetbrains.annotations.Nullable;

public abstract class OlapOpenCloseRollupProcessor extends OlapScalarEntityRollupProcessor {
   protected OlapOpenCloseRollupProcessor() {
   }

   @Override
   protected OlapScalarEntity evalTupleForRollupMember(GFContext context, GFFactsEvalTuple evalTuple, int rollupMemberIdx, OlapMember rollupMember) {
      // The context's member filter is handed to the subclass, so the chosen member respects it.
      OlapMember openMember = getOpenCloseLeaf(context, context.getMemberFilter(), rollupMember);
      GFFactsEvalTuple xtuple = evalTuple.replaceMemberForRollup(rollupMemberIdx, openMember);
      return doEvalTuple(context, xtuple);
   }

   /**
    * Returns the member to evaluate in place of member; annotated nullable, so a subclass may
    * return null.
    */
   @Nullable
   protected abstract OlapMember getOpenCloseLeaf(GFContext context, OlapMemberFilter tupleFilter, OlapMember member);
}
