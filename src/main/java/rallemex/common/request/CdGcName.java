/*
 * Known collector names, each with the caption it is reported under and whether it counts as a
 * major collection.
 */
package rallemex.common.request;

import org.jetbrains.annotations.NotNull;

public enum CdGcName {
  ParNew("ParNew", false),
  ConcurrentMarkSweep("ConcurrentMarkSweep", true),
  Copy("Copy", false),
  MarkSweepCompact("MarkSweepCompact", true),
  PS_MarkSweep("PS MarkSweep", true),
  PS_Scavenge("PS Scavenge", false);

  private final String caption;
  private final boolean major;

  CdGcName(final @NotNull String caption, final boolean major) {
    this.caption = caption;
    this.major = major;
  }

  /**
   * Exact, case-sensitive match on the caption. For example, "PS MarkSweep" maps to PS_MarkSweep,
   * which is major, while "ps markSweep" or any unlisted name throws IllegalArgumentException.
   */
  public static @NotNull CdGcName fromCaption(final @NotNull String caption) {
    switch (caption) {
      case "PS Scavenge":
        return PS_Scavenge;
      case "PS MarkSweep":
        return PS_MarkSweep;
      case "ParNew":
        return ParNew;
      case "MarkSweepCompact":
        return MarkSweepCompact;
      case "Copy":
        return Copy;
      case "ConcurrentMarkSweep":
        return ConcurrentMarkSweep;
      default:
        throw new IllegalArgumentException("internal error : unexpected GC name [" + caption + "]");
    }
  }

  public String getCaption() {
    return caption;
  }

  public boolean isMajor() {
    return major;
  }

}
