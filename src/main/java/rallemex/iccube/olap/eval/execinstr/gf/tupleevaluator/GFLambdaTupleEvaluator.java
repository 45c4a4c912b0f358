package rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapBlankTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.GFTupleEvaluationFrame;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;

import org.jetbrains.annotations.Nullable;

/**
 * Abstract lambda tuple evaluator.
 * Evaluates the lambda(s) of an apply lambda node for each iterated tuple ('iTuple').
 */
public abstract class GFLambdaTupleEvaluator extends GFAbstractTupleEvaluator<GFTupleEvaluator> {

    /** Apply lambda node. */
    protected final GFApplyLambdaNode lambdaNode;

    /** iTuple reference useful for set evaluator. */
    protected OlapTuple iTuple;

    /**
     * Constructor.
     * @param other tuple evaluator to wrap
     * @param lambdaNode lambda node to evaluate
     */
    public GFLambdaTupleEvaluator(
        GFTupleEvaluator other,
        GFApplyLambdaNode lambdaNode
    ) {
        super(other);
        this.lambdaNode = lambdaNode;
    }

    /**
     * Runs a single evaluation with a one-slot result array. A non-scalar result is rejected here,
     * whereas an MDX null result that is scalar-typed passes through.
     */
    public OlapScalarEntity evaluateAsScalar(GFContext context, GFMiniTupleEvaluator miniTupleEvaluator, OlapTupleSet set, OlapTuple iTuple, int iTupleOrdinal) {
        OlapEntity[] res = new OlapEntity[1];
        // The set's identifiable form is pushed as the iterated context for this tuple.
        evaluate(context, miniTupleEvaluator, res, set.asIdentifiableSet(), iTuple, iTupleOrdinal, null);
        OlapEntity value = res[0];
        if (value instanceof OlapScalarEntity) {
            return (OlapScalarEntity)value;
        }
        else {
            throw new RuntimeException("lambda evaluation error: expecting a scalar value - got : "+value.getFriendlyTypeName());
        }
    }

    public void evaluate(GFContext context, GFMiniTupleEvaluator miniTupleEvaluator, @Nullable OlapEntity[] res, @Nullable OlapTupleSet set, OlapTuple iTuple, int iTupleOrdinal, @Nullable GFApplyLambdaCallback callback) {
        // notify the mini tuple evaluator of the iterated tuple
        miniTupleEvaluator.onIteratedTupleEvaluation(context, iTuple);

        // initialize iTuple for set evaluator
        setIteratedTuple(iTuple);

        // push current tuple if needed
        GFTupleEvaluationFrame pushedCurrentTuple = pushEvaluatedTuple(context, iTuple);

        // push iterated tuple if a set is given
        Object pushedIteratedTuple = null;
        if (set != null) {
            pushedIteratedTuple = context.pushIteratedTuple(set, iTuple, iTupleOrdinal);
        }

        // notify callback that we are just about to evaluate the lambda
        if (callback != null) {
            callback.onBeforeLambdaExecution(context, iTuple);
        }

        // evaluate lambda
        OlapEntity evaluatedLambda1 = evalLambda(context, miniTupleEvaluator, lambdaNode.getLambda1());

        // evaluate lambda node 2 if any
        OlapEntity evaluatedLambda2 = null;
        if (lambdaNode.hasLambda2()) {
            evaluatedLambda2 = evalLambda(context, miniTupleEvaluator, lambdaNode.getLambda2());
        }

        // notify result
        if (callback != null) {
            callback.onAfterLambdaExecution(context);

            // With a single lambda, the result is routed by kind: MDX null, scalar, or any other
            // entity.
            if (!lambdaNode.hasLambda2()) {
                if (evaluatedLambda1.isMdxNull()) {
                    // empty result
                    callback.onEmptyValue(context, iTupleOrdinal, iTuple);
                }
                else if (evaluatedLambda1 instanceof OlapScalarEntity) {
                    // scalar result
                    callback.onScalarValue(context, iTupleOrdinal, iTuple, (OlapScalarEntity) evaluatedLambda1);
                }
                else {
                    // non-scalar result
                    callback.onNonScalarValue(context, iTupleOrdinal, iTuple, evaluatedLambda1);
                }
            }
            else {
                // With two lambdas, the result is empty only if both are MDX null. Otherwise both
                // results are cast to scalar, so a non-null result of another type fails here.
                if (evaluatedLambda1.isMdxNull() && evaluatedLambda2.isMdxNull()) {
                    // empty result
                    callback.onEmptyValue(context, iTupleOrdinal, iTuple);
                }
                else {
                    // scalar result
                    callback.onScalarValue(context, iTupleOrdinal, iTuple, (OlapScalarEntity) evaluatedLambda1, (OlapScalarEntity) evaluatedLambda2);
                }
            }
        }

        // pop iterated and/or current tuple
        if (pushedIteratedTuple != null) {
            context.popIteratedTuple(pushedIteratedTuple);
        }
        if (pushedCurrentTuple != null) {
            context.popEvaluatedTuple(pushedCurrentTuple);
        }

        // Only lambda 1's value is returned to the caller; lambda 2 reaches only the callback.
        if (res != null) {
            res[0] = evaluatedLambda1;
        }
    }

