/*
 * Lifecycle states of a request, split into four active and four completed values. Helpers test
 * the state, and active() and completed() give their names as strings.
 */
package rallemex.iccube.request.status;

import java.util.Arrays;
import java.util.List;

public enum IcCubeRequestState {
  // active
  RECEIVED,
  PROCESSING_STARTED,
  PROCESSING_TASKS,
  CANCELLING,
  // completed
  COMPLETED_ON_CANCELLED,
  COMPLETED_ON_ERROR,
  COMPLETED_ON_MDX_ERROR,
  COMPLETED
  ;

  public boolean isCancelling() {
    // CANCELLING counts as active; it is not included in isCompleted.
    return(this == CANCELLING);
  }

  public boolean isCancelled() {
    return(this == COMPLETED_ON_CANCELLED);
  }

  public boolean isCompleted() {
    // Any of the four COMPLETED values counts as completed, whatever the outcome.
    return(this == COMPLETED_ON_CANCELLED || this == COMPLETED_ON_ERROR || this == COMPLETED_ON_MDX_ERROR || this == COMPLETED);
  }

  public boolean isCancellingOrCompleted() {
    return(isCancelling() || isCompleted());
  }

  public static List<String> active() {
    // Arrays.asList builds a new fixed-size list on each call, so callers cannot add or remove
    // names.
    return(Arrays.asList(
          RECEIVED.name(),
          PROCESSING_STARTED.name(),
          PROCESSING_TASKS.name(),
          CANCELLING.name()
      )
    );
  }

  public static List<String> completed() {
    return(Arrays.asList(
        COMPLETED_ON_CANCELLED.name(),
        COMPLETED_ON_ERROR.name(),
        COMPLETED_ON_MDX_ERROR.name(),
        COMPLETED.name()
        )
    );
  }
}
