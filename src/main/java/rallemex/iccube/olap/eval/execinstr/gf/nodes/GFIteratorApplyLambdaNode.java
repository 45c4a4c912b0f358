package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.configuration.component.properties.OlapFilterProcessingMode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.loggers.OlapLoggers;

import org.jetbrains.annotations.Nullable;

/**
 * Evaluates a set function call that takes an optional lambda into a lazily computed set. evaluate
 * forks the context, evaluates the set argument, derives the effective limit from the context and
 * an optional third argument, and wraps everything in a GFIterator. The function is therefore
 * applied only when the returned set is iterated. The node reports the tuple dimensionality of its
 * set argument node, captured once in the constructor.
 */
public class GFIteratorApplyLambdaNode extends GFNode {
    private final OlapFilterProcessingMode mode;
    private final GFApplyLambdaCallbackFactory callbackFactory;
    private final boolean nonEmptyFunction;

    protected final OlapFunctionCallInstr functionCallInstr;
    protected final OlapInstr[] functionCallArgInstrs;
    protected final OlapFunction function;
    protected final GFNode[] args;
    protected final GFNode setN;
    @Nullable protected final GFNode lambdaN;
    /**
     * Read from setN once at construction, so later queries do not ask the child node again.
     */
    @Nullable private final OlapTupleDimensionality setTupleDimensionality;

    /**
     * Limit supplied by the calling context; it is merged with any limit given in the arguments at
     * evaluation time.
     */
    private final int limitFromContext;

    public GFIteratorApplyLambdaNode(
            final OlapFilterProcessingMode mode,
            final GFApplyLambdaCallbackFactory callbackFactory,
            final boolean nonEmptyFunction,
            final boolean markedForValueEvaluation,
            final OlapFunctionCallInstr functionCallInstr,
            final OlapInstr[] functionCallArgInstrs,
            final OlapFunction function,
            final GFNode[] args,
            final GFNode setN,
            @Nullable final GFNode lambdaN,
            final int limitFromContext) {
        super(markedForValueEvaluation);
        this.mode = mode;
        this.callbackFactory = callbackFactory;
        this.nonEmptyFunction = nonEmptyFunction;
        this.functionCallInstr = functionCallInstr;
        this.functionCallArgInstrs = functionCallArgInstrs;
        this.function = function;
        this.args = args;
        this.setN = setN;
        this.lambdaN = lambdaN;
        this.setTupleDimensionality = setN.getTupleDimensionality();
        this.limitFromContext = limitFromContext;
    }
    @Override public String toStringForDebugger() {
        return functionCallInstr.toStringForDebugger();
    }
    @Override public OlapInstrLocationRange getLocationRange() {
        return functionCallInstr.getLocationRange();
    }
    @Override public String getMdxForDrillthrough() {
        return functionCallInstr.getMdxForDrillthrough();
    }

    @Override public OlapTupleDimensionality getTupleDimensionality() {
        return setTupleDimensionality;
    }
    @Override protected OlapEntity evaluate(final GFContext context, final GFTupleEvaluator evaluator) {
        // The forked context is the one handed to GFIterator, which forks it again for each copy,
        // so iteration never touches the caller's context directly.
        final GFContext contextForked = context.forkForParallelLambdaProcessing();
        contextForked.pushMiniTupleAsEvaluatedTuple();
        final GFFunctionArgs funArgs = new GFFunctionArgs(evaluator, functionCallInstr, functionCallArgInstrs, function, args);
        // A null set short-circuits to an empty set, and no iterator is created.
        final OlapTupleSet set = funArgs.toSet(contextForked, 0, true);
        if (set == null) {
            return OlapSetFactory.empty();
        }
        final long setFastEstimatedSize = set.fastEstimatedSize();
        // optional third argument gives the limit
        final int limitFromArgs;
        // The limit argument is read only when exactly three arguments are present; intValue drops
        // any fraction, so 10.7 becomes 10.
        if (funArgs.size() == 3) {
            limitFromArgs = funArgs.toNumeric(contextForked, 2).intValue();
        }
        else {
            // -1 marks that the arguments give no limit.
            limitFromArgs = -1;
        }
        final int limit = OlapNonScalarEntityFunction.actualLimit(limitFromContext, limitFromArgs);
        OlapLoggers.MDX_EVALUATION.debug("[mdx] %s() actual limit (iterator-evaluation) : %d [context:%d] [args:%d]".formatted(function.getName(), limit, limitFromContext, limitFromArgs));
        final OlapInstrExecListener debugger = contextForked.getInstrExecListener();
        // The debugger learns about this node before iteration starts, because GFIterator later
        // reports its work against this node.
        if (debugger != null) {
            debugger.onIterableNode(this);
        }
        // This node is passed as the iterator's debugger node, and the funArgs already used for
        // the set and limit are handed on for the lambda work.
        final OlapIterator<OlapTuple> filtered = new GFIterator(contextForked, evaluator, this, mode, callbackFactory, nonEmptyFunction, markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, setN, lambdaN, funArgs, set, set.getIterator(false), setFastEstimatedSize, limit);
        return OlapSetFactory.instance(filtered);
    }
}
