/*
 * Evaluates single cell tuples through the shared base flow. Its delegate is the cells evaluator
 * of the cell evaluation context. Cell values are evaluated as axis tuples. Facts lookups first
 * try that cells evaluator's cache and fall back to direct computation.
 */
package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;

import java.util.function.Supplier;

public class GFCellTupleEvaluator  extends GFAbstractTupleEvaluator<GFCellsTupleEvaluator> {
    public GFCellTupleEvaluator(final GFCellEvalContext cellEvalContext) {
        super(cellEvalContext.getCellsTupleEvaluator());

    }

    @Override
    public boolean isAcceptingParallelLambdaProcessing() {
        return false;
    }

    public OlapScalarEntity getCellValue(final GFCellEvalContext context, final OlapTuple tuple) {
        // true marks the tuple as coming from an axis; false keeps normal, not non-empty-only,
        // evaluation.
        final OlapScalarEntity res = computeFactsTupleOrCalcMember(context, true, tuple, false);

        return res;
    }

    @Override
    public OlapScalarEntity computeFactsTuple(final GFContext context, final GFFactsEvalTuple evalTuple, final Supplier<OlapScalarEntity> supplier) {
        // A null here means no cache slot applied to this tuple's axis dimensionality, so the
        // supplier runs uncached.
        final OlapScalarEntity value = other.getFactsTupleFromCacheX(context, evalTuple, supplier);
        if (value != null) {
            return value;
        }

        final OlapScalarEntity res = supplier.get();
        return res;
    }
}
