/*
 * Unchecked exception with no message, cause or fields; its type alone carries the condition.
 */
package rallemex.iccube.olap.eval.exception;

public class OlapMdxEvaluationCancelled extends RuntimeException {
    private static final long serialVersionUID = 1837159684241307802L;
}
