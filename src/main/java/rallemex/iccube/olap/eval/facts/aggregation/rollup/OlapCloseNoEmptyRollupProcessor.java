/*
 * Uses the same first non-empty leaf search as the open no-empty processor but walks descendants
 * through inverseChildrenR. The leaf found is the first non-empty one in that inverse order.
 */
package rallemex.iccube.olap.eval.facts.aggregation.rollup;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

public class OlapCloseNoEmptyRollupProcessor extends OlapOpenNoEmptyRollupProcessor {
   @Override
   protected OlapIterator<OlapMember> createLeafIterator(GFContext context, OlapMember rollupMember) {
      // Same arguments as the parent's childrenR call; only the factory method differs.
      return OlapIteratorFactory.inverseChildrenR(rollupMember, null, true);
   }
}
