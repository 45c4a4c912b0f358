/*
 * An OLAP error built from a code, an optional location and Serializable parameters, all passed
 * unchanged to CdError. The constructor without a location delegates with a null location.
 */
package rallemex.iccube.exception;

import rallemex.common.exception.CdError;
import rallemex.common.exception.CdErrorCode;
import rallemex.common.exception.CdErrorLocation;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class OlapError<LOCATION extends CdErrorLocation, CODE extends CdErrorCode> extends CdError<LOCATION, CODE> {
    private static final long serialVersionUID = -7889235935311848321L;

    public OlapError(final CODE code, final Serializable... params) {
        this(null, code, params);
    }

    public OlapError(@Nullable final LOCATION location, final CODE code, final Serializable... params) {
        super(location, code, params);
    }
}
