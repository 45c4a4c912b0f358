/*
 * Wraps a resolved function call in the evaluation node tree, keeping the call instruction, its
 * argument instructions, the function object and the argument nodes. Location and drillthrough MDX
 * come from the call instruction. Non-empty behavior and tuple dimensionality come from the
 * function, given the argument nodes. Evaluation marks the context's named-set state, builds a
 * GFFunctionArgs bundle, gets an executor from an overridable factory method, checks the argument
 * count and executes, then restores the named-set state to the mark. Subclasses change behavior by
 * overriding doEvaluate or createFunctionExecutor.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFFunctionCallExecutor;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFFunctionCallNode<F extends OlapFunction> extends GFNode {
    /**
     * Argument nodes handed to the function for non-empty behavior and dimensionality, and walked
     * by forEachNode after the superclass step.
     */
    protected final GFNode[] args;
    protected final OlapFunctionCallInstr functionCallInstr;
    protected final OlapInstr[] functionCallArgInstrs;
    protected final F function;


    public GFFunctionCallNode(boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, F function, GFNode[] args) {
        super(markedForValueEvaluation);
        this.functionCallInstr = functionCallInstr;
        this.functionCallArgInstrs = functionCallArgInstrs;
        this.function = function;
        this.args = args;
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
        return function.nonEmptyBehavior(context, args);
    }


    public F getFunction() {
        return function;
    }


    public String getFunctionName() {
        return function.getName();
    }


    public OlapFunctionCallInstr getFunctionCallInstr() {
        return functionCallInstr;
    }


    public OlapInstr[] getFunctionCallArgInstrs() {
        return functionCallArgInstrs;
    }


    public GFNode[] getArgs() {
        return args;
    }


    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        return function.getTupleDimensionality(args);
    }


    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        // Delegates to the superclass first, then walks each argument subtree in array order.
        super.forEachNode(consumer);

        for (GFNode arg : args) {
            arg.forEachNode(consumer);
        }
    }


    /**
     * Factory hook called from doEvaluate; a subclass can override it to return a specialized
     * executor for the same argument bundle.
     */
    protected GFFunctionCallExecutor createFunctionExecutor(GFFunctionArgs funArgs) {
        return new GFFunctionCallExecutor(funArgs, this);
    }


    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // The mark is taken before evaluation and restored in finally, so named-set state changed
        // during the call is rolled back for the caller even when doEvaluate throws.
        Object mark = context.markAsNamedSet_();
        try {
            return doEvaluate(context, evaluator);
        } finally {
            context.resetAsNamedSetToMark_(mark);
        }
    }


    protected OlapEntity doEvaluate(GFContext context, GFTupleEvaluator evaluator) {
        // The argument bundle is built on each evaluation and bound to the tuple evaluator passed
        // in for that evaluation.
        GFFunctionArgs funArgs = new GFFunctionArgs(evaluator, functionCallInstr, functionCallArgInstrs, function, args);
        GFFunctionCallExecutor executor = createFunctionExecutor(funArgs);
        // The count check runs before execute, so the function only runs once the check has
        // returned.
        executor.assertArgumentCount(context, funArgs);
        OlapEntity res = executor.execute(context, evaluator);
        return res;
    }


    @Override
    public String toStringForDebugger() {
        // Debugger text joins the function name with its declared argument info from getArgsInfo,
        // not with the runtime argument nodes; toString gives the name alone.
        OlapFunctionArgs args = function.getArgsInfo();
        String name = function.getName();
        return name + "(" + args.toStringForDebugger() + ")";
    }


    @Override
    public String toString() {
        return function.getName();
    }
}
