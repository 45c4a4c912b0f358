/*
 * Subtype of OlapNonEmptyBehaviorException that carries only a message, so handlers catching the
 * parent type also receive it.
 */
package rallemex.iccube.olap.eval.select.context;

public class OlapNonEmptyBehaviorCycleException extends OlapNonEmptyBehaviorException {
    private static final long serialVersionUID = 6744272729276939656L;
    public OlapNonEmptyBehaviorCycleException(String message) {
        super(message);
    }
}
