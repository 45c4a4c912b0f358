package rallemex.common.exception;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.babylon.CdLoggingBabylonService;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class CdError<LOCATION extends CdErrorLocation, CODE extends CdErrorCode>
        implements Serializable {

    private static final long serialVersionUID = 3244944948051038186L;

    /**
     * Where this error comes from.
     * Could be null!
     */
    @Nullable
    private LOCATION location;

    /**
     * Identifier used to return this error code to the user/developer.
     * Also the key used in the resource bundle to get the message.
     */
    private final CODE code;

    /**
     * Parameters used in the error message.
     */
    @Nullable
    private final Serializable[] params;

    /**
     * Useful when you add additional information to an error.
     */
    @Nullable
    private String prefix;

    protected CdError(CODE code, Serializable... params) {
        this(null, code, params);
    }

    /**
     * Params are stored as given, so a caller can still change the array afterwards.
     */
    protected CdError(@Nullable LOCATION location, CODE code, Serializable... params) {
        this.location = location;
        this.code = code;
        this.params = params;
    }

    public static CdError create(CdErrorCode code, Serializable... params) {
        return new CdError<>(code, params);
    }

    /**
     * Can be null.
     */
    @Nullable
    public LOCATION getLocation() {
        return location;
    }

    public void setLocation(@Nullable LOCATION location) {
        this.location = location;
    }

    /**
     * Default null.
     */
    @Nullable
    public CdErrorLocation getErrorRange() {
        return null;
    }

    public CODE getCode() {
        return code;
    }

    /**
     * Useful when you add additional information to an error.
     */
    public void wrapMessage(String prefix) {
        this.prefix = prefix;
    }

    /**
     * The prefix is prepended with no separator, so it must carry its own spacing.
     */
    public String asMessage(CdBabylonService babylon) {
        final String message = this.code.asMessage(babylon, this.params);
        if (this.prefix != null) {
            return this.prefix + message;
        }
        return message;
    }

    public String asFullMessage(CdBabylonService babylon) {
        final String message = asMessage(babylon);
        final LOCATION where = getLocation();
        final String extra = where == null ? "" : " location: " + where.asString(babylon);
        // Example: "[COMMON_GENERAL_ERROR] message location: ..." with the location part omitted
        // when it is null.
        return "[" + this.code.getValue() + "] " + message + extra;
    }

    /**
     * Can be null.
     */
    @Nullable
    public Serializable[] getParams() {
        return this.params;
    }

    /**
     * Can be null.
     */
    @Nullable
    public Serializable getFirstParam() {
        return this.params != null && this.params.length > 0 ? this.params[0] : null;
    }

    @Override
    public String toString() {
        return asFullMessage(CdLoggingBabylonService.INSTANCE);
    }

}
