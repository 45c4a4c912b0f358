/*
 * Two modes, sequential or parallel, for lambda callbacks.
 */
package rallemex.iccube.olap.eval.lambda;

public enum OlapLambdaCallbackMode {
    SEQUENTIAL,
    PARALLEL;
}
