/*
 * Base parser error that turns an optional token into a source location range and wraps it in a
 * CdMdxError together with an error code and its parameters.
 */
package rallemex.iccube.mdx.parser.exception;

import rallemex.common.mdx.error.CdMdxError;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.mdx.scanner.CdMdxToken;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class MdxParserException extends CdMdxException {

    private static final long serialVersionUID = -8764528747998924775L;

    /**
     * params are passed on unchanged as the error's message arguments.
     */
    public MdxParserException(@Nullable CdMdxToken token, CdMdxErrorCode errorCode, Serializable ... params) {
        super(asError(extractTokenLocation(token), errorCode, params));
    }

    private static CdMdxError asError(@Nullable MdxParserTokenLocationRange range, CdMdxErrorCode errorCode, Serializable ... params) {
        return new CdMdxError(range, errorCode, params);
    }

    /**
     * A null token yields an error with no location.
     */
    private static @Nullable MdxParserTokenLocationRange extractTokenLocation(@Nullable CdMdxToken token) {
        return (token == null) ? null : new MdxParserTokenLocationRange(token);
    }
}
