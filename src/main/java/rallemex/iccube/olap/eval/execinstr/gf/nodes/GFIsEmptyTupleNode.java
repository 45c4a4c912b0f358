/*
 * Tests whether one fixed tuple has an empty value and returns the answer as an MDX boolean.
 * evaluate takes a context mark, then isEmpty asks the context for the tuple's empty-check value
 * and maps an MDX null to TRUE. Any evaluation error other than a stack overflow rolls the context
 * back to the mark and yields FALSE. Location and drillthrough MDX come from the wrapped function
 * call instruction.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.exception.OlapStackOverflowEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import org.jetbrains.annotations.Nullable;

public class GFIsEmptyTupleNode extends GFNode {
    private final OlapFunctionCallInstr functionCallInstr;
    private final OlapTuple tuple;

    public GFIsEmptyTupleNode(final boolean markedForValueEvaluation, final OlapFunctionCallInstr functionCallInstr, final OlapTuple tuple) {
        super(markedForValueEvaluation);
        this.functionCallInstr = functionCallInstr;
        this.tuple = tuple;
    }

    @Override public OlapInstrLocationRange getLocationRange() {
        return functionCallInstr.getLocationRange();
    }
    @Override public String getMdxForDrillthrough() {
        return functionCallInstr.getMdxForDrillthrough();
    }

    /**
     * Reports the dimensionality the factory builds for a null entity, because this node yields a
     * boolean and not a tuple.
     */
    @Override @Nullable
    public OlapTupleDimensionality getTupleDimensionality() {
        return OlapTupleDimensionalityFactory.createForNullEntity();
    }

    @Override protected OlapEntity evaluate(final GFContext context, final GFTupleEvaluator evaluator) {
        // Declared outside the try so the catch block can restore the context to the state it had
        // before the failing check.
        GFContext.Mark mark = null;
        try {
            mark = context.mark();
            final OlapBooleanEntity res = isEmpty(context, evaluator);
            return res;
        }
        catch(final OlapEvaluationException ex) {
            // A stack overflow is rethrown so that runaway recursion is never hidden behind a
            // FALSE result.
            if (ex instanceof OlapStackOverflowEvaluationException) {
                throw ex;
            }
            // an evaluation error means the tuple is not considered empty
            context.resetToMark(mark);
            return OlapBooleanEntity.FALSE;
        }
    }
    /**
     * TRUE only when the context's empty-value check returns an MDX null for the tuple; any other
     * scalar gives FALSE.
     */
    private OlapBooleanEntity isEmpty(final GFContext context, final GFTupleEvaluator evaluator) {
        final OlapScalarEntity res = context.isEmptyValue(evaluator, tuple);
        return OlapBooleanEntity.value(res.isMdxNull());
    }
}