    /**
     * Returns the pushed frame, or null if nothing was pushed and so nothing must be popped.
     */
    @Nullable
    public abstract GFTupleEvaluationFrame pushEvaluatedTuple(GFContext context, OlapTuple iTuple);

    private OlapEntity evalLambda(GFContext context, GFMiniTupleEvaluator miniTupleEvaluator, @Nullable GFNode lambda) {
        OlapEntity evaluatedLambda;
        // Both a null lambda and a missing-argument node fall back to the value at the blank
        // tuple.
        if (lambda == null || lambda.isMissingArg()) {
            // if no lambda: evaluate blank tuple
            evaluatedLambda = evalLambdaForBlankTuple(context, miniTupleEvaluator);
        }
        else {
            evaluatedLambda = evalLambdaForLambdaTuple(context, miniTupleEvaluator, lambda);
        }
        // Every lambda result, including the blank-tuple value, goes through scalar
        // post-processing.
        OlapEntity res = postEvalLambda(context, miniTupleEvaluator, evaluatedLambda);
        return res;
    }

    /**
     * Sets the iterated tuple.
     * @param iTuple the iterated tuple
     */
    public void setIteratedTuple(OlapTuple iTuple) {
        this.iTuple = iTuple;
    }

    /**
     * Called once the evaluation is done; does nothing by default.
     */
    public void onFinally(GFContext context) {
    }

    /**
     * Evaluates the lambda node.
     * @param context the evaluation context
     * @param miniTupleEvaluator mini tuple evaluator
     * @param lambda lambda node to execute
     * @return evaluated lambda
     */
    protected OlapEntity evalLambdaForLambdaTuple(
        GFContext context, GFMiniTupleEvaluator miniTupleEvaluator, GFNode lambda
    ) {
        OlapEntity evaluatedLambda = lambda.execute(context, miniTupleEvaluator);
        return evaluatedLambda;
    }

    /**
     * Evaluates the blank tuple.
     * @param context the evaluation context
     * @param miniTupleEvaluator mini tuple evaluator
     * @return value at the blank tuple
     */
    protected OlapEntity evalLambdaForBlankTuple(
        GFContext context, GFMiniTupleEvaluator miniTupleEvaluator
    ) {
        // The false argument disables no-empty evaluation for the blank tuple lookup.
        OlapEntity evaluatedLambda = miniTupleEvaluator.getValue(context, OlapBlankTuple.INSTANCE, false);
        return evaluatedLambda;
    }

    /**
     *  Post evaluated lambda handling:
     *      If expecting Scalar entities and a tuple is returned, let's dereference the resulting tuple.
     * @param context the evaluation context
     * @param miniTupleEvaluator mini tuple evaluator
     * @param entity entity to handle
     * @return resulting entity
     */
    protected OlapEntity postEvalLambda(GFContext context, GFMiniTupleEvaluator miniTupleEvaluator, OlapEntity entity) {
        // Post-processing applies only when scalars are expected and the entity is neither scalar
        // nor MDX null. A tuple is dereferenced to its value; any other type is reported as a type
        // mismatch.
        if (lambdaNode.isEvaluatingScalarEntities() && !(entity instanceof OlapScalarEntity) && !entity.isMdxNull()) {
            if (entity instanceof OlapTuple) {
                // dereference the tuple
                OlapEntity res = miniTupleEvaluator.getValue(context, (OlapTuple)entity, false);
                return res;
            }
            else {
                return (OlapEntity)lambdaNode.onFunctionArgTypeMismatchError(context, "expression", "scalar", entity.getFriendlyTypeName());
            }
        }
        else {
            return entity;
        }
    }
}
