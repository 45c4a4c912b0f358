/*
 * Tracks, for one cube and measure group, which backup actions are still current, and picks the
 * partitions to restore or to compact. addLastAction records the latest group-wide action and the
 * latest action for each partition key. isPartitionLoadedOrDeletedAfter compares an action's seqId
 * against those records to tell whether its partitions were superseded. getPartitions keeps the
 * current partitions when restoring and the superseded ones when compacting, and
 * forEachCompactingPartitions hands each older load's superseded partitions to the compacter. The
 * actions list and the timestamp map are public and are not filled within this class.
 */
package rallemex.iccube.cluster.master.backup.restore.actions;

import rallemex.iccube.cluster.master.backup.restore.M_RestorePartition;
import rallemex.iccube.cluster.master.backup.restore.M_RestorePartitionMode;
import rallemex.iccube.cluster.master.backup.save.M_BackupPartitionCompacter;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * History of backup const data for facts (partitions)
 */
public class M_FactsActionHistory {

  public final M_FactsKey key;
  /**
   * Used by the public getPartitions to find an action by its timestamp; an unknown timestamp adds
   * nothing to the list.
   */
  public final Map<String, M_Action> actionsPerTimestamp;
  /**
   * Latest per-partition action, keyed by partition key value; lastAction holds the latest
   * group-wide one.
   */
  private final Map<String, M_Action> lastActions;
  public List<M_Action> actions;
  private M_Action lastAction;

  /* __________________________________________________________________________
   *
   */

  public M_FactsActionHistory( final M_FactsKey key ) {
    this.key = key;
    this.actionsPerTimestamp = new HashMap<>( );
    this.lastActions = new HashMap<>( );
    this.actions = new ArrayList<>( );
    this.lastAction = null;
  }

  /* __________________________________________________________________________
   *
   */

  public void forEachCompactingPartitions( final M_BackupPartitionCompacter compacter ) {
    // The loop stops before the last action, so the newest entry in the list is never compacted
    // here.
    for ( int ii = 0; ii < actions.size( ) - 1; ii++ ) {
      final M_Action action = actions.get( ii );
      if ( action.isLoad( ) && !action.compacted ) {
        // COMPACTING keeps only the partitions touched again after this load; a null result means
        // none were.
        final List<M_RestorePartition> partitions = getPartitions( M_RestorePartitionMode.COMPACTING, null, action, action.seqId );
        if ( partitions != null ) {
          compacter.compactPartitions( action.timestamp, partitions );
          // The load is marked compacted only once all of its partitions are superseded: with 3
          // infos and 2 superseded, those 2 are compacted now, but the load stays open and is
          // visited again on the next pass.
          if ( partitions.size( ) == action.infos.size( ) ) {
            action.compacted = true;
          }
        }
      }
    }
  }

  /* __________________________________________________________________________
   *
   */

  public void getPartitions( final M_RestorePartitionMode mode, final List<M_RestorePartition> partitions, final String timestamp ) {
    final M_Action action = actionsPerTimestamp.get( timestamp );
    if ( action != null ) {
      getPartitions( mode, partitions, action, action.seqId );
    }
  }

  /**
   * A list is created only when the first partition is kept, so null comes back when the caller
   * passed null and nothing is kept.
   */
  private List<M_RestorePartition> getPartitions( final M_RestorePartitionMode mode, @Nullable List<M_RestorePartition> partitions, final M_Action action, final int seqId ) {
    final Logger LOGGER = OlapLoggers.BACKUP_X.isTraceEnabled( ) ? OlapLoggers.BACKUP_X : null;

    if ( mode == M_RestorePartitionMode.COMPACTING && LOGGER != null ) {
      LOGGER.trace( "[backup] [cube:" + key.cube + "] [measureGroup:" + key.measureGroup + "] [" + action.timestamp + "]" );
    }

    for ( final M_PartitionInfo info : action.infos ) {
      final boolean loadedOrDeletedAfter = isPartitionLoadedOrDeletedAfter( action.seqId, info.keyValue );

      final boolean keep;
      // The two modes are complements: RESTORING keeps the partitions not replaced since this
      // action, and COMPACTING keeps exactly those that were.
      switch ( mode ) {
        case RESTORING:
          keep = !loadedOrDeletedAfter;
          break;
        case COMPACTING:
          keep = loadedOrDeletedAfter;
          break;
        default:
          throw new RuntimeException( "internal error: unexpected restore mode [" + mode + "]" );
      }

      if ( keep ) {
        if ( LOGGER != null ) {
          if ( mode != M_RestorePartitionMode.COMPACTING ) {
            LOGGER.trace( "[backup] [cube:" + key.cube + "] [measureGroup:" + key.measureGroup + "] [partition:" + info.keyValue + "] SELECTED" );
          }
          else {
            LOGGER.trace( "[backup] [cube:" + key.cube + "] [measureGroup:" + key.measureGroup + "] [partition:" + info.keyValue + "] SELECTED" );
          }
        }

        if ( partitions == null ) {
          partitions = new ArrayList<>( );
        }
        // The info's backupId becomes the restore partition's id, and the cube and measure-group
        // names come from this history's key.
        partitions.add( new M_RestorePartition( key.cube, key.measureGroup, key.measureGroupF, info.backupId, info.nameForStats, info.keyColumnType, info.keyValue ) );
      }
      else {
        if ( LOGGER != null ) {
          if ( mode != M_RestorePartitionMode.COMPACTING ) {
            LOGGER.trace( "[backup] [cube:" + key.cube + "] [measureGroup:" + key.measureGroup + "] [partition:" + info.keyValue + "] IGNORED" );
          }
          else {
            LOGGER.trace( "[backup] [cube:" + key.cube + "] [measureGroup:" + key.measureGroup + "] [partition:" + info.keyValue + "] IGNORED" );
          }
        }
      }
    }

    return partitions;
  }

  /* __________________________________________________________________________
   *
   */

  public boolean isPartitionLoadedOrDeletedAfter( final int seqId, final String keyValue ) {
    return isPartitionLoadedOrDeletedAfter_new( seqId, keyValue );
  }

  // a later measure-group wide action or a later per-partition one both count
  private boolean isPartitionLoadedOrDeletedAfter_new( final int seqId, final String keyValue ) {
    // A later measure-group-wide action or a later action on this partition both count.
    // Example: group-wide seqId 5 and a partition unloaded at seqId 7, queried with seqId
    // 6, gives true.
    if ( lastAction != null && lastAction.seqId > seqId ) {
      return true;
    }

    final M_Action action = lastActions.get( keyValue );
    return action != null && action.seqId > seqId;
  }

  /* __________________________________________________________________________
   *
   */

  public void addLastAction( final M_PartitionInfo partition, final M_Action action ) {
    // A group-wide action replaces a single shared entry, so it counts against every partition key
    // at once.
    if ( action.forMeasureGroup ) {
      lastAction = action;
    }
    else {
      // compute with a function that ignores the old value acts as a put, so the last call for a
      // key wins whatever its seqId; the after-test only sees the newest action when actions
      // arrive in seqId order.
      lastActions.compute( partition.keyValue, ( pK, pAction ) -> action );
    }
  }

}
