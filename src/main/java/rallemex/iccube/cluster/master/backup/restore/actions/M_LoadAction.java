/*
 * History entry for a load; the caller decides whether it covers the whole measure group, in which
 * case addLastAction lets it override every partition.
 */
package rallemex.iccube.cluster.master.backup.restore.actions;

import java.util.List;

/**
 * Load backup const data
 */
public class M_LoadAction extends M_Action {

  public M_LoadAction( final int seqId, final boolean forMeasureGroup, final String timestamp, final List<M_PartitionInfo> infos ) {
    super( seqId, timestamp, forMeasureGroup, infos );
  }

  @Override
  public String type( ) {
    return "LOAD";
  }

  @Override
  public boolean isLoad( ) {
    return true;
  }

  @Override
  public String toString( ) {
    return this.timestamp + " LOAD" + ( this.forMeasureGroup ? "_MEASURE_GROUP" : "" );
  }

}
