/*
 * One partition touched by a backup action: keyValue is the key the history uses to find the
 * partition's latest action, and backupId becomes the restored partition's id.
 */
package rallemex.iccube.cluster.master.backup.restore.actions;

import rallemex.iccube.builder.type.OlapBuilderInputType;

/**
 * Restore partition information
 */
public class M_PartitionInfo {

  public final OlapBuilderInputType keyColumnType;
  public final String keyValue;
  public final String nameForStats;
  public final int backupId;

  public M_PartitionInfo( final OlapBuilderInputType keyColumnType, final String keyValue, final String nameForStats, final int backupId ) {
    this.keyColumnType = keyColumnType;
    this.keyValue = keyValue;
    this.nameForStats = nameForStats;
    this.backupId = backupId;
  }

  @Override
  public String toString( ) {
    return this.keyValue;
  }

}
