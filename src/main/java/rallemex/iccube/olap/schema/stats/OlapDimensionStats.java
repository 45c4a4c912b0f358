/*
 * Summarises one dimension from its list of hierarchy statistics. The hierarchy flagged as base is
 * found once, at construction. Level, member and RAM totals are recomputed on each call by summing
 * over the hierarchies. Name lookup compares names without regard to case.
 */
package rallemex.iccube.olap.schema.stats;

import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDimensionStats {

  private final String name;
  @Nullable private final OlapHierarchyStats baseHierarchy;
  private final List<OlapHierarchyStats> hierarchies;
  private final long elapsedMS;

  public OlapDimensionStats(
      final String name, final List<OlapHierarchyStats> hierarchies, final long elapsedMS) {
    // The list reference is kept as given, but the base hierarchy is picked once here, so
    // hierarchies added to the list later are never considered as base.
    this.name = name;
    OlapHierarchyStats baseHierarchy = null;
    // The loop does not stop at the first match, so if several hierarchies are flagged base the
    // last one wins; with none flagged the field stays null.
    for (final OlapHierarchyStats hierarchy : hierarchies) {
      if (hierarchy.isBase()) {
        baseHierarchy = hierarchy;
      }
    }
    this.baseHierarchy = baseHierarchy;
    this.hierarchies = hierarchies;
    this.elapsedMS = elapsedMS;
  }

  public String getName() {
    return this.name;
  }

  @Nullable
  public OlapHierarchyStats getBaseHierarchy() {
    return this.baseHierarchy;
  }

  public List<OlapHierarchyStats> getHierarchies() {
    return this.hierarchies;
  }

  @Nullable
  public OlapHierarchyStats getHierarchy(final String name) {
    for (final OlapHierarchyStats hierarchy : this.hierarchies) {
      if (OlapCaseInsensitiveName.equals(hierarchy.getName(), name)) {
        return hierarchy;
      }
    }
    return null;
  }

  public long getHierarchyCount() {
    return this.hierarchies.size();
  }

  public long getLevelCount() {
    long count = 0;
    for (final OlapHierarchyStats hierarchy : this.hierarchies) {
      count += hierarchy.getLevelCount();
    }
    return count;
  }

  /**
   * Each hierarchy already skips null levels, so a dimension with two hierarchies of 10 and 5
   * members reports 15.
   */
  public long getMemberCount() {
    long count = 0;
    for (final OlapHierarchyStats hierarchy : this.hierarchies) {
      count += hierarchy.getMemberCount();
    }
    return count;
  }

  public long getRamSize() {
    long count = 0;
    for (final OlapHierarchyStats hierarchy : this.hierarchies) {
      count += hierarchy.getRamSize();
    }
    return count;
  }

  public long getElapsedMS() {
    return this.elapsedMS;
  }
}
