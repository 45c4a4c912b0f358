/*
 * Marker type for runnable tasks held by the executor's task queues.
 */
package rallemex.iccube.common.executor;

public interface IOlapThreadPoolExecutorFutureTask extends Runnable {
}
