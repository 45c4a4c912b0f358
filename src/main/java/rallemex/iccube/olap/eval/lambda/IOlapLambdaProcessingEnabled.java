package rallemex.iccube.olap.eval.lambda;

/**
 * Marks objects that can hand out an independent copy for each parallel lambda run.
 */
public interface IOlapLambdaProcessingEnabled<T> {
    /**
     * Forks this instance for parallel processing inside LAMBDA(s).
     *
     * @return the forked instance.
     */
    T forkForParallelLambdaProcessing();
}
