/*
 * A unit of work run through its single execute method.
 */
package rallemex.iccube.common.executor;

public interface IOlapThreadPoolExecutorTask {

	void execute();
}
