/*
 * Empty marker interface extended by both the single-value and the multiple-value lambda callback
 * interfaces.
 */
package rallemex.iccube.olap.eval.lambda.callback;

public interface IOlapLambdaCallback {
}
