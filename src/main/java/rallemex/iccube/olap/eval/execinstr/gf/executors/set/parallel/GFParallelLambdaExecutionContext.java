package rallemex.iccube.olap.eval.execinstr.gf.executors.set.parallel;

import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaExecutor;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;

/**
 * GFParallelLambdaContext helper.
 */
public class GFParallelLambdaExecutionContext {
	/**
	 * Context to use for this evaluation.
	 */
	private final GFContext context;
	/**
	 * Executor to use for this evaluation.
	 */
	private final GFApplyLambdaExecutor executor;
	/**
	 * lambda evaluator to use for this evaluation.
	 */
	private final GFLambdaTupleEvaluator lambdaTupleEvaluator;
	/**
	 * mini tuple evaluator to use for this evaluation.
	 */
	private final GFMiniTupleEvaluator miniTupleEvaluator;
	/**
	 * Set to iterate.
	 */
	private final OlapTupleSet set;
	/**
	 * Callback handler.
	 */
	private final GFApplyLambdaCallback callback;

	/**
	 * @param context             Context to use for this evaluation.
	 * @param executor            Executor to use for this evaluation.
	 * @param lambdaTupleEvaluator lambda evaluator to use for this evaluation.
	 * @param miniTupleEvaluator  mini tuple evaluator to use for this evaluation.
	 * @param set                 Set to iterate.
	 * @param callback            Callback handler.
	 */
	public GFParallelLambdaExecutionContext(
			GFContext context,
			GFApplyLambdaExecutor executor,
			GFLambdaTupleEvaluator lambdaTupleEvaluator,
			GFMiniTupleEvaluator miniTupleEvaluator,
			OlapTupleSet set,
			GFApplyLambdaCallback callback) {
		// OK
		super();
		// Store
		this.context = context;
		this.executor = executor;
		this.lambdaTupleEvaluator = lambdaTupleEvaluator;
		this.miniTupleEvaluator = miniTupleEvaluator;
		this.set = set;
		this.callback = callback;
	} // GFParallelLambdaExecutionContext

	public GFContext getContext() {
		return context;
	} // getContext

	public GFApplyLambdaExecutor getExecutor() {
		return executor;
	} // getExecutor

	public GFLambdaTupleEvaluator getLambdaTupleEvaluator() {
		return lambdaTupleEvaluator;
	} // getLambdaTupleEvaluator

	public GFMiniTupleEvaluator getMiniTupleEvaluator() {
		return miniTupleEvaluator;
	} // getMiniTupleEvaluator

	public OlapTupleSet getSet() {
		return set;
	} // getSet

	public GFApplyLambdaCallback getCallback() {
		return callback;
	} // getCallback

	/**
	 * Notifications go to the mini tuple evaluator with this context's own forked context, not the
	 * parent's.
	 */
	public void onRootCalcMemberEvalStarted() {
		miniTupleEvaluator.onRootCalcMemberEvalStarted(context);
	} // onRootCalcMemberEvalStarted

	public void onRootCalcMemberEvalCompleted() {
		miniTupleEvaluator.onRootCalcMemberEvalCompleted(context);
	} // onRootCalcMemberEvalCompleted

	public void onBeforeSetBatchEvaluation() {
		callback.onBeforeSetBatchEvaluation(context, lambdaTupleEvaluator, miniTupleEvaluator);
	} // onBeforeSetBatchEvaluation
} // GFParallelLambdaExecutionContext
