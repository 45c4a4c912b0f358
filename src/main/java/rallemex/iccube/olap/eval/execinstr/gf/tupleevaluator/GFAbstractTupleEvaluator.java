/*
 * Evaluates a tuple to a scalar value. The GFContext first turns the tuple into an eval tuple, and
 * the result then goes to either calculated-member evaluation or facts aggregation. Both entry
 * points need the context to be in tuple evaluation, and both return the empty entity for KO or
 * filtered-out tuples. computeFactsTuple(context, tuple, flag) also refuses tuples led by a
 * calculated member. When caching is enabled, facts values pass through the overridable
 * computeFactsTuple supplier hook, which here just calls the supplier. Measure-vector calculated
 * members are unrolled into one evaluation per vector position.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.result.slicer.OlapResSlicer;
import rallemex.iccube.olap.entity.scalar.OlapCellMeasureVectorScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.calccache.GFCalcTupleCacheKey;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFCalcMemberEvalNode;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFCalcMemberEvalTuple;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTuple;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * EVALUATOR is the type of the delegate handed to the parent constructor; GFCellTupleEvaluator
 * reads it back as other to reach the cells-level facts cache.
 */
public abstract class GFAbstractTupleEvaluator<EVALUATOR extends GFTupleEvaluator> extends GFTupleEvaluator<EVALUATOR> {
    /**
     * The delegate may be null, as GFEvalTupleEvaluator passes.
     */
    public GFAbstractTupleEvaluator(final @Nullable EVALUATOR other) {
        super(other);
    }

    @Override
    public OlapScalarEntity getValue(final GFContext context, final OlapTuple tuple, final boolean noEmptyEvaluation) {
        // fromAxis is false here, while GFCellTupleEvaluator.getCellValue passes true for the same
        // flow.
        final OlapScalarEntity res = computeFactsTupleOrCalcMember(context, false, tuple, noEmptyEvaluation);

        return res;
    }

    @Override
    public OlapScalarEntity getFactsValue(final GFContext context, final OlapTuple miniTuple, final boolean noEmptyEvaluation) {
        final OlapScalarEntity res = computeFactsTuple(context, miniTuple, noEmptyEvaluation);

        return res;
    }

    @Override
    public OlapScalarEntity computeFactsTuple(final GFContext context,
                                              final OlapTuple tuple,
                                              final boolean noEmptyEvaluation) {
        // Precondition: the context must already be set up for tuple evaluation, otherwise the
        // assertion fails before any work is done.
        context.assertWithTupleEvaluation();

        // A KO tuple yields the empty entity without building an eval tuple.
        if (tuple.isKO()) {
            return OlapEmptyEntity.INSTANCE;
        }

        final GFEvalTuple evalTuple = context.setupEvalTuple(noEmptyEvaluation, false, tuple);
        if (evalTuple.isFilteredOut()) {
            return OlapEmptyEntity.INSTANCE;
        }

        // Only pure facts tuples may reach this path; a calculated member would otherwise be
        // aggregated from facts and its formula ignored, so it is treated as an internal error.
        final OlapCalculatedMember calcMember = evalTuple.getHighestPriorityMember();
        if (calcMember != null) {
            throw new RuntimeException(String.format("internal error: unexpected calculated member [%s] " +
                    "when evaluating the tuple [%s]", ONames.uname4Log(calcMember), tuple));
        }

        // The cast relies on setupEvalTuple producing a GFFactsEvalTuple whenever no calculated
        // member leads the tuple.
        final OlapScalarEntity res = doComputeFactsTuple(context, (GFFactsEvalTuple) evalTuple);

        return res;
    }

    @Override
    public OlapScalarEntity getValueForNonEmpty(final GFContext context, final OlapTuple tuple) {
        final OlapEntity value = getValue(context, tuple, true);

        // Only presence matters here: any non-null value becomes the constant 1 and its actual
        // number is discarded, while an MDX null becomes empty.
        return !value.isMdxNull() ? OlapNumericEntity.ONE_AS_LONG : OlapEmptyEntity.INSTANCE;
    }

    /**
     * Same steps as computeFactsTuple, but a tuple led by a calculated member is evaluated through
     * its formula instead of being rejected.
     */
    protected OlapScalarEntity computeFactsTupleOrCalcMember(final GFContext context,
                                                             final boolean fromAxis,
                                                             final OlapTuple tuple,
                                                             final boolean noEmptyEvaluation) {
        context.assertWithTupleEvaluation();

        if (tuple.isKO()) {
            return OlapEmptyEntity.INSTANCE;
        }

        final GFEvalTuple evalTuple = context.setupEvalTuple(noEmptyEvaluation, fromAxis, tuple);
        if (evalTuple.isFilteredOut()) {
            return OlapEmptyEntity.INSTANCE;
        }

        // The highest-priority calculated member takes precedence over facts aggregation.
        if (evalTuple.getHighestPriorityMember() != null) {
            final OlapScalarEntity res = doComputeCalcMemberTuple(context, (GFCalcMemberEvalTuple) evalTuple);

            return res;
        }

        final OlapScalarEntity res = doComputeFactsTuple(context, (GFFactsEvalTuple) evalTuple);

        return res;
    }

