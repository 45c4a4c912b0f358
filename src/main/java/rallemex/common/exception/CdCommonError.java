/*
 * An error in the common family: a CdCommonErrorCode plus message parameters, created without a
 * location.
 */
package rallemex.common.exception;

import java.io.Serializable;

public class CdCommonError extends CdError<CdErrorLocation, CdCommonErrorCode> {

    private static final long serialVersionUID = 7344184464361136790L;

    public CdCommonError(CdCommonErrorCode code, Serializable... params) {
        super(code, params);
    }

}
