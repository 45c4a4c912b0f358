/*
 * Holds one hierarchy's name, index, base and hollow flags, its levels and an auto-exist size.
 * Member count and RAM size are summed from the levels on each call, skipping null entries.
 * OlapDimensionStats adds these totals up over its hierarchies.
 */
package rallemex.iccube.olap.schema.stats;

import java.util.List;

public class OlapHierarchyStats {

  private final String name;
  private final int index;
  private final boolean base;
  /**
   * Entries may be null; they are counted by getLevelCount but add nothing to the member or RAM
   * totals.
   */
  private final List<OlapLevelStats> levels;
  private final long autoExistSize;
  private final boolean hollow;

  public OlapHierarchyStats(
      final String name,
      final int index,
      final boolean base,
      final boolean hollow,
      final List<OlapLevelStats> levels,
      final long autoExistSize) {
    this.name = name;
    this.index = index;
    this.base = base;
    this.hollow = hollow;
    this.levels = levels;
    this.autoExistSize = autoExistSize;
  }

  public long getAutoExistSize() {
    return this.autoExistSize;
  }

  public String getName() {
    return this.name;
  }

  public int getIndex() {
    return this.index;
  }

  public boolean isBase() {
    return this.base;
  }

  public boolean isHollow() {
    return this.hollow;
  }

  public List<OlapLevelStats> getLevels() {
    return this.levels;
  }

  public long getLevelCount() {
    return this.levels.size();
  }

  /**
   * For levels [10 members, null, 5 members], this returns 15 while getLevelCount returns 3.
   */
  public long getMemberCount() {
    long count = 0;
    for (final OlapLevelStats level : this.levels) {
      count += level == null ? 0 : level.getMemberCount();
    }
    return count;
  }

  /**
   * The auto-exist size and each level's bitmap RAM size are not part of this total.
   */
  public long getRamSize() {
    long count = 0;
    for (final OlapLevelStats level : this.levels) {
      count += level == null ? 0 : level.getRamSize();
    }
    return count;
  }
}
