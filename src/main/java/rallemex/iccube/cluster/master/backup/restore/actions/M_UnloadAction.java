/*
 * History entry for an unload; it is always per partition, so addLastAction records it under each
 * partition's key rather than as a group-wide action.
 */
package rallemex.iccube.cluster.master.backup.restore.actions;

import java.util.List;

/**
 * Unload backup const data.
 */
public class M_UnloadAction extends M_Action {

  public M_UnloadAction( final int seqId, final String timestamp, final List<M_PartitionInfo> infos ) {
    super( seqId, timestamp, false, infos );
  }

  @Override
  public String type( ) {
    return "UNLOAD";
  }

  @Override
  public boolean isLoad( ) {
    return false;
  }

  @Override
  public String toString( ) {
    return this.timestamp + " UNLOAD";
  }

}