    protected OlapScalarEntity doComputeCalcMemberTuple(final GFContext context,
                                                        final GFCalcMemberEvalTuple evalTuple) {
        final OlapScalarEntity res;
        if (evalTuple.isMeasureVector()) {
            res = doComputeCalcMemberTupleWithMeasureVector(context, evalTuple);
        } else {
            res = computeCalcTuple(context, evalTuple);
        }

        return res;
    }

    private OlapScalarEntity doComputeCalcMemberTupleWithMeasureVector(final GFContext context,
                                                                       final GFCalcMemberEvalTuple evalTuple) {
        // Each unrolled tuple is evaluated with its vector index pushed on the context. For
        // example, 3 unrolled tuples push positions 0, 1 and 2 in turn and give a 3-element vector
        // entity.
        final GFCalcMemberEvalTuple[] unrolledEvalTuples = evalTuple.unrollForMeasureVector(context);

        final OlapScalarEntity[] entities = new OlapScalarEntity[unrolledEvalTuples.length];
        for (int ii = 0; ii < unrolledEvalTuples.length; ii++) {
            final GFCalcMemberEvalTuple unrolledEvalTuple = unrolledEvalTuples[ii];

            context.pushCellMeasureVectorPos(ii);

            try {
                final OlapScalarEntity res = computeCalcTuple(context, unrolledEvalTuple);

                entities[ii] = res;
            } finally {
                // Popping in finally keeps the context's position stack balanced when an
                // evaluation throws, so later evaluations do not see a stale position.
                context.popCellMeasureVectorPos();
            }
        }

        return new OlapCellMeasureVectorScalarEntity<>(entities);
    }

    @Override
    public OlapScalarEntity computeCalcTuple(final GFContext context, final GFCalcMemberEvalTuple evalTuple) {
        final OlapCalculatedMember calcMember = evalTuple.getHighestPriorityMember();
        // A tuple routed here without a calculated member means the dispatch was inconsistent, so
        // evaluation stops.
        if (calcMember == null) {
            throw new RuntimeException("internal error: inconsistent calc. member evaluation [" + evalTuple + "]");
        }

        final OlapScalarEntity value = GFCalcMemberEvalNode.evaluate(context, this, evalTuple);

        return value;
    }

    private OlapScalarEntity doComputeFactsTuple(final GFContext context, final GFFactsEvalTuple evalTuple) {
        final OlapScalarEntity res;
        if (evalTuple.isCacheEnabled()) {
            // The raw computation is wrapped in a supplier so the caching hook decides whether it
            // runs; subclasses override that hook to look in a cache first.
            res = computeFactsTuple(context, evalTuple, () -> computeFactsTupleFromFacts(context, evalTuple));
        } else {
            res = computeFactsTupleFromFacts(context, evalTuple);
        }

        // The context is set up for the measure after the value is obtained, on both the cached
        // and the uncached paths.
        context.setupContextForMeasure(evalTuple);

        return res;
    }

    @Override
    public OlapScalarEntity computeCalcTupleFromStatementCache(final GFContext context, final GFCalcTupleCacheKey tupleKey, final Supplier<OlapScalarEntity> supplier) {
        // With a cells evaluator present, the lookup goes to its statement-level calc cache;
        // otherwise the value is computed directly each time.
        if (cells != null) {
            final OlapScalarEntity value = cells.computeCalcTupleFromStatementCache(context, tupleKey, supplier);

            return value;
        }

        final OlapScalarEntity value = supplier.get();

        return value;
    }

    @Override
    public OlapScalarEntity computeFactsTuple(final GFContext context, final GFFactsEvalTuple evalTuple, final Supplier<OlapScalarEntity> supplier) {
        // Default hook: no caching, the supplier is always called.
        final OlapScalarEntity res = supplier.get();

        return res;
    }

    private OlapScalarEntity computeFactsTupleFromFacts(final GFContext context, final GFFactsEvalTuple evalTuple) {
        final GFEvalTupleVisibility visibility = evalTuple.getVisibility();
        // Dynamic visibilities only: an aggregation type that needs the rollup hierarchy but
        // cannot handle multiple tuples fails with SLICER_AGGREGATE_TYPE_NOT_SUPPORTED when the
        // statement has a set slicer.
        if (visibility == GFEvalTupleVisibility.DYNAMIC || visibility == GFEvalTupleVisibility.DYNAMIC_SLICER) {
            final OlapMeasureMember measure = evalTuple.getMeasure();
            final OlapAggregationType atype = measure.getHierarchyAggregationType();

            if (atype.isRollupHierarchyRequired() && !atype.isMultiTupleSupported()) {
                final OlapMdxStatementExecutionContext sContext = context.getStatementExecutionContext();
                final OlapResSlicer slicer = sContext.getSlicer();
                if (slicer != null && slicer.isSet()) {
                    throw new OlapEvaluationException(context, OlapErrorCode.SLICER_AGGREGATE_TYPE_NOT_SUPPORTED,
                            atype.getFriendlyName());
                }
            }
        }

        // The actual aggregation from facts is done by the context.
        final OlapScalarEntity val = context.computeFactsTupleFromFacts(evalTuple);

        return val;
    }
}
