/*
 * Binds the generic error to MDX location and error-code types; the location may be null.
 */
package rallemex.common.mdx.error;

import rallemex.common.exception.CdError;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class CdMdxError extends CdError<CdMdxErrorLocation, CdMdxErrorCode> {

  /** The serial version UID for serializable classes. */
  private static final long serialVersionUID = -353704368370883542L;

  public CdMdxError(@Nullable CdMdxErrorLocation location, CdMdxErrorCode errorCode, Serializable... params) {

    super(location, errorCode, params);
  }
}
