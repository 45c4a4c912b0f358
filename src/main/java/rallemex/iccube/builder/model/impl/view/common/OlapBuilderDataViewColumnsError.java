/*
 * Unchecked exception that carries a message about a data view's columns.
 */
package rallemex.iccube.builder.model.impl.view.common;

public class OlapBuilderDataViewColumnsError extends RuntimeException {
    public OlapBuilderDataViewColumnsError(String message) {
        super(message);
    }
}
