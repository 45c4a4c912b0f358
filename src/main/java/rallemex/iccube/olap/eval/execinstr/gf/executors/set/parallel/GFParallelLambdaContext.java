package rallemex.iccube.olap.eval.execinstr.gf.executors.set.parallel;

import rallemex.common.olap.OlapConfiguration;
import rallemex.iccube.collection.OlapStack;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaExecutor;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.set.OlapSetDeclaration;

/**
 * Holds the context of a parallel lambda processing.
 */
public class GFParallelLambdaContext {
	/**
	 * List of predecessor set evaluation declaration.
	 */
	private final OlapStack<OlapSetDeclaration> fork;
	/**
	 * Owner of this context.
	 */
	private final GFContext context;
	/**
	 * GFTupleEvaluator, the same used by the context.
	 */
	private final GFTupleEvaluator evaluator;
	/**
	 * GFApplyLambdaExecutor.
	 */
	private final GFApplyLambdaExecutor executor;
	/**
	 * lambdaNode node.
	 */
	private final GFApplyLambdaNode lambdaNode;
	/**
	 * set to iterate.
	 */
	private final OlapTupleSet set;
	/**
	 * faster set size estimation.
	 */
	private final long fastEstimatedSize;
	/**
	 * batch size used to submit tuples to the parallel processing.
	 */
	private final long batchSize;
	/**
	 * callback, hold the aggregation context.
	 */
	private final GFApplyLambdaCallback callback;
	/**
	 * Pool of execution contexts available for reuse.
	 */
	private final OlapStack<GFParallelLambdaExecutionContext> eContexts = new OlapStack<>();

	/**
	 * Constructor.
	 *
	 * @param fork              List of predecessor set evaluation declaration.
	 * @param context           Owner of this context.
	 * @param evaluator         GFTupleEvaluator, used by the context.
	 * @param executor          GFApplyLambdaExecutor.
	 * @param threadCount       parallel lambda processing thread count.
	 * @param lambdaNode        lambdaNode.
	 * @param set               set to iterate.
	 * @param fastEstimatedSize faster set size estimation.
	 * @param callback          callback, the iteration handler which manages the
	 *                          aggregation context.
	 */
	public GFParallelLambdaContext(
			OlapStack<OlapSetDeclaration> fork,
			GFContext context,
			GFTupleEvaluator evaluator,
			GFApplyLambdaExecutor executor,
			int threadCount,
			GFApplyLambdaNode lambdaNode,
			OlapTupleSet set,
			long fastEstimatedSize,
			GFApplyLambdaCallback callback) {
		// Ok
		super();
		// Store
		this.fork = fork;
		this.context = context;
		this.evaluator = evaluator;
		this.executor = executor;
		this.lambdaNode = lambdaNode;
		this.set = set;
		this.fastEstimatedSize = fastEstimatedSize;
		long batchSize;
		// The batch is capped so each thread gets work: with a limit of 1000, 4 threads and an
		// estimate of 2000, batches hold 500. A zero thread count or zero estimate falls back to
		// the configured size. An estimate below the thread count gives a batch size of 0.
		if (threadCount > 0
				&& fastEstimatedSize > 0) {
			batchSize = Math.min(OlapConfiguration.PARALLEL_LAMBDA_BATCH_SIZE, fastEstimatedSize / threadCount);
		} else {
			batchSize = OlapConfiguration.PARALLEL_LAMBDA_BATCH_SIZE;
		} // else
		this.batchSize = batchSize;
		// Store
		this.callback = callback;
	} // GFParallelLambdaContext

	/**
	 * Check for cancellation request.
	 *
	 * @return true if the evaluation should be canceled.
	 */
	public boolean isCancelling() {
		return context.isCancelling();
	} // isCancelling

	public IOlapEvaluationExceptionContext getErrorContext() {
		return context;
	} // getErrorContext

	public OlapMdxStatementExecutionContext getStatementExecutionContext() {
		return context.getStatementExecutionContext();
	} // getStatementExecutionContext

	public String getFunctionName() {
		return lambdaNode.getFunctionName();
	} // getFunctionName

	public int stopIterationOrdinal() {
		return callback.stopIterationOrdinal();
	} // stopIterationOrdinal

	public OlapTupleSet getIteratedSet() {
		return set;
	} // getIteratedSet

	public long getBatchSize() {
		return batchSize;
	} // getBatchSize

	public OlapStack<OlapSetDeclaration> fork() {
		return fork;
	} // fork

	/**
	 * Reuses a pooled context when one is free. Otherwise it forks a new context and evaluators;
	 * the lock is held only for the pool check, so several threads can each create one at the same
	 * time.
	 */
	public GFParallelLambdaExecutionContext borrowExecutionContext() {
		synchronized (eContexts) {
			if (!eContexts.isEmpty()) {
				return eContexts.pop();
			}
		} // synchronized
		// No available instance
		if (!evaluator.isAcceptingParallelLambdaProcessing()) {
			throw new RuntimeException("internal error: inconsistent parallel lambda evaluation [" + evaluator.getClass() + "]");
		}
		// Fork the context
		GFContext contextF = context.forkForParallelLambdaProcessing();
		GFLambdaTupleEvaluator lambdaTupleEvaluatorF = lambdaNode.createLambdaTupleEvaluator(contextF, evaluator, fastEstimatedSize);
		GFMiniTupleEvaluator miniTupleEvaluatorF = new GFMiniTupleEvaluator(lambdaNode, lambdaTupleEvaluatorF);
		// Create an instance
		GFParallelLambdaExecutionContext eContext = new GFParallelLambdaExecutionContext(
				contextF,
				executor,
				lambdaTupleEvaluatorF,
				miniTupleEvaluatorF,
				set,
				callback);
		// Notify
		eContext.onRootCalcMemberEvalStarted();
		eContext.onBeforeSetBatchEvaluation();
		// OK
		return eContext;
	} // borrowExecutionContext

	/**
	 * Contexts handed back stay started. They are completed only in onSetEvaluationFinally.
	 */
	public void returnExecutionContext(GFParallelLambdaExecutionContext eContext) {
		synchronized (eContexts) {
			eContexts.push(eContext);
		} // synchronized
	} // returnExecutionContext

	/**
	 * Completes every pooled context. A context still borrowed when this runs is not completed.
	 */
	public void onSetEvaluationFinally() {
		synchronized (eContexts) {
			while (!eContexts.isEmpty()) {
				GFParallelLambdaExecutionContext eContext = eContexts.pop();
				eContext.onRootCalcMemberEvalCompleted();
			} // while !eContexts.isEmpty()
		} // synchronized
	} // onSetEvaluationFinally
} // GFParallelLambdaContext
