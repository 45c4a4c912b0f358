/*
 * Keeps the major GC events as a list sorted by start time with no overlaps, and works out how
 * many milliseconds of each completed request's HTTP span overlapped them. Events must be
 * registered before the requests they may overlap are attached. Once a request has been attached,
 * a GC that starts before that request's end is rejected. The result goes to the request through
 * onMajorGcEvent. trim drops old events so that the binary search stays small.
 */
package rallemex.common.request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CdMajorGcEventTimeLine {

  /**
   * History window in seconds: 300 seconds, which is 300,000 ms.
   */
  public final static int GC_HISTORY_SEC = 5 * 60;

  private final List<CdGcEvent> majorGcEvents = new ArrayList<>();
  private long lastGcEventEndTimeMS = Long.MIN_VALUE;
  private long lastRequestEndTimeMS = Long.MIN_VALUE;

  public long getLastGcEventEndTimeMS() {
    return lastGcEventEndTimeMS;
  }

  public long getLastRequestEndTimeMS() {
    return lastRequestEndTimeMS;
  }

  public int size() {
    return majorGcEvents.size();
  }

  /**
   * Scans from the oldest event and stops at the first one starting inside the window. It removes
   * the leading events that ended before the window. Example: now = 1,000,000 gives a limit of
   * 700,000. Given events 100k–200k, 650k–710k and 720k–730k, the first is removed, the second is
   * kept because it ends after the limit, and the scan stops at the third.
   */
  public void trim(final long now) {
    if (majorGcEvents.isEmpty()) {
      return;
    }
    final long past = now - GC_HISTORY_SEC * 1000;
    int removeUntil = -1;
    for (int ii = 0; ii < majorGcEvents.size(); ii++) {
      final CdGcEvent event = majorGcEvents.get(ii);
      if (event.getStartTimeMS() >= past) {
        break;
      }
      if (event.getEndTimeMS() < now - GC_HISTORY_SEC * 1000) {
        removeUntil = ii;
      }
    }
    for (int ii = 0; ii <= removeUntil; ii++) {
      majorGcEvents.remove(0);
    }
  }

  /**
   * Non-major events are ignored, and so are events whose start and end are both zero.
   */
  public void registerMajorGcEvent(final @NotNull CdGcEvent gc) {
    if (!gc.isMajor()) {
      return;
    }
    if (gc.getStartTimeMS() == 0 && gc.getEndTimeMS() == 0) {
      return;
    }
    if (gc.getStartTimeMS() < lastRequestEndTimeMS) {
      throw new RuntimeException("internal error : major GC recorded after request processing [" + lastRequestEndTimeMS + "] " + gc.toString());
    }
    // This is updated before the overlap check, so it advances even when the event is then
    // rejected.
    if (gc.getEndTimeMS() > lastGcEventEndTimeMS) {
      lastGcEventEndTimeMS = gc.getEndTimeMS();
    }

    if (majorGcEvents.isEmpty()) {
      majorGcEvents.add(gc);
      return;
    }
    final CdGcEvent last = majorGcEvents.get(majorGcEvents.size() - 1);
    // Appending only events that start at or after the last end keeps the list sorted, which the
    // binary search relies on.
    if (gc.getStartTimeMS() < last.getEndTimeMS()) {
      throw new RuntimeException("internal error : major GC unexpected overlap [" + last.getEndTimeMS() + "] " + gc.toString());
    }
    majorGcEvents.add(gc);
  }

  /**
   * An incomplete request gets -1 and an empty timeline gives 0. Otherwise the search finds the
   * first event starting at or after the request's start. Example: with event starts 100 and 500
   * and a request starting at 300, the search returns -2, the insertion point is 1, so event 0 is
   * checked as "before" and the scan starts at event 1.
   */
  public void attachMajorGcEventToRequest(final @NotNull CdRequest request) {
    if (!request.isCompleted()) {
      request.onMajorGcEvent(-1);
      return;
    }

    if (request.getHttpCompletedTimeMS() > lastRequestEndTimeMS) {
      lastRequestEndTimeMS = request.getHttpCompletedTimeMS();
    }

    if (majorGcEvents.isEmpty()) {
      request.onMajorGcEvent(0);
      return;
    }

    // The shared key carries only a start time, which is the one field the comparator reads.
    MajorGcEventSearchKey.INSTANCE.startTimeMS = request.getHttpStartTimeMS();
    final int index = Collections.binarySearch(majorGcEvents, MajorGcEventSearchKey.INSTANCE, MajorGcEventComparator.INSTANCE);
    if (index < 0) {
      final int insertionPoint = -index - 1;
      if (insertionPoint >= majorGcEvents.size()) {
        // request started after the last recorded major GC started
        attachMajorGcEventToRequest(request, majorGcEvents.size() - 1, -1);
      } else {
        // before and after
        attachMajorGcEventToRequest(request, insertionPoint - 1, insertionPoint);
      }
    } else {
      // request started exactly when a major GC started
      attachMajorGcEventToRequest(request, -1, index);
    }
  }

  /**
   * The "before" event adds its overlap from the request start up to the earlier of its own end
   * and the request end. Example: GC 100–400 and request 300–600 add 100. Later events each add
   * their duration clipped at the request end, so GC 550–700 adds 50. A value of -1 means no event
   * on that side.
   */
  private void attachMajorGcEventToRequest(final CdRequest request, final int beforeGcEvent, final int afterGcEvent) {
    long gcDuration = 0;
    if (beforeGcEvent != -1) {
      final CdGcEvent before = majorGcEvents.get(beforeGcEvent);
      if (request.getHttpStartTimeMS() < before.getEndTimeMS()) {
        if (before.getEndTimeMS() < request.getHttpCompletedTimeMS()) {
          gcDuration += before.getEndTimeMS() - request.getHttpStartTimeMS();
        } else {
          // the whole request ran during the major GC
          gcDuration += request.getHttpDurationMS();
        }
      }
    }
    if (afterGcEvent != -1) {
      for (int index = afterGcEvent; index < majorGcEvents.size(); index++) {
        final CdGcEvent after = majorGcEvents.get(index);
        if (after.getStartTimeMS() >= request.getHttpCompletedTimeMS()) {
          break;
        }
        long duration;
        if (after.getEndTimeMS() >= request.getHttpCompletedTimeMS()) {
          duration = request.getHttpCompletedTimeMS() - after.getStartTimeMS();
        } else {
          duration = after.getDurationMS();
        }
        gcDuration += duration;
      }
    }
    request.onMajorGcEvent(gcDuration);
  }

  static class MajorGcEventComparator implements Comparator<CdGcEvent> {

    final static MajorGcEventComparator INSTANCE = new MajorGcEventComparator();

    @Override
    public int compare(final @NotNull CdGcEvent o1, final @NotNull CdGcEvent o2) {
      return Long.compare(o1.getStartTimeMS(), o2.getStartTimeMS());
    }
  }

  /**
   * Search probe whose start time can be changed, so one instance serves every lookup. Its name,
   * end and duration are never read by the comparator.
   */
  static class MajorGcEventSearchKey extends CdGcEvent {

    final static MajorGcEventSearchKey INSTANCE = new MajorGcEventSearchKey();
    long startTimeMS = Long.MIN_VALUE;

    private MajorGcEventSearchKey() {
      super(null, "?", "?", Long.MIN_VALUE, Long.MAX_VALUE);
    }

    @Override
    public long getStartTimeMS() {
      return startTimeMS;
    }
  }
}
