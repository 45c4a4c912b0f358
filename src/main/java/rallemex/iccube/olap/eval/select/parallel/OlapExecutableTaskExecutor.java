/*
 * Declares an executor that reports its thread count and runs a producer over a given number of
 * tasks.
 */
package rallemex.iccube.olap.eval.select.parallel;

/**
 *
 * Olap executable task executor
 *
 */
public interface OlapExecutableTaskExecutor {

  int threadCount();

  void parallelExecution(int count, OlapExecutableTaskProducer producer);
}
