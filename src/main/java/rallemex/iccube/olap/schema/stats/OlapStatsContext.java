package rallemex.iccube.olap.schema.stats;

import rallemex.iccube.olap.goodies.unresolverows.OlapUnresolvedRowsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Context of one schema statistics computation: the unresolved rows of the schema and the warnings
 * gathered on the way.
 */
public class OlapStatsContext {

  private final OlapUnresolvedRowsManager unresolvedRowsManager;
  /**
   * Warnings are kept in the order they are added, and duplicates are not removed.
   */
  private final List<String> warnings = new ArrayList<>();

  public OlapStatsContext(final OlapUnresolvedRowsManager unresolvedRowsManager) {
    this.unresolvedRowsManager = unresolvedRowsManager;
  }

  public OlapUnresolvedRowsManager getUnresolvedRowsManager() {
    return this.unresolvedRowsManager;
  }

  public void addWarning(final String warning) {
    this.warnings.add(warning);
  }

  /**
   * Returns the live list, not a copy, so a caller sees warnings added later in the same
   * computation.
   */
  public List<String> getWarnings() {
    return this.warnings;
  }
}
