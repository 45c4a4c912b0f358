/*
 * Carries the state used while evaluating one tuple: the tuple, one origin per tuple position, the
 * optional calculated member, and whether a calc member evaluation is active. A mini tuple frame
 * creates it through asTupleEvaluationFrame, and toString prints each member next to its origin.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context.impl;

import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapMemberOrigin;
import rallemex.iccube.olap.eval.lambda.IOlapLambdaProcessingEnabled;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GFTupleEvaluationFrame implements IOlapLambdaProcessingEnabled<GFTupleEvaluationFrame> {
   private final boolean                inCalcMemberEvaluation;
   private final List<OlapMemberOrigin> origins;
   private final OlapTuple              tuple;
   private final @Nullable OlapCalculatedMember calcMember;

   public GFTupleEvaluationFrame(boolean inCalcMemberEvaluation, List<OlapMemberOrigin> origins, OlapTuple tuple, @Nullable OlapCalculatedMember calcMember) {
      this.inCalcMemberEvaluation = inCalcMemberEvaluation;
      this.origins = origins;
      this.tuple = tuple;
      this.calcMember = calcMember;
   }

   /**
    * Every field is final and the class never changes them, so parallel lambda branches share this
    * one instance instead of a copy.
    */
   @Override
   public GFTupleEvaluationFrame forkForParallelLambdaProcessing() {
      return this;
   }

   public boolean isInCalcMemberEvaluation() {
      return inCalcMemberEvaluation;
   }

   public List<OlapMemberOrigin> origins() {
      return origins;
   }

   public OlapTuple tuple() {
      return tuple;
   }

   public @Nullable OlapCalculatedMember calcMember() {
      return calcMember;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();

      for (int tt = 0; tt < tuple.getMemberCount(); tt++) {
         if (tt > 0) {
            sb.append(", ");
         }

         // Origins are indexed by tuple position, so the list must have at least as many entries
         // as the tuple has members.
         OlapMemberOrigin origin = origins.get(tt);
         OlapMember member = tuple.getMember(tt);
         sb.append(origin).append("(").append(member.getNameX()).append(")");
      }

      if (calcMember != null) {
         sb.append(", " + "[+CM] ").append(calcMember.getNameX());
      }

      return sb.toString();
   }
}
