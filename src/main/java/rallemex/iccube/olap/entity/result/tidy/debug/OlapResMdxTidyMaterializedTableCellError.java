/*
 * Copies an exception's error code and message into plain strings at construction. The exception
 * field itself is transient, so only the strings survive Java serialization. toString shows just
 * the code.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.iccube.exception.OlapException;

@SuppressWarnings("all")
public class OlapResMdxTidyMaterializedTableCellError {

    private final transient OlapException $error;
    private final String    errorCode;
    private final String    errorDescription;

    public OlapResMdxTidyMaterializedTableCellError(final OlapException error) {
        $error = error;
        errorCode = error.getErrorCode().getValue();
        errorDescription = error.getMessage();
    }

    @Override
    public String toString() {
        return errorCode;
    }

    public OlapException $getError() {
        return $error;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
