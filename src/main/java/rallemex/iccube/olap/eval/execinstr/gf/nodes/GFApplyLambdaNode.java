/*
 * Base node for functions that evaluate one or two lambdas over the tuples of one of their set
 * arguments. evaluate marks the context's named-set stack, builds and checks a GFFunctionArgs, and
 * hands it to doEvaluate. By default doEvaluate runs a GFApplyLambdaExecutor built from this node.
 * The node's public methods supply the evaluated set (empty when the argument is null), a fresh
 * aggregation callback, a lambda tuple evaluator and the lambdas. The finally block rolls back any
 * named sets pushed during the call. The node's dimensionality is that of the set argument,
 * captured at construction.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaExecutor;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFGeneralLambdaTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Applies lambda to given set and returns an aggregate of all the
 * evaluations of lambda. The evaluation of aggregation is delegated to a {@link GFApplyLambdaCallback} instance,
 * created by the {@link GFApplyLambdaCallbackFactory} given in construction.
 */
public abstract class GFApplyLambdaNode extends GFNode {
    //
    // Instruction details
    //
    protected final OlapFunctionCallInstr functionCallInstr;
    /**
     * Argument instructions, passed with args to GFFunctionArgs and with the call instruction to
     * the callback factory.
     */
    protected final OlapInstr[] functionCallArgInstrs;
    protected final OlapFunction function;


    //
    // Function aggregator callback
    //
    protected final GFApplyLambdaCallbackFactory callbackFactory;


    //
    // Arguments of the function
    //
    protected final GFNode[] args;

    //
    // Lambdas (the second one is optional)
    //
    protected final @Nullable GFNode lambda1;
    /**
     * Null when only one lambda is given; hasLambda2 holds the same fact, computed once in the
     * constructor.
     */
    protected final @Nullable GFNode lambda2;
    protected final boolean hasLambda2;


    //
    // Index of set argument
    //
    protected final int setArgNb;


    //
    // Evaluation of set to apply lambda to
    //
    protected final GFNode set;
    /**
     * Read once from the set node at construction, so the node reports the shape of the iterated
     * set, not of the lambda results.
     */
    private final @Nullable OlapTupleDimensionality setTupleDimensionality;


    //
    // Limit handed to the callback factory
    //
    protected final int limitFromContext;


    /**
     * Single-lambda form: it delegates with lambda2 null, so hasLambda2 is false.
     */
    public GFApplyLambdaNode(boolean markedForValueEvaluation,
                             OlapFunctionCallInstr functionCallInstr,
                             OlapInstr[] functionCallArgInstrs,
                             OlapFunction function,
                             GFNode[] args,
                             GFApplyLambdaCallbackFactory callbackFactory,
                             @Nullable GFNode lambda,
                             int setArgNb,
                             GFNode set,
                             int limitFromContext) {
        this(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, null, setArgNb, set,
                limitFromContext);
    }

    public GFApplyLambdaNode(boolean markedForValueEvaluation,
                             OlapFunctionCallInstr functionCallInstr,
                             OlapInstr[] functionCallArgInstrs,
                             OlapFunction function,
                             GFNode[] args,
                             GFApplyLambdaCallbackFactory callbackFactory,
                             @Nullable GFNode lambda1,
                             @Nullable GFNode lambda2,
                             int setArgNb,
                             GFNode set,
                             int limitFromContext) {
        super(markedForValueEvaluation);
        this.functionCallInstr = functionCallInstr;
        this.functionCallArgInstrs = functionCallArgInstrs;
        this.function = function;
        this.args = args;
        this.callbackFactory = callbackFactory;
        this.lambda1 = lambda1;
        this.lambda2 = lambda2;
        this.hasLambda2 = lambda2 != null;
        this.setArgNb = setArgNb;
        this.set = set;
        // set must be non-null, because its dimensionality is read here.
        this.setTupleDimensionality = set.getTupleDimensionality();
        this.limitFromContext = limitFromContext;
    }


