package rallemex.iccube.olap.eval.execinstr.gf.executors.set.parallel;

import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaCallback;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFApplyLambdaExecutor;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFLambdaTupleEvaluator;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFMiniTupleEvaluator;
import rallemex.iccube.olap.eval.facts.cells.IOlapFactsCellEvaluationTask;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.sets.OlapSetEvaluationController;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.List;

/**
 * GFParallelLambdaContext helper.
 */
public class GFParallelLambdaTask
		implements IOlapFactsCellEvaluationTask {
	/**
	 * Context to use for this evaluation.
	 */
	private final GFParallelLambdaContext context;
	/**
	 * List of OlapTuple to use for this evaluation.
	 */
	private final List<OlapTuple> tuples;
	/**
	 * tuples ordinal offset.
	 */
	private final int tuplesOrdinalOffset;

	/**
	 * Constructor.
	 *
	 * @param context             Context to use for this evaluation.
	 * @param tuples              List of OlapTuple to use for this evaluation.
	 * @param tuplesOrdinalOffset tuples ordinal offset.
	 */
	@SuppressWarnings("squid:S1192")
	public GFParallelLambdaTask(
			GFParallelLambdaContext context,
			List<OlapTuple> tuples,
			int tuplesOrdinalOffset) {
		// Ok
		super();
		// Store
		this.context = context;
		this.tuples = tuples;
		this.tuplesOrdinalOffset = tuplesOrdinalOffset;
		if (OlapLoggers.MDX_EVALUATION_LAMBDA.isTraceEnabled()) {
			OlapLoggers.MDX_EVALUATION_LAMBDA.trace("[mdx] parallel lambda processing batch ( " + tuplesOrdinalOffset + " )");
		}
	} // GFParallelLambdaTask

	@SuppressWarnings("squid:S1217")
	@Override
	public void execute() {
		// The controller state is set for this thread from the shared fork and always cleared
		// afterwards, so a pooled thread does not keep it.
		OlapMdxStatementExecutionContext statementContext = context.getStatementExecutionContext();
		OlapSetEvaluationController controller = statementContext.getSetEvaluationController();
		try {
			// Publish a fork, the slave threads will be forked in subcontext
			controller.initForParallelLambdaProcessing(context.fork());
			safeExecute();
		} finally {
			// Clear the controller context
			controller.clear();
		} // finally
	} // execute

	/**
	 * The borrowed context is returned in finally, so a failing batch still goes back to the pool.
	 */
	@SuppressWarnings({"squid:S1217", "rawtypes", "unchecked"})
	private void safeExecute() {
		// Borrow an instance to fork the unique context
		GFParallelLambdaExecutionContext eContext = this.context.borrowExecutionContext();
		try {
			GFApplyLambdaExecutor executor = eContext.getExecutor();
			GFContext context = eContext.getContext();
			GFLambdaTupleEvaluator lambdaTupleEvaluator = eContext.getLambdaTupleEvaluator();
			GFMiniTupleEvaluator miniTupleEvaluator = eContext.getMiniTupleEvaluator();
			OlapTupleSet<?> set = eContext.getSet();
			GFApplyLambdaCallback<?> callback = eContext.getCallback();
			// Create batch
			OlapListTupleSet<OlapTuple> batch = OlapSetFactory.instance(tuples);
			// Execute
			executor.executeBatch(
					context,
					lambdaTupleEvaluator,
					miniTupleEvaluator,
					set,
					batch,
					tuplesOrdinalOffset,
					callback);
			if (OlapLoggers.MDX_EVALUATION_LAMBDA.isTraceEnabled()) {
				OlapLoggers.MDX_EVALUATION_LAMBDA.trace("[mdx] parallel lambda processing completed batch ( " + tuplesOrdinalOffset + " )");
			} // if
		} finally {
			// Return it
			this.context.returnExecutionContext(eContext);
		} // finally
	} // safeExecute
} // GFParallelLambdaTask
