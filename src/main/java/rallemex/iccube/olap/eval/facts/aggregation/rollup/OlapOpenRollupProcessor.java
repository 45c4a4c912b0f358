/*
 * Resolves a rollup member to its first descendant under the tuple's member filter. Evaluates the
 * tuple at that member.
 */
package rallemex.iccube.olap.eval.facts.aggregation.rollup;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

public class OlapOpenRollupProcessor extends OlapOpenCloseRollupProcessor {
   @Override
   protected OlapMember getOpenCloseLeaf(GFContext context, OlapMemberFilter tupleFilter, OlapMember member) {
      // The second argument passed to getFirstDescendant is null here.
      OlapMember openMember = member.getFirstDescendant(tupleFilter, null);
      return openMember;
   }
}
