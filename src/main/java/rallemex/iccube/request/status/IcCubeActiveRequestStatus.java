/*
 * Wraps a request status so request code can poll whether it is being cancelled and abort by
 * throwing OlapServerCancelledRequestException.
 */
package rallemex.iccube.request.status;

import rallemex.iccube.request.OlapServerCancelledRequestException;

public class IcCubeActiveRequestStatus {
  // final
  private final IcCubeRequestStatus status;

  // ----------------------------------------------------------------------------------------------
  public IcCubeActiveRequestStatus(IcCubeRequestStatus status) {
    this.status = status;
  }

  public boolean isCancelling() {
    return(status.isCancellingX());
  }

  public void assertNotCancelling(String message) {
    if (isCancelling()) {
      // Thrown as soon as the wrapped status reports cancelling.
      throw new OlapServerCancelledRequestException(message);
    }
  }

}
