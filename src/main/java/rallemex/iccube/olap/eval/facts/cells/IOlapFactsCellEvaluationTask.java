/*
 * Marks thread-pool executor tasks that evaluate fact cells, re-declaring their no-argument
 * execute.
 */
package rallemex.iccube.olap.eval.facts.cells;

import rallemex.iccube.common.executor.IOlapThreadPoolExecutorTask;

public interface IOlapFactsCellEvaluationTask extends IOlapThreadPoolExecutorTask {

    @Override
    void execute() ;
}
