package rallemex.iccube.contextual;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.CdError;
import rallemex.iccube.exception.OlapError;
import rallemex.iccube.exception.OlapErrorCode;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * An error reported against an item of a definition; it may embed the error that caused it (e.g.
 * an MDX parser error), whose message is appended to its own.
 */
public abstract class OlapContextualError<CODE extends OlapErrorCode> extends OlapError<OlapContextualErrorLocation, CODE> {

    private static final long serialVersionUID = 4180993420373404512L;

    @Nullable
    private final CdError embeddedError;

    /**
     * The location may be null here; the error manager sets it afterwards.
     */
    protected OlapContextualError(@Nullable CdError embeddedError, @Nullable OlapContextualErrorLocation location, CODE code, Serializable... params) {
        super(location, code, params);
        this.embeddedError = embeddedError;
    }

    @Override
    public String asMessage(CdBabylonService babylon) {
        final String message = super.asMessage(babylon);
        // e.g. "message : parser message"; without an embedded error the message is left as is.
        return embeddedError != null ? message + " : " + embeddedError.asMessage(babylon) : message;
    }
}
