package rallemex.iccube.olap.eval.select.parallel;

/**
 *
 * Olap executable task producer handler
 *
 */
@FunctionalInterface
public interface OlapExecutableTaskProducer {

  /**
   * Runs the task with the given id; the boolean result is the producer's verdict on that task.
   */
  boolean execute(int id);
}
