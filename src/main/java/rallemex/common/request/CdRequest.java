/*
 * Timing record for one request on a connection. It covers the HTTP, servlet and payload phases,
 * plus the major GC overlap and the schema-token load duration. A value of -1 means "not set".
 * Each setter accepts its value once; duplicates and inverted timestamps are reported to the
 * watcher, not thrown, and the earlier value is kept. Duration consistency, payload ≤ servlet ≤
 * HTTP, is checked only in onHttpCompleted, so phases that complete after it are never checked.
 */
package rallemex.common.request;

import org.jetbrains.annotations.NotNull;

public class CdRequest {

  private final CdRequestWatcher watcher;
  private final long connectionId;
  /**
   * Defaults that are kept unless onServletStarted sets the category or onPayloadStarted sets the
   * type.
   */
  private String category = "HTTP";
  private String type = "N/A";
  private long majorGcDurationMS = -1;
  private long httpStartTimeMS = -1;
  private long httpCompletedTimeMS = -1;
  private long servletStartTimeMS = -1;
  private long servletCompletedTimeMS = -1;
  private long payloadStartTimeMS = -1;
  private long payloadCompletedTimeMS = -1;
  private long loadSchemaTokenDurationMS = -1;

  public CdRequest(final @NotNull CdRequestWatcher watcher, final long connectionId) {
    this.watcher = watcher;
    this.connectionId = connectionId;
  }

  /**
   * Completion depends only on the two HTTP timestamps, not on the servlet or payload phases.
   */
  public boolean isCompleted() {
    return httpStartTimeMS != -1 && httpCompletedTimeMS != -1;
  }

  public long getConnectionId() {
    return connectionId;
  }

  public String getCategory() {
    return category;
  }

  public String getType() {
    return type;
  }

  public long getMajorGcDurationMS() {
    return majorGcDurationMS;
  }

  public long getHttpStartTimeMS() {
    return httpStartTimeMS;
  }

  public long getHttpCompletedTimeMS() {
    return httpCompletedTimeMS;
  }

  public long getHttpDurationMS() {
    if (!isCompleted()) {
      return -1;
    }
    return httpCompletedTimeMS - httpStartTimeMS;
  }

  public long getServletStartTimeMS() {
    return servletStartTimeMS;
  }

  public long getServletCompletedTimeMS() {
    return servletCompletedTimeMS;
  }

  public long getServletDurationMS() {
    if (servletStartTimeMS == -1 || servletCompletedTimeMS == -1) {
      return -1;
    }
    return servletCompletedTimeMS - servletStartTimeMS;
  }

  public long getPayloadStartTimeMS() {
    return payloadStartTimeMS;
  }

  public long getPayloadCompletedTimeMS() {
    return payloadCompletedTimeMS;
  }

  public long getPayloadDurationMS() {
    if (payloadStartTimeMS == -1 || payloadCompletedTimeMS == -1) {
      return -1;
    }
    return payloadCompletedTimeMS - payloadStartTimeMS;
  }

  public long getLoadSchemaTokenDurationMS() {
    return loadSchemaTokenDurationMS;
  }

  /**
   * The duplicate check is on -1, so a -1 passed in for an incomplete request leaves the field
   * unset, and a later real value is still accepted.
   */
  public void onMajorGcEvent(final long duration) {
    if (majorGcDurationMS != -1) {
      watcher.onError("internal error : duplicated major GC duration");
      return;
    }
    majorGcDurationMS = duration;
  }

  /**
   * The duplicate check looks only at the completed time. The duration checks that follow report
   * mismatches but keep the stored timestamps. Example: payload 40 with servlet 30 reports an
   * error, and the request still counts as completed.
   */
  public void onHttpCompleted(final long startTimeStamp, final long endTimeStamp) {
    if (endTimeStamp < startTimeStamp) {
      watcher.onError("internal error : inconsistent HTTP time [" + startTimeStamp + "] [" + endTimeStamp + "]");
      return;
    }
    if (httpCompletedTimeMS != -1) {
      watcher.onError("internal error : duplicated HTTP completed time");
      return;
    }
    httpStartTimeMS = startTimeStamp;
    httpCompletedTimeMS = endTimeStamp;

    final long payloadDurationMS = getPayloadDurationMS();
    final long servletDurationMS = getServletDurationMS();
    final long httpDurationMS = getHttpDurationMS();

    if (payloadDurationMS != -1) {
      if (servletDurationMS != -1) {
        if (payloadDurationMS > servletDurationMS) {
          watcher.onError("internal error : inconsistent request durations [payload : " + payloadDurationMS + "] [servlet : " + servletDurationMS + "]");
        }
      }
      // The HTTP duration is always set at this point, since both timestamps were just stored with
      // end ≥ start.
      if (payloadDurationMS > httpDurationMS) {
        watcher.onError("internal error : inconsistent request durations [payload : " + payloadDurationMS + "] [http : " + httpDurationMS + "]");
      }
    }
    if (servletDurationMS != -1) {
      if (servletDurationMS > httpDurationMS) {
        watcher.onError("internal error : inconsistent request durations [servlet : " + servletDurationMS + "] [http : " + httpDurationMS + "]");
      }
    }
  }

  public void onServletStarted(final @NotNull String category, final long timeStamp) {
    if (servletStartTimeMS != -1) {
      watcher.onError("internal error : duplicated servlet started time");
      return;
    }
    this.category = category;
    this.servletStartTimeMS = timeStamp;
  }

  public void onServletCompleted(final long timestamp) {
    if (servletCompletedTimeMS != -1) {
      watcher.onError("internal error : duplicated servlet completed time");
      return;
    }
    // If the servlet start is unset, the comparison is against -1, so any non-negative timestamp
    // is accepted.
    if (timestamp < servletStartTimeMS) {
      watcher.onError("internal error : inconsistent servlet time [" + servletStartTimeMS + "] [" + timestamp + "]");
      return;
    }
    servletCompletedTimeMS = timestamp;
  }

  public void onPayloadStarted(final @NotNull String requestType, final long timeStamp) {
    if (payloadStartTimeMS != -1) {
      watcher.onError("internal error : duplicated payload started time");
      return;
    }
    this.type = requestType;
    this.payloadStartTimeMS = timeStamp;
  }

  public void onPayloadCompleted(final long timestamp) {
    if (payloadCompletedTimeMS != -1) {
      watcher.onError("internal error : duplicated payload completed time");
      return;
    }
    // Like the servlet check, this compares against -1 when the payload start was never recorded.
    if (timestamp < payloadStartTimeMS) {
      watcher.onError("internal error : inconsistent payload time [" + payloadStartTimeMS + "] [" + timestamp + "]");
      return;
    }
    payloadCompletedTimeMS = timestamp;
  }

  public void onLoadSchemaToken(final long duration) {
    if (loadSchemaTokenDurationMS != -1) {
      watcher.onError("internal error : duplicated load schema token duration");
      return;
    }
    loadSchemaTokenDurationMS = duration;
  }

  @Override
  public String toString() {
    return "[conn:" + connectionId + "][" + category + "]";
  }
}
