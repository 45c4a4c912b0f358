/*
 * Error exception for offline snapshot work, built from an error code and serializable parameters
 * that asError turns into the error handed to the parent class.
 */
package rallemex.iccube.builder.offline.common;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;

import java.io.Serializable;

/**
 * Exception for offline !
 */
public class OlapBuilderOfflineException extends OlapBuilderErrorException {

  private static final long serialVersionUID = -2912465030537357794L;

  public OlapBuilderOfflineException(OlapBuilderErrorCode errorCode, Serializable... params) {
    super(asError(errorCode, params));
  }
}
