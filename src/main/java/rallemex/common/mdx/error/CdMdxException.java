/*
 * MDX checked exception that wraps a CdMdxError built from an optional token range, an error code
 * and message parameters.
 */
package rallemex.common.mdx.error;

import rallemex.common.exception.CdException;
import rallemex.common.mdx.scanner.CdMdxTokenLocationRange;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class CdMdxException extends CdException {

  /** The serial version UID for serializable classes. */
  private static final long serialVersionUID = -8464323911758921563L;

  /**
   * Without a range the error carries a null location.
   */
  public CdMdxException(CdMdxErrorCode errorCode, Serializable... params) {
    this(null, errorCode, params);
  }

  public CdMdxException(@Nullable CdMdxTokenLocationRange location, CdMdxErrorCode errorCode, Serializable... params) {
    this(new CdMdxError(location, errorCode, params));
  }

  public CdMdxException(CdMdxError error) {
    super(error);
  }
}
