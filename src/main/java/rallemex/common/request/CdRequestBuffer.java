/*
 * Collects completed requests in arrival order and tracks the latest HTTP completion time among
 * them. That time stays at Long.MIN_VALUE while the buffer is empty.
 */
package rallemex.common.request;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CdRequestBuffer {

  private final List<CdRequest> requests = new ArrayList<>();
  private long endTimeMS = Long.MIN_VALUE;

  public boolean isEmpty() {
    return requests.isEmpty();
  }

  public int size() {
    return requests.size();
  }

  public CdRequest get(final int index) {
    return requests.get(index);
  }

  /**
   * An incomplete request throws before any state changes, so the end time only ever reflects
   * requests that are in the list.
   */
  public void add(final @NotNull CdRequest request) {
    if (!request.isCompleted()) {
      throw new RuntimeException("internal error : inconsistent usage of non completed request");
    }
    if (request.getHttpCompletedTimeMS() > endTimeMS) {
      endTimeMS = request.getHttpCompletedTimeMS();
    }
    requests.add(request);
  }

  public long getEndTimeMS() {
    return endTimeMS;
  }
}
