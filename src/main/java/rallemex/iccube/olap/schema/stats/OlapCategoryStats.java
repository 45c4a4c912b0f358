/*
 * Holds a category count and its size in bytes, and appends them to a report as one line, after a
 * blank line, through the shared OlapSchemaStats.println helper.
 */
package rallemex.iccube.olap.schema.stats;

import rallemex.common.utils.CdSizeUtils;
import rallemex.common.utils.CdStringUtils;

public class OlapCategoryStats {

  private final int count;
  private final long sizeOf;

  public OlapCategoryStats(final int count, final long sizeOf) {
    this.count = count;
    this.sizeOf = sizeOf;
  }

  public void print(final StringBuilder sb) {
    OlapSchemaStats.println(sb, "");
    // The bracketed size appears only for a positive count, so a zero count prints just the count
    // and the on-demand note.
    OlapSchemaStats.println(
        sb,
        "Categories          : "
            + CdStringUtils.formatNice(this.count)
            + (this.count > 0 ? " [" + CdSizeUtils.format(this.sizeOf) + "]" : "")
            + " (on-demand creation)");
  }
}
