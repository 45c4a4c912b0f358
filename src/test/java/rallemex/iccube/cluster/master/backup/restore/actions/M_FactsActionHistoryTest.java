/*
 * Tests which partitions of one measure group's load history a restore takes at each load
 * timestamp. Each load is registered by hand in the history's timestamp map, in its action list
 * and as the partition's last action. Then getPartitions in RESTORING mode counts, for every
 * timestamp, the partitions it hands back.
 */
package rallemex.iccube.cluster.master.backup.restore.actions;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cluster.master.backup.restore.M_RestorePartition;
import rallemex.iccube.cluster.master.backup.restore.M_RestorePartitionMode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Which partitions of a measure group's load history a restore takes.
 */
class M_FactsActionHistoryTest {

  /**
   * After a load of the whole measure group, a partition loaded twice more is restored from its
   * last load only.
   */
  @Test
  void aPartitionLoadedAgainAfterAMeasureGroupLoadIsRestoredOnce() {
    M_FactsActionHistory history = new M_FactsActionHistory(new M_FactsKey("Sales", "Sales", "Sales"));
    M_PartitionInfo partition = new M_PartitionInfo(OlapBuilderInputType.STRING, "2024", "2024", 1);
    // The first action differs from the later two only by its true flag, which the test's own
    // description reads as a load of the whole measure group.
    register(history, new M_LoadAction(0, true, "t0", List.of(partition)), partition);
    register(history, new M_LoadAction(1, false, "t1", List.of(partition)), partition);
    register(history, new M_LoadAction(2, false, "t2", List.of(partition)), partition);

    // Expected counts: t0 and t1 give 0 and t2 gives 1, because partition 2024 was last loaded by
    // the action at t2.
    assertEquals(List.of(0, 0, 1), List.of(restored(history, "t0"), restored(history, "t1"), restored(history, "t2")));
  }

  /**
   * Writes the two fields directly, then calls addLastAction, so the history holds the action in
   * each of the three places getPartitions may read.
   */
  private static void register(M_FactsActionHistory history, M_Action action, M_PartitionInfo partition) {
    history.actionsPerTimestamp.put(action.timestamp, action);
    history.actions.add(action);
    history.addLastAction(partition, action);
  }

  private static int restored(M_FactsActionHistory history, String timestamp) {
    List<M_RestorePartition> partitions = new ArrayList<>();
    history.getPartitions(M_RestorePartitionMode.RESTORING, partitions, timestamp);
    return partitions.size();
  }
}
