/*
 * Supplies tasks through next, which may return null, declares the scheduling policy they follow,
 * and offers init and done hooks.
 */
package rallemex.iccube.common.executor;

import org.jetbrains.annotations.Nullable;

public interface IOlapThreadPoolExecutorTaskFactory<TASK extends IOlapThreadPoolExecutorTask> {

	OlapThreadPoolExecutorTaskSchedulingPolicy getSchedulingPolicy();

	void init();

	@Nullable
	TASK next();

	void done();

}
