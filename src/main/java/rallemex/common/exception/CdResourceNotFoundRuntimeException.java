/*
 * Reports a missing resource as a general runtime error. For example, ("template", "x") gives
 * "Resource [template][x] not found".
 */
package rallemex.common.exception;

public class CdResourceNotFoundRuntimeException extends CdRuntimeException {

    private static final long serialVersionUID = -6298584463112477995L;


    public CdResourceNotFoundRuntimeException(String resource, String name) {
        super("Resource [" + resource + "][" + name + "] not found");
    }

}
