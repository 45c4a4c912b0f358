/*
 * Graph node that stands for a function call but evaluates to OlapEmptyEntity.INSTANCE without
 * running any arguments. Location, drillthrough MDX and debugger text are taken from the wrapped
 * call instruction. Non-empty behavior is zero, and the dimensionality is the one made for a null
 * entity.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import org.jetbrains.annotations.Nullable;

public class GFEmptyApplyLambdaNode extends GFNode {

    /**
     * The call instruction is kept only for source location, drillthrough text and debugger
     * output; this node never executes it.
     */
    private final OlapFunctionCallInstr functionCallInstr;

    public GFEmptyApplyLambdaNode(boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr) {
        super(markedForValueEvaluation);
        this.functionCallInstr = functionCallInstr;
    }

    @Override
    public OlapInstrLocationRange getLocationRange() {
        return functionCallInstr.getLocationRange();
    }

    @Override
    public String getMdxForDrillthrough() {
        return functionCallInstr.getMdxForDrillthrough();
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException {
        // S_NonEmptyBehavior.zero() is returned whatever the context holds.
        return S_NonEmptyBehavior.zero();
    }

    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        return OlapTupleDimensionalityFactory.createForNullEntity();
    }

    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // Neither context nor evaluator is consulted, and every evaluation returns the same static
        // empty instance.
        return OlapEmptyEntity.INSTANCE;
    }

    @Override
    public String toStringForDebugger() {
        // Shows the wrapped call, so a debugger displays the original call text rather than an
        // empty marker.
        return functionCallInstr.toStringForDebugger();
    }
}
