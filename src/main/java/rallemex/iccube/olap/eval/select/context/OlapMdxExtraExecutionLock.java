/*
 * Token for extra MDX execution granted to a statement. It produces a parallel task executor
 * backed by the statement's executors and execution permit.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutionPermit;
import rallemex.iccube.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.iccube.olap.eval.facts.cells.OlapFactsCellEvaluationTaskFactory;
import rallemex.iccube.olap.eval.select.parallel.OlapExecutableTaskExecutorX;

public class OlapMdxExtraExecutionLock {

	private final OlapMdxStatementExecutionContext context;

	public OlapMdxExtraExecutionLock(OlapMdxStatementExecutionContext context) {
		this.context = context;
	}

	public OlapExecutableTaskExecutorX getParallelExecutorX() {
		// The executors and the permit are read once here and captured, so the returned executor
		// keeps using them even if the statement context later returns others.
		OlapMdxExecutors executors = context.getMdxExecutors();
		OlapMdxExecutionPermit permit = context.getMdxExecutionPermit();

		return new OlapExecutableTaskExecutorX() {
			@Override
			public int threadCount() {
				return executors.extraThreadCount();
			}

			@Override
			public void parallelExecution(OlapFactsCellEvaluationTaskFactory tasks) {
				// Every task batch runs through the statement's extra-processing pool under the
				// captured permit.
				executors.executeForExtraProcessing(context, tasks, permit);
			}
		};
	}
}
