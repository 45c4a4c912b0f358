/*
 * Rolls a member up from its children, as allowed by the context filter, applying each child's
 * unary operator. Leaves are aggregated from facts; non-leaves recurse per child. A running sum of
 * all earlier siblings is kept. '*' adds child times that sum, '/' adds child divided by that sum,
 * '-' subtracts the child, and '~' ignores the child. Any other operator, including a missing one,
 * adds the child. Example: A=10 '+', B=4 '-', C=0.5 '*' gives 10, then 6, then 6 + 0.5×14 = 13.
 */
package rallemex.iccube.olap.eval.facts.aggregation.rollup;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

public class OlapUnaryOperatorProcessor extends OlapScalarEntityRollupProcessor {

   public static final String PROPERTY_NAME = "@UO";

   @Override
   protected OlapScalarEntity evalTupleForRollupMember(GFContext context, GFFactsEvalTuple evalTuple, int rollupMemberIdx, OlapMember rollupMember) {
      // Leaves end the recursion and are evaluated directly from facts at the rollup position.
      if (rollupMember.isLeaf()) {
         GFFactsEvalTuple xtuple = evalTuple.replaceMemberForRollup(rollupMemberIdx, rollupMember);
         return doEvalTuple(context, xtuple);
      }

      OlapIterator<OlapMember> children = rollupMember.getChildren(context.getMemberFilter());
      children.reset();

      OlapScalarEntity value = OlapEmptyEntity.INSTANCE;
      // Running sum of the siblings before the current child, whatever their operators.
      OlapScalarEntity prevSiblingsSum = OlapEmptyEntity.INSTANCE;
         for (OlapMember child; (child = children.next()) != null; ) {
            String unaryOperator = getOperator(child);

            GFFactsEvalTuple xtuple = evalTuple.replaceMemberForRollup(rollupMemberIdx, child);
            // The child's own value is itself rolled up with its children's operators.
            OlapScalarEntity childValue = evalTupleForRollupMember(context, xtuple, rollupMemberIdx, child);

            // Only the first character decides; getOperator never returns an empty string, so
            // charAt(0) is safe.
            switch (unaryOperator.charAt(0)) {
               case '*':
                  OlapScalarEntity value1 = OlapScalarOperators.multiply(childValue, prevSiblingsSum);
                  value = OlapScalarOperators.sum(value, value1);
                  break;

               case '/':
                  value1 = OlapScalarOperators.divide(childValue, prevSiblingsSum);
                  value = OlapScalarOperators.sum(value, value1);
                  break;

               case '-':
                  value = OlapScalarOperators.minus(value, childValue);
                  break;

               case '~':
                  // The child adds nothing to value but still enters the running sum below.
                  break;

               default:
                  value = OlapScalarOperators.sum(value, childValue);
                  break;
            }
            // Updated after the switch, so a '*' or '/' child uses only earlier siblings, never
            // itself.
            prevSiblingsSum = OlapScalarOperators.sum(prevSiblingsSum, childValue);
         }

      OlapScalarEntity cValue = value.asNonAggregating(true);
      return cValue;
   }

   /**
    * A null or empty operator property becomes a single space, which falls to the default case and
    * adds the child.
    */
   private String getOperator(OlapMember child) {
      OlapScalarEntity propValue = child.getUnaryOperator();
      if (propValue == null) {
         return " ";
      }

      String asString = propValue.asString();
      if (asString.isEmpty()) {
         return " ";
      }

      return asString;
   }
}
