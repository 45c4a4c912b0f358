/*
 * Finds the first leaf under a rollup member whose value is not MDX null and returns that value,
 * or the empty entity when there is none. createLeafIterator walks the descendants in childrenR
 * order, and subclasses may override it to change the order. Descendants are filtered to leaves
 * and then to members the context filter accepts. Each remaining leaf is evaluated through the
 * inherited open/close path. Because getOpenCloseLeaf returns the member unchanged, that path
 * evaluates exactly the leaf passed in.
 */
package rallemex.iccube.olap.eval.facts.aggregation.rollup;

import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.OlapAbstractIteratorFilter;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

public class OlapOpenNoEmptyRollupProcessor extends OlapOpenCloseRollupProcessor {
   @Override
   protected OlapScalarEntity evalTupleForRollupMember(GFContext context, GFFactsEvalTuple evalTuple, int rollupMemberIdx, OlapMember rollupMember) {
      OlapIterator<OlapMember> children = createLeafIterator(context, rollupMember);
      // Non-leaf descendants are dropped here, so only leaves are ever evaluated.
      OlapIterator<OlapMember> leaves = OlapIteratorFactory.filter(children, new IsLeafMemberIteratorFilter());
      // Reset before the first next call; the loop ends when next returns null.
      leaves.reset();

      OlapMemberFilter filter = context.getMemberFilter();
         for (OlapMember leaf; (leaf = leaves.next()) != null; ) {
            // A null filter accepts every leaf.
            if (filter == null || filter.isAccepting(leaf)) {
               // The parent's hook replaces the rollup member with this leaf and aggregates. For
               // example, if leaf A is MDX null and leaf B holds 5, the loop returns 5 at B and
               // never looks at later leaves.
               OlapScalarEntity value = super.evalTupleForRollupMember(context, evalTuple, rollupMemberIdx, leaf);
               if (!value.isMdxNull()) {
                  return value;
               }
            }
         }

      // Reached when there are no leaves, every leaf is rejected by the filter, or every accepted
      // leaf is MDX null.
      return OlapEmptyEntity.INSTANCE;
   }

   protected OlapIterator<OlapMember> createLeafIterator(GFContext context, OlapMember rollupMember) {
      return OlapIteratorFactory.childrenR(rollupMember, null, true);
   }

   @Override
   protected OlapMember getOpenCloseLeaf(GFContext context, OlapMemberFilter tupleFilter, OlapMember member) {
      // Identity choice, so the parent evaluates exactly the leaf passed in from the loop above.
      return member;
   }

   /**
    * Keeps a member only when it is a leaf. The filter holds no state, so newInstance returns the
    * same object.
    */
   private static class IsLeafMemberIteratorFilter implements OlapAbstractIteratorFilter<OlapMember> {
      @Override
      public boolean accept(OlapMember o) {
         return o.isLeaf();
      }

      @Override
      public IOlapIteratorFilter<OlapMember> newInstance() {
         return this;
      }
   }
}
