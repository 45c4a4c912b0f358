/*
 * Declares a variant of the task executor whose parallel run takes a facts-cell evaluation task
 * factory instead of a count and a producer.
 */
package rallemex.iccube.olap.eval.select.parallel;

import rallemex.iccube.olap.eval.facts.cells.OlapFactsCellEvaluationTaskFactory;

/**
 *
 * Olap executable task executor
 *
 */
public interface OlapExecutableTaskExecutorX {

  int threadCount();

  void parallelExecution(OlapFactsCellEvaluationTaskFactory factory);
}
