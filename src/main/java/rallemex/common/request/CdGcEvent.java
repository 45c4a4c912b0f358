/*
 * Immutable record of one garbage-collection run: which collector ran, its action and cause, and
 * its start and end times in milliseconds. The duration is computed once, at construction, as end
 * minus start.
 */
package rallemex.common.request;

import org.jetbrains.annotations.NotNull;

public class CdGcEvent {

  private final CdGcName name;
  private final String action;
  private final String cause;
  private final long startTimeMS;
  private final long endTimeMS;
  /**
   * Fixed when the object is built. A subclass that overrides getStartTimeMS does not change it.
   */
  private final long durationMS;

  /**
   * Protected so that subclasses can skip the caption lookup. The search key in the timeline
   * passes a null name through here.
   */
  protected CdGcEvent(final @NotNull CdGcName name,
                      final @NotNull String action,
                      final @NotNull String cause,
                      final long startTimeMS,
                      final long endTimeMS) {
    this.name = name;
    this.action = action;
    this.cause = cause;
    this.startTimeMS = startTimeMS;
    this.endTimeMS = endTimeMS;
    this.durationMS = endTimeMS - startTimeMS;
  }

  /**
   * Resolves the caption first, so an unknown collector name throws IllegalArgumentException and
   * no event is created.
   */
  public static CdGcEvent create(final @NotNull String name, final @NotNull String action, final @NotNull String cause, final long startTimeMS, final long endTimeMS) {
    final CdGcName gcName = CdGcName.fromCaption(name);
    return new CdGcEvent(gcName, action, cause, startTimeMS, endTimeMS);
  }

  public boolean isMajor() {
    return name.isMajor();
  }

  public CdGcName getName() {
    return name;
  }

  public String getAction() {
    return action;
  }

  public String getCause() {
    return cause;
  }

  public long getStartTimeMS() {
    return startTimeMS;
  }

  public long getEndTimeMS() {
    return endTimeMS;
  }

  public long getDurationMS() {
    return durationMS;
  }

  @Override
  public String toString() {
    return
        "[name : " + name.getCaption() + "] " +
            "[action : " + action + "] " +
            "[cause : " + cause + "] " +
            "[start : " + startTimeMS + "] " +
            "[end : " + endTimeMS + "] " +
            "[duration : " + durationMS + "] ";
  }
}
