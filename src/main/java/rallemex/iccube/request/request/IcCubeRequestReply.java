/*
 * Base for the reply to one request, holding the request and the first exception reported against
 * it. The three report methods share one pattern: release resources, keep the exception only if
 * none was stored yet, then forward the request and exception to the matching status-manager
 * callback. hasErrors is derived from whether an exception is stored.
 */
package rallemex.iccube.request.request;

import rallemex.iccube.request.status.IcCubeRequestStatusManager;

import org.jetbrains.annotations.Nullable;

public abstract class IcCubeRequestReply {
  // final
  private final IcCubeRequest request;

  // runtime
  @Nullable
  private Exception exception;

  // ----------------------------------------------------------------------------------------------
  public IcCubeRequestReply(IcCubeRequest request) {
    this.request = request;
  }

  public String getRequestClientUUID() {
    return(request.getClientUUID());
  }

  public abstract boolean isMdxOnError();

  public boolean hasErrors() {
    return(getException() != null);
  }

  @Nullable
  public Exception getException() {
    return(exception);
  }

  public abstract boolean hasResponse();

  public void onRequestUnexpectedException(IcCubeRequestStatusManager statusManager, Exception exception) {
    // Release runs before the exception is recorded; it does nothing here and is the hook
    // subclasses override.
    release();
    // The first exception is kept; later ones are still forwarded to the status manager but never
    // replace it.
    if (this.exception == null) {
      this.exception = exception;
    }
    statusManager.onRequestUnexpectedException(request, exception);
  }

  public void reportRequestSetupSchedulingException(IcCubeRequestStatusManager statusManager, Exception exception) {
    release();
    if (this.exception == null) {
      this.exception = exception;
    }
    statusManager.onRequestSetupSchedulingException(request, exception);
  }

  public void reportTaskException(IcCubeRequestStatusManager statusManager, Exception exception) {
    release();
    if (this.exception == null) {
      this.exception = exception;
    }
    statusManager.onRequestTaskException(request, exception);
  }

  public void release() {
  }
}