    public String getFunctionName() {
        return this.functionCallInstr.getFunctionName();
    }

    @Override
    public OlapInstrLocationRange getLocationRange() {
        return this.functionCallInstr.getLocationRange();
    }

    @Override
    public String getMdxForDrillthrough() {
        return this.functionCallInstr.getMdxForDrillthrough();
    }

    @Override
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context)
            throws OlapNonEmptyBehaviorException {
        // Taken from the function over the argument nodes alone.
        return this.function.nonEmptyBehavior(context, this.args);
    }


    /**
     * A new general evaluator is built on each call from the request properties, the caller's
     * evaluator and this node; fastEstimatedSize is passed through unchanged.
     */
    public GFLambdaTupleEvaluator createLambdaTupleEvaluator(GFContext context, GFTupleEvaluator cache, double fastEstimatedSize) {
        OlapProperties properties = context.getRequestProperties();
        return new GFGeneralLambdaTupleEvaluator(properties, cache, this, fastEstimatedSize);
    }

    /**
     * Subclasses override this; isEvaluatingScalarEntities is always its negation, so exactly one
     * of the two holds.
     */
    public boolean isEvaluatingNonScalarEntities() {
        return false;
    }

    public boolean isEvaluatingScalarEntities() {
        return !this.isEvaluatingNonScalarEntities();
    }


    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        return this.setTupleDimensionality;
    }

    @Override
    public void forEachNode(Consumer<GFNode> consumer) {
        // Visits this node, then the set node, then each lambda that is present; argument nodes
        // other than the set are not walked here.
        super.forEachNode(consumer);
        this.set.forEachNode(consumer);
        if (this.lambda1 != null) {
            this.lambda1.forEachNode(consumer);
        }
        if (this.lambda2 != null) {
            this.lambda2.forEachNode(consumer);
        }
    }


    @Override
    protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
        // Named sets pushed while evaluating the set or the lambdas are popped back to this mark
        // in finally, even on an exception, so they stay scoped to this call.
        Object mark = context.markAsNamedSet_();
        try {
            GFFunctionArgs funArgs = new GFFunctionArgs(evaluator, this.functionCallInstr, this.functionCallArgInstrs, this.function, this.args);
            // The argument count is checked before any argument or lambda is evaluated.
            funArgs.assertArgumentCount(context);

            OlapEntity res = this.doEvaluate(context, evaluator, funArgs);
            return res;
        }
        finally {
            context.resetAsNamedSetToMark_(mark);
        }
    }

    /**
     * Subclasses override this to evaluate without the generic executor; funArgs has already
     * passed the count check.
     */
    protected OlapEntity doEvaluate(GFContext context, GFTupleEvaluator evaluator, GFFunctionArgs funArgs) {
        GFApplyLambdaExecutor executor = new GFApplyLambdaExecutor(funArgs, this);
        return executor.execute(context, evaluator);
    }


    /**
     * A new callback is made for each call, sized from the context's internal tuple list count and
     * the limit given at construction.
     */
    public GFApplyLambdaCallback createCallback(GFContext context) {
        GFApplyLambdaCallback callback = this.callbackFactory.create(this.functionCallInstr, this.functionCallArgInstrs, this.function,
                context.getInternalTupleListCount(), this.limitFromContext);
        return callback;
    }

    public @Nullable GFNode getLambda1() {
        return lambda1;
    }

    public @Nullable GFNode getLambda2() {
        return lambda2;
    }

    public boolean hasLambda2() {
        return this.hasLambda2;
    }

    /**
     * The argument at setArgNb is turned into a set; a null result becomes an empty set, so
     * callers always get a non-null set.
     */
    public OlapTupleSet getEvaluatedSet(GFContext context, GFFunctionArgs args) {
        OlapTupleSet set = args.toSet(context, this.setArgNb, true);
        if (set == null) {
            return OlapSetFactory.empty();
        }
        return set;
    }

    @Override
    public String toStringForDebugger() {
        return this.functionCallInstr.toStringForDebugger();
    }

}
