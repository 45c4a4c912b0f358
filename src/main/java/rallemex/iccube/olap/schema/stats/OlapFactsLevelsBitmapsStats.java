/*
 * Indexes per-level bitmap statistics by hierarchy name and then by level name. Callers fill the
 * nested maps through getOrCreateHierarchy. getHierarchyX wraps one hierarchy's level map in a
 * Stats object that sums over its levels.
 */
package rallemex.iccube.olap.schema.stats;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapFactsLevelsBitmapsStats {

  private final Map<String, Map<String, OlapFactsLevelBitmapStats>> statsPerLevel = new HashMap<>();

  /**
   * Returns the HashMap key set view, so it reflects hierarchies created later and has no defined
   * order.
   */
  public Set<String> getHierarchyNames() {
    return this.statsPerLevel.keySet();
  }

  /**
   * Returns the live inner map, creating an empty one on first use, so levels the caller puts into
   * it are stored here directly.
   */
  public Map<String, OlapFactsLevelBitmapStats> getOrCreateHierarchy(final String hierarchy) {
    return this.statsPerLevel.computeIfAbsent(hierarchy, hierarchy_ -> new HashMap<>());
  }

  /**
   * Unlike getOrCreateHierarchy, this returns null for an unknown name and creates nothing.
   */
  public Map<String, OlapFactsLevelBitmapStats> getHierarchy(final String name) {
    return this.statsPerLevel.get(name);
  }

  @Nullable
  public Stats getHierarchyX(final String name) {
    final Map<String, OlapFactsLevelBitmapStats> stats = this.statsPerLevel.get(name);
    if (stats != null) {
      return new Stats(name, stats);
    }

    return null;
  }

  public static class Stats {

    private String hierName;
    final Map<String, OlapFactsLevelBitmapStats> levels;

    public Stats(final String hierName, final Map<String, OlapFactsLevelBitmapStats> levels) {
      this.hierName = hierName;
      this.levels = levels;
    }

    public String getHierName() {
      return this.hierName;
    }

    /**
     * The bitmap count is the sum of member counts over all levels and partitions; for example,
     * levels with 7 and 3 members give 10.
     */
    public long getBitmapCount() {
      long count = 0;
      for (final OlapFactsLevelBitmapStats value : this.levels.values()) {
        count += value.getMemberCount();
      }

      return count;
    }

    public long getBitmapsSerializedSize() {
      long size = 0;
      for (final OlapFactsLevelBitmapStats value : this.levels.values()) {
        size += value.getBitmapsSerializedSize();
      }

      return size;
    }
  }
}
