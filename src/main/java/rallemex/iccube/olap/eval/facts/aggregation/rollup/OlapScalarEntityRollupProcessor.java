/*
 * Base for measure rollups. evalTuple locates the member of the measure's rollup hierarchy,
 * throwing OlapEvaluationException if the measure has no rollup hierarchy. If the tuple already
 * holds a member of that hierarchy, that member and its position go to the subclass hook
 * evalTupleForRollupMember. Otherwise a member is derived from the slice/subselect members of the
 * hierarchy, falling back to the hierarchy's default member. That member is added to the tuple and
 * passed to the hook. If neither source yields a member, the result is the empty entity.
 * Subclasses usually end in doEvalTuple, which aggregates a tuple through the cluster tuple
 * aggregator.
 */
package rallemex.iccube.olap.eval.facts.aggregation.rollup;

import rallemex.iccube.cluster.master.facts.M_ClusterTupleAggregator;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;

import java.util.List;

public abstract class OlapScalarEntityRollupProcessor {
   protected OlapScalarEntityRollupProcessor() {
   }

   public OlapScalarEntity evalTuple(GFContext context, GFFactsEvalTuple evalTuple) {
      OlapMeasureMember measure = evalTuple.getMeasure();
      OlapHierarchy rollupHierarchy = getRollupHierarchy(context, measure);
      // The hierarchy lookup runs first, so a measure without a rollup hierarchy fails before the
      // tuple is inspected.
      int rollupMemberPos = evalTuple.getMemberPos(rollupHierarchy);

      // -1 means the tuple holds no member of the rollup hierarchy.
      if (rollupMemberPos != -1) {
         OlapMember rollupMember = evalTuple.getMember(rollupMemberPos);
         OlapScalarEntity value = evalTupleForRollupMember(context, evalTuple, rollupMemberPos, rollupMember);
         return value;
      }

      List<OlapMember> others = context.getSliceSubselectDefinedMembers(rollupHierarchy);
      // The common root of the members that slice/subselect define for this hierarchy stands for
      // them all.
      OlapMember rollupMember = OlapMember.getCommonRoot(others);
      if (rollupMember == null) {
         // The default member is looked up with the context's member filter; a null result leads
         // to the empty entity.
         rollupMember = rollupHierarchy.getNullableDefaultMember(context.getMemberFilter());
         if (rollupMember == null) {
            return OlapEmptyEntity.INSTANCE;
         }
      }

      GFFactsEvalTuple rollupTuple = evalTuple.addRollupMember(context, rollupMember);
      // The hook gets getMemberCount() - 1, so it relies on addRollupMember placing the new member
      // last. For example, a tuple of three members becomes four and the rollup index is 3.
      OlapScalarEntity value = evalTupleForRollupMember(context, rollupTuple, rollupTuple.getMemberCount() - 1,
            rollupMember);

      return value;
   }

   /**
    * Subclasses compute the value for rollupMember at index rollupMemberIdx of evalTuple; the
    * index is where replaceMemberForRollup substitutes members.
    */
   protected abstract OlapScalarEntity evalTupleForRollupMember(GFContext context, GFFactsEvalTuple evalTuple, int rollupMemberIdx, OlapMember rollupMember);

   protected OlapScalarEntity doEvalTuple(GFContext context, GFFactsEvalTuple evalTuple) {
      OlapScalarEntity val = M_ClusterTupleAggregator.aggregateTuple(context, evalTuple);
      return val;
   }


   /**
    * Only the default processor overrides this to return true.
    */
   public boolean isDefault() {
      return false;
   }

   private OlapHierarchy getRollupHierarchy(IOlapEvaluationExceptionContext context, OlapMeasureMember measure) {
      OlapHierarchy hierarchy = measure.getRollupHierarchy();
      if (hierarchy == null) {
         OlapNameContext nameContext = context.getNameContext();
         throw new OlapEvaluationException(context, OlapErrorCode.MISSING_ROLLUP_HIERARCHY,
               measure.getName(nameContext), measure.getHierarchyAggregationType());
      }
      return hierarchy;
   }
}
