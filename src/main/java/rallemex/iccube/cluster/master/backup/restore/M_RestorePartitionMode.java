/*
 * Selects whether histories report partitions for restoring or for compacting.
 */
package rallemex.iccube.cluster.master.backup.restore;

public enum M_RestorePartitionMode {
  RESTORING,
  COMPACTING,
}
