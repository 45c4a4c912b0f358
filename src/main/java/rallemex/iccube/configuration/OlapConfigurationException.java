/*
 * Wraps one OlapConfigurationError in a checked exception. Every constructor ends in the
 * cause-and-error one, building the error from a code, its parameters and an optional location
 * when one isn't given.
 */
package rallemex.iccube.configuration;

import rallemex.common.exception.CdException;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Checked failure raised while reading or validating the server configuration; it carries a single
 * OlapConfigurationError.
 */
public class OlapConfigurationException extends CdException {

    private static final long serialVersionUID = -3504577287064387946L;

    public OlapConfigurationException(OlapConfigurationError error) {
        // The cast makes this call pick the cause-and-error constructor.
        this((Throwable) null, error);
    }

    public OlapConfigurationException(@Nullable Throwable cause, OlapConfigurationError error) {
        super(cause, error);
    }

    public OlapConfigurationException(OlapConfigurationErrorCode code, Serializable... params) {
        this(new OlapConfigurationError(code, params));
    }

    public OlapConfigurationException(@Nullable String location, OlapConfigurationErrorCode code, Serializable... params) {
        this(new OlapConfigurationError(location, code, params));
    }

    public OlapConfigurationException(@Nullable Throwable cause, OlapConfigurationErrorCode code, Serializable... params) {
        this(cause, new OlapConfigurationError(code, params));
    }

    public OlapConfigurationException(@Nullable Throwable cause, @Nullable String location, OlapConfigurationErrorCode code, Serializable... params) {
        this(cause, new OlapConfigurationError(location, code, params));
    }

    @Override
    public OlapConfigurationError getError() {
        // The cast holds because every constructor hands an OlapConfigurationError to the
        // superclass.
        return (OlapConfigurationError) super.getError();
    }
}
