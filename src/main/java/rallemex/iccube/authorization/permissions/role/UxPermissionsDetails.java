/*
 * Immutable detail view of one role's permissions. It holds the same identity, on-the-fly and
 * elapsed-time fields as UxPermissions, plus the detailed elapsed-time text and the UX definition
 * strings for schemas, dashboards and docs. The last-used time is stored as raw milliseconds and
 * is formatted only when read, through the shared UxPermissions helper.
 */
package rallemex.iccube.authorization.permissions.role;

import org.jetbrains.annotations.Nullable;

public class UxPermissionsDetails {

  private final String uuid;
  private final String roleName;
  private final boolean onTheFly;
  /**
   * Epoch milliseconds, or -1 when there is no recorded use; it is kept raw so that formatting
   * happens at read time.
   */
  private final long onTheFlyLastUsed;
  private final long totalElapsedMS;
  private final String detailedTotalElapsedMS;

  /**
   * The three definition texts are stored exactly as passed in, with no null checks, so a getter
   * can return null if null was supplied.
   */
  private final String schemaPermsDefinition;
  private final String dashboardsPermsDefinition;
  private final String docsPermsDefinition;

  public UxPermissionsDetails(
      String uuid,
      String roleName,
      boolean onTheFly,
      long onTheFlyLastUsed,
      long totalElapsedMS,
      String detailedTotalElapsedMS,
      String schemaPermsDefinition,
      String dashboardsPermsDefinition,
      String docsPermsDefinition
  ) {
    this.uuid = uuid;
    this.roleName = roleName;
    this.onTheFly = onTheFly;
    this.onTheFlyLastUsed = onTheFlyLastUsed;
    this.totalElapsedMS = totalElapsedMS;
    this.detailedTotalElapsedMS = detailedTotalElapsedMS;
    this.schemaPermsDefinition = schemaPermsDefinition;
    this.dashboardsPermsDefinition = dashboardsPermsDefinition;
    this.docsPermsDefinition = docsPermsDefinition;
  }

  public String getUUID() {
    return uuid;
  }

  public String getRoleName() {
    return roleName;
  }

  public boolean isOnTheFly() {
    return onTheFly;
  }

  /**
   * Uses the same UTC formatting as UxPermissions, so both views print a given time identically
   * and both return null for -1.
   */
  @Nullable
  public String getOnTheFlyLastUsedS() {
    return UxPermissions.getLastUsedS(onTheFlyLastUsed);
  }

  public long getTotalElapsedMS() {
    return totalElapsedMS;
  }

  public String getDetailedTotalElapsedMS() {
    return detailedTotalElapsedMS;
  }

  public String getSchemaPermsDefinition() {
    return schemaPermsDefinition;
  }

  public String getDashboardsPermsDefinition() {
    return dashboardsPermsDefinition;
  }

  public String getDocsPermsDefinition() {
    return docsPermsDefinition;
  }
}
