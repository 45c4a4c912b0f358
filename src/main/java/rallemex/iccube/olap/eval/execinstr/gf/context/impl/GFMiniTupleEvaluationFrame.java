/*
 * Holds a mini tuple with one origin per member, plus an optional calculated member, and presents
 * them as one logical tuple: when the calc member is not among the mini tuple's members, it
 * becomes an extra last position. getMemberCount_, getMember_ and getMemberOrigin_ expose that
 * combined view, and asTupleEvaluationFrame turns it into a real tuple. The hierarchy lookups fall
 * back to the calc member when the mini tuple has nothing for that hierarchy.
 * createCalcTupleCacheKey builds the cache key for a calc member value by layering members in
 * order of precedence: the combined view first, then an optional intermediate tuple, then the
 * evaluation tuple, each adding members only for hierarchies not yet covered.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context.impl;

import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.iccube.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleFactory;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapMemberOrigin;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.calccache.GFCalcTupleCacheKey;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTuple;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluatorInitialContext;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GFMiniTupleEvaluationFrame {
   private final Object                    debug__;

   private final boolean                   noEmptyEvaluation;
   private final List<OlapMemberOrigin>    miniTupleOrigins;
   private final OlapTuple                 miniTuple;
   private final @Nullable OlapMemberOrigin calcMemberOrigin;
   private final @Nullable OlapCalculatedMember calcMember;

   /**
    * Computed once in the constructor; it decides whether the calc member is appended as an extra
    * position or is already part of the mini tuple.
    */
   private final boolean                   calcMemberInMiniTuple;

   public boolean computed;

   public GFMiniTupleEvaluationFrame(Object debug__, 
                                     boolean noEmptyEvaluation,
                                     List<OlapMemberOrigin> miniTupleOrigins, 
                                     OlapTuple miniTuple, 
                                     @Nullable OlapMemberOrigin calcMemberOrigin,
                                     @Nullable OlapCalculatedMember calcMember) {
      this.debug__ = debug__;
      this.noEmptyEvaluation = noEmptyEvaluation;
      this.miniTupleOrigins = miniTupleOrigins;
      this.miniTuple = miniTuple;
      this.calcMemberOrigin = calcMemberOrigin;
      this.calcMember = calcMember;

      boolean calcMemberInTuple = false;
      if (calcMember != null) {
         // Linear scan with OlapMember.equal; the loop stops at the first match.
         for (int ii = 0; ii < miniTuple.getMemberCount(); ii++) {
            if (OlapMember.equal(miniTuple.getMember(ii), calcMember)) {
               calcMemberInTuple = true;
               break;
            }
         }
      }

      this.calcMemberInMiniTuple = calcMemberInTuple;
   }

   public GFCalcTupleCacheKey createCalcTupleCacheKey(GFContext context, GFMiniTupleEvaluatorInitialContext evalTupleI, @Nullable OlapTuple iTuple) {
      // A key needs a calc member, so frames without one fail here rather than build a key with a
      // null member.
      if (calcMember == null) {
         throw new RuntimeException("internal error: unexpected missing calc. member : " + this);
      }

      OlapBitSet miniTupleD;
      // When the calc member is already in the mini tuple, the tuple's own dimensionality covers
      // every hierarchy; that bitset is only read afterwards, because the set call in the loop is
      // skipped in this case.
      if (calcMemberInMiniTuple) {
         miniTupleD = miniTuple.getTupleDimensionality().asBitSet();
      } else {
         miniTupleD = new OlapBitSet();
      }

      List<OlapMember> membersKEY = new ArrayList<>();

      // The loop runs over the combined view, so an appended calc member contributes both its
      // member and its hierarchy bit.
      int miniTupleS = getMemberCount_();
      for (int ii = 0; ii < miniTupleS; ii++) {
         OlapMember member = getMember_(ii);
         OlapHierarchy hierarchy = member.getHierarchy();

         membersKEY.add(member);
         if (!calcMemberInMiniTuple) {
            miniTupleD.set(hierarchy.getTupleDimensionalityIndex());
         }
      }

      // members of the intermediate tuple not already set by the mini tuple
      if (iTuple != null) {
         int iTupleS = iTuple.getMemberCount();
         for (int ii = 0; ii < iTupleS; ii++) {
            OlapMember member = iTuple.getMember(ii);
            OlapHierarchy hierarchy = member.getHierarchy();

            // Intermediate tuple members lose to the mini tuple on a shared hierarchy, and they
            // are not added to the bitset, so the evaluation tuple loop checks them separately
            // through iTupleD.
            if (!miniTupleD.get(hierarchy.getTupleDimensionalityIndex())) {
               membersKEY.add(member);
            }
         }
      }

      OlapTupleDimensionality iTupleD = (iTuple != null) ? iTuple.getTupleDimensionality() : null;

      GFEvalTuple evalTuple = evalTupleI.getEvalTuple();
      int evalTupleS = evalTuple.getMemberCount();
      for (int ii = 0; ii < evalTupleS; ii++) {
         OlapMember member = evalTuple.getMember(ii);
         OlapHierarchy hierarchy = member.getHierarchy();

         // Evaluation tuple members come last and only for hierarchies covered by neither earlier
         // source; e.g. mini tuple [Year 2020] without the calc member, iTuple [Country FR, Year
         // 2019], eval tuple [Product X, Country DE] gives key members 2020, calc member, FR, X.
         if (!miniTupleD.get(hierarchy.getTupleDimensionalityIndex())) {
            if (iTupleD == null || !iTupleD.isIn(hierarchy)) {
               membersKEY.add(member);
            }
         }
      }

      GFEvalTupleVisibility visibility = evalTuple.getVisibility();
      OlapTupleDimensionality overwrittenHierarchies = evalTuple.getOverwrittenHierarchies();
      List<S_RequestSubCubeRef> subCubes = evalTuple.getSubCubes();
      S_VisualTotalsDef visualTotals = evalTuple.getVisualTotals();

      // The evaluation tuple's visibility, overwritten hierarchies, sub-cubes and visual totals
      // are also part of the key, so the same members under different settings give different
      // keys.
      GFCalcTupleCacheKey key = new GFCalcTupleCacheKey(visibility, calcMember, membersKEY, overwrittenHierarchies, subCubes, visualTotals);
      return key;
   }

   public boolean noEmptyEvaluation() {
      return noEmptyEvaluation;
   }

   public OlapTuple miniTuple() {
      return miniTuple;
   }

   public @Nullable OlapCalculatedMember calcMember() {
      return calcMember;
   }

   public boolean isCalcMember() {
      return calcMember != null;
   }

   public GFTupleEvaluationFrame asTupleEvaluationFrame(GFContext context) {
      boolean inCalcMemberEvaluation = context.isInCalcMemberEvaluation(calcMember);

      // Builds a new tuple with the calc member as its last member and its origin as the last
      // origin, keeping origins aligned with members by position.
      if (!calcMemberInMiniTuple && calcMember != null) {
         List<OlapMemberOrigin> origins = new ArrayList<>();
         List<OlapMember> members = new ArrayList<>();

         for (int ii = 0; ii < miniTuple.getMemberCount(); ii++) {
            origins.add(miniTupleOrigins.get(ii));
            members.add(miniTuple.getMember(ii));
         }

         origins.add(calcMemberOrigin);
         members.add(calcMember);

         OlapTuple tuple = OlapTupleFactory.instance(context, context.getTupleDimensionalityCache(), null, members);
         return new GFTupleEvaluationFrame(inCalcMemberEvaluation, origins, tuple, calcMember);
      }

      // Otherwise the stored tuple and origins are reused as they are, with no copy.
      return new GFTupleEvaluationFrame(inCalcMemberEvaluation, miniTupleOrigins, miniTuple, calcMember);
   }

   public int getMemberCount_() {
      if (!calcMemberInMiniTuple && calcMember != null) {
         return miniTuple.getMemberCount() + 1;
      }

      return miniTuple.getMemberCount();
   }

   public OlapMemberOrigin getMemberOrigin_(int pos) {
      // Valid positions run from 0 to the mini tuple member count; the count itself maps to the
      // calc member origin and anything larger throws.
      if (pos < miniTuple.getMemberCount()) {
         return miniTupleOrigins.get(pos);
      }

      if (pos != miniTuple.getMemberCount()) {
         throw new RuntimeException("internal error: inconsistent pos [" + pos + "] [" + miniTuple.getMemberCount() + "]");
      }
      if (calcMemberOrigin == null) {
         throw new RuntimeException("internal error: unexpected missing calc. member origin");
      }

      return calcMemberOrigin;
   }

   /**
    * Same position rules as getMemberOrigin_, so the two stay aligned for the key-building and
    * view loops.
    */
   public OlapMember getMember_(int pos) {
      if (pos < miniTuple.getMemberCount()) {
         return miniTuple.getMember(pos);
      }

      if (pos != miniTuple.getMemberCount()) {
         throw new RuntimeException("internal error: inconsistent pos [" + pos + "] [" + miniTuple.getMemberCount() + "]");
      }
      if (calcMember == null) {
         throw new RuntimeException("internal error: unexpected missing calc. member");
      }

      return calcMember;
   }

   public @Nullable OlapNonScalarEntity getMembers(OlapHierarchy hierarchy) {
      // Mini tuple members win; the calc member is asked only when the mini tuple has nothing for
      // this hierarchy.
      OlapNonScalarEntity members = miniTuple.getMembers(hierarchy);
      if (members == null && calcMember != null) {
         members = calcMember.getMembers(hierarchy);
      }

      return members;
   }

   public List<OlapMember> getMembersList(OlapHierarchy hierarchy) {
      List<OlapMember> members = miniTuple.getMembersList(hierarchy);
      // The list form signals "nothing" with an empty list rather than null, so emptiness triggers
      // the fallback.
      if (members.isEmpty() && calcMember != null) {
         members = calcMember.getMembersList(hierarchy);
      }

      return members;
   }

   public @Nullable OlapMember getMember(OlapHierarchy hierarchy) {
      OlapMember member = miniTuple.getMember(hierarchy);
      if (member == null && calcMember != null) {
         member = calcMember.getMember(hierarchy);
      }

      return member;
   }

   public @Nullable OlapMember getMember(OlapHierarchy hierarchy, int plyDepth) {
      OlapMember member = miniTuple.getMember(hierarchy, plyDepth);
      if (member == null && calcMember != null) {
         member = calcMember.getMember(hierarchy, plyDepth);
      }

      return member;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();

      sb.append("[" + debug__ + "] ");
      for (int tt = 0; tt < miniTuple.getMemberCount(); tt++) {
         if (tt > 0) {
            sb.append(", ");
         }

         OlapMember member = miniTuple.getMember(tt);
         sb.append(member.getNameX());
      }

      // The calc member is printed whenever there is one, even when it already appears among the
      // mini tuple members.
      if (calcMember != null) {
         sb.append(", " + "[+CM] ").append(calcMember.getNameX());
      }

      return sb.toString();
   }

}
