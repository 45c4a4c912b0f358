/*
 * Common shape of one backup history entry: a sequence number and a timestamp, whether it spans
 * the whole measure group or single partitions, and the partitions it touched; subclasses tell
 * load from unload.
 */
package rallemex.iccube.cluster.master.backup.restore.actions;

import java.util.List;

/**
 * Base class for backup const data
 */
public abstract class M_Action {

  public final int seqId;
  public final String timestamp;
  public final boolean forMeasureGroup;
  public final List<M_PartitionInfo> infos;
  /**
   * Set by the facts history once every partition of this load has been superseded and compacted.
   */
  public volatile boolean compacted;

  public M_Action( final int seqId,
                   final String timestamp,
                   final boolean forMeasureGroup,
                   final List<M_PartitionInfo> infos ) {
    this.seqId = seqId;
    this.timestamp = timestamp;
    this.forMeasureGroup = forMeasureGroup;
    this.infos = infos;
  }

  public boolean forMeasureGroup( ) {
    return this.forMeasureGroup;
  }

  public abstract String type( );

  public abstract boolean isLoad( );

}
