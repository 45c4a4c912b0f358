/*
 * Groups the dimension, fact and save-point statistics of one incremental load. The two lookups by
 * name scan their list and compare names without regard to case.
 */
package rallemex.iccube.olap.schema.stats;

import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapIncrLoadStats {

  private final List<OlapDimensionStats> dimensions;
  private final List<OlapFactsStats> facts;
  private final List<OlapSavePointStats> savePoints;

  public OlapIncrLoadStats(
      final List<OlapDimensionStats> dimensions,
      final List<OlapFactsStats> facts,
      final List<OlapSavePointStats> savePoints) {
    this.dimensions = dimensions;
    this.facts = facts;
    this.savePoints = savePoints;
  }

  public List<OlapDimensionStats> getDimensions() {
    return this.dimensions;
  }

  /**
   * Returns the first dimension whose name matches ignoring case, or null.
   */
  @Nullable
  public OlapDimensionStats getDimension(final String name) {
    for (final OlapDimensionStats dimension : this.dimensions) {
      if (OlapCaseInsensitiveName.equals(dimension.getName(), name)) {
        return dimension;
      }
    }
    return null;
  }

  public List<OlapFactsStats> getFacts() {
    return this.facts;
  }

  /**
   * Shares its name with the no-argument list getter but returns a single fact table, or null when
   * no name matches ignoring case.
   */
  @Nullable
  public OlapFactsStats getFacts(final String name) {
    for (final OlapFactsStats fact : this.facts) {
      if (OlapCaseInsensitiveName.equals(fact.getName(), name)) {
        return fact;
      }
    }
    return null;
  }

  public List<OlapSavePointStats> getSavePoints() {
    return this.savePoints;
  }
}
