/*
 * Immutable result of one backup deletion: the schema, the backup timestamp, and whether the
 * deletion succeeded.
 */
package rallemex.iccube.cluster.master.backup.save;

//================================================================================================
public class M_DeleteBackupInfo {

  //-------------------
  private final String schema;
  private final String timestamp;
  /**
   * Kept per backup so that a batch result can list failed entries beside the removed ones.
   */
  private final boolean deleted;

  //-------------------
  public M_DeleteBackupInfo(
      final String schema,
      final String timestamp,
      final boolean deleted
  ) {
    this.schema = schema;
    this.timestamp = timestamp;
    this.deleted = deleted;
  }

  //---------------------
  public String getSchema() {
    return this.schema;
  }

  public String getTimestamp() {
    return this.timestamp;
  }

  public boolean isDeleted() {
    return this.deleted;
  }
}
//----------------------------
//----------------------------
