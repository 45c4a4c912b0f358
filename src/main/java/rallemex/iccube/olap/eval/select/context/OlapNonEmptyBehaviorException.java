/*
 * Checked exception that carries only a message; it is the base type for non-empty-behavior errors
 * such as OlapNonEmptyBehaviorCycleException.
 */
package rallemex.iccube.olap.eval.select.context;

public class OlapNonEmptyBehaviorException extends Exception {
    private static final long serialVersionUID = -2768124327761154151L;
    public OlapNonEmptyBehaviorException(String message) {
        super(message);
    }
}
