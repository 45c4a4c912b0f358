/*
 * Base for producers of cell evaluation tasks that an executor pulls one at a time. The final next
 * method returns null, stopping the flow of tasks, as soon as the execution context is cancelling.
 * Otherwise subclasses supply the next task, or null when none remain. The scheduling policy is
 * NONE, and init and done do nothing unless overridden.
 */
package rallemex.iccube.olap.eval.facts.cells;

import rallemex.iccube.common.executor.IOlapThreadPoolExecutorTaskFactory;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.iccube.olap.eval.select.context.IOlapExecutionContext;

import org.jetbrains.annotations.Nullable;

public abstract class OlapFactsCellEvaluationTaskFactory implements IOlapThreadPoolExecutorTaskFactory {

    private final IOlapExecutionContext context;

    protected OlapFactsCellEvaluationTaskFactory(IOlapExecutionContext context) {
        this.context = context;
    }

    @Override
    public OlapThreadPoolExecutorTaskSchedulingPolicy getSchedulingPolicy() {
        return OlapThreadPoolExecutorTaskSchedulingPolicy.NONE;
    }

    @Override
    public void init() {

    }

    @Override
    @Nullable
    public final IOlapFactsCellEvaluationTask next() {
        if (context.isCancelling()) {
            return null;
        }
        return nextTask();
    }

    @Nullable
    protected abstract IOlapFactsCellEvaluationTask nextTask();

    @Override
    public void done() {

    }
}
