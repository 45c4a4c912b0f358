/*
 * Builds, at construction, a history of load and unload actions for each cube and measure group
 * found in a backup directory. The root's own facts metadata is registered as a load; unless the
 * mode is INITIAL_LOAD, each activity directory listed by S_BackupHelper is then parsed according
 * to the command in its meta-info.txt. Histories are indexed twice: once by facts key across all
 * timestamps, and once per timestamp (the directory name), so getRestoringPartitions can answer
 * for a single backup or activity. Every parsed directory must contain a valid.icc-marker file.
 */
package rallemex.iccube.cluster.master.backup.restore;

import rallemex.common.fs.CdVFileSystem;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.cluster.master.backup.restore.actions.M_Action;
import rallemex.iccube.cluster.master.backup.restore.actions.M_FactsActionHistory;
import rallemex.iccube.cluster.master.backup.restore.actions.M_FactsKey;
import rallemex.iccube.cluster.master.backup.restore.actions.M_LoadAction;
import rallemex.iccube.cluster.master.backup.restore.actions.M_PartitionInfo;
import rallemex.iccube.cluster.master.backup.restore.actions.M_UnloadAction;
import rallemex.iccube.cluster.master.backup.save.M_BackupPartitionCompacter;
import rallemex.iccube.cluster.shared.backup.S_BackupHelper;
import rallemex.iccube.cluster.shared.backup.S_RestoreMode;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class M_RestorePartitionManager {
  private final CdVFileSystem vfs;
  private final String schemaName;
  private final File root;
  /**
   * One history per cube and measure-group key, accumulating actions in registration order across
   * the root and its activities.
   */
  private final Map<M_FactsKey, M_FactsActionHistory> histories = new HashMap<>();
  /**
   * Maps a directory name to the histories touched there; each facts key may appear only once per
   * timestamp.
   */
  private final Map<String, Map<M_FactsKey, M_FactsActionHistory>> historiesPerTimestamp = new HashMap<>();

  public M_RestorePartitionManager(CdVFileSystem vfs, String schemaName, S_RestoreMode mode, File root) throws IOException {
    this.vfs = vfs;
    this.schemaName = schemaName;
    this.root = root;
    //--------------------
    if (!new File(root, "valid.icc-marker").exists()) {
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "invalid backup directory [" + schemaName + "] [" + root.getName() + "]");
    }

    // The root itself is registered as a whole-partition load, not a measure-group load, and its
    // directory name is the timestamp of that first action.
    parseMetaInformation(root, true, false);
    // In INITIAL_LOAD mode activities are skipped, so every history holds only the root's load
    // action.
    if (S_RestoreMode.INITIAL_LOAD != mode) {
      File[] activities = S_BackupHelper.activities(vfs, root, true);
      for (File activity : activities) {
        parseMetaInformationForActivity(activity);
      }
    }
    log(schemaName, "", histories);
  }

  private void parseMetaInformationForActivity(File activity) throws IOException {
    if (!new File(activity, "valid.icc-marker").exists()) {
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, "invalid backup activity directory [" + schemaName + "] [" + activity.getName() + "]");
    }

    File file = new File(activity, "meta-info.txt");
    List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    //------------
    String command = lines.remove(0);
    //------------
    boolean loadP = "LOAD_PARTITIONS".equals(command);
    boolean loadMG = "LOAD_MEASURE_GROUP".equals(command);
    boolean load = loadP | loadMG;
    boolean unload = "UNLOAD_PARTITIONS".equals(command);
    // Any other command registers nothing, so that activity's timestamp returns no restoring
    // partitions.
    if (load || unload) {
      parseMetaInformation(activity, load, loadMG);
    }
  }

  public CdVFileSystem getVfs() {
    return vfs;
  }

  /**
   * Resolves root/activities/<timestamp> and registers it after construction; an activity that was
   * already parsed makes registerActions throw for any facts key it contains.
   */
  public void parseMetaInformationForActivity(String timestamp) throws IOException {
    File activities = new File(root, "activities");
    File file = new File(activities, timestamp);

    parseMetaInformationForActivity(file);
  }

  private static void log(String schema, String kind, Map<M_FactsKey, M_FactsActionHistory> actions) {
    Collection<M_FactsActionHistory> historyValues = actions.values();
    // Nothing is logged when no history exists.
    if (historyValues.isEmpty()) {
      return;
    }

    // -----------
    StringBuilder info = new StringBuilder();

    for (M_FactsActionHistory history : historyValues) {
      info.append("\n[cube:")
          .append(history.key.cube)
          .append("] [measureGroup:")
          .append(history.key.measureGroup)
          .append("] [measureGroupF:")
          .append(history.key.measureGroupF)
          .append("]");

      // Each action is logged with its timestamp, its type and, for measure-group loads, a marker,
      // followed by one line per partition.
      for (M_Action action : history.actions) {
        info
            .append("\n  [")
            .append(action.timestamp)
            .append("] ")
            .append(action.type())
            .append(action.forMeasureGroup() ? " (MEASURE_GROUP)" : "");

        for (M_PartitionInfo partition : action.infos) {
          info
              .append("\n    ")
              .append(partition.nameForStats)
              .append(", ")
              .append("[")
              .append(partition.keyColumnType)
              .append("]")
              .append(", ")
              .append(partition.keyValue)
              .append(", ")
              .append(partition.backupId);
        }
      }
    }

    // -----------
    Logger logger = OlapLoggers.BACKUP_X;
    logger.info("[backup] load/unload partition history [" + schema + "]" + kind + info.toString());
  }

  /**
   * The root parameter shadows the field and can be an activity directory; its facts/meta-info.txt
   * is always read.
   */
  private void parseMetaInformation(File root, boolean loaded, boolean forMeasureGroup) {
    // 1. Facts
    File facts = new File(root, "facts");

    File factsMeta = new File(facts, "meta-info.txt");
    M_RestorePartitions factsPartitions = M_RestorePartitions.restore(factsMeta);

    File m2mMeta = new File(facts, "meta-info-m2m.txt");
    // The many-to-many file is optional, but only an empty one is accepted; any entry means the
    // old format and fails the restore.
    if (m2mMeta.exists()) {
      M_RestoreMany2ManyMeasureGroups m2m = M_RestoreMany2ManyMeasureGroups.restore(m2mMeta);
      if (!m2m.isEmpty()) {
        throw new RuntimeException("Backup with many-2-many old format not supported.");
      }
    }

    // The directory name becomes the timestamp of every action registered here.
    registerActions(root.getName(), loaded, forMeasureGroup, factsPartitions);
  }

  private void registerActions(String timestamp, boolean loaded, boolean forMeasureGroup, M_RestorePartitions factsPartitions) {
    List<M_RestorePartitions.Cube> cubes = factsPartitions.getCubes();
    for (M_RestorePartitions.Cube cube : cubes) {
      for (M_RestorePartitions.MeasureGroup measureGroup : cube.getMeasureGroups()) {
        List<M_RestorePartitions.Partition> partitions = measureGroup.getPartitions();

        registerActions(cube.getName(), measureGroup.getName(), measureGroup.getNameF(), timestamp, loaded, forMeasureGroup, partitions);
      }
    }
  }

  private void registerActions(
      String cube,
      String measureGroup,
      String measureGroupF,
      String timestamp,
      boolean loaded,
      boolean forMeasureGroup,
      List<M_RestorePartitions.Partition> partitions
  ) {
    M_FactsKey key = new M_FactsKey(cube, measureGroup, measureGroupF);

    List<M_PartitionInfo> partitionInfos = new ArrayList<>();
    for (M_RestorePartitions.Partition partition : partitions) {
      partitionInfos.add(
          new M_PartitionInfo(
              partition.getKeyColumnType(),
              partition.getKeyValue(),
              partition.getNameForStats(),
              partition.getID()
          )
      );
    }

    M_FactsActionHistory factsHistory = histories.computeIfAbsent(key, M_FactsActionHistory::new);
    //---------------------
    M_Action action;
    if (loaded) {
      // The index is the number of earlier actions for this key, so the root load gets 0 and the
      // next activity touching the key gets 1.
      action = new M_LoadAction(factsHistory.actions.size(), forMeasureGroup, timestamp, partitionInfos);
    } else {
      action = new M_UnloadAction(factsHistory.actions.size(), timestamp, partitionInfos);
    }
    factsHistory.actionsPerTimestamp.put(action.timestamp, action);

    factsHistory.actions.add(action);
    // Every partition in the action is passed to addLastAction together with this action.
    for (M_PartitionInfo partitionInfo : partitionInfos) {
      factsHistory.addLastAction(partitionInfo, action);
    }
    //---------------------
    Map<M_FactsKey, M_FactsActionHistory> tsHistories = historiesPerTimestamp.computeIfAbsent(timestamp, k -> new HashMap<>());
    // A second registration of the same key under one timestamp, such as parsing the same
    // directory twice, throws an internal error.
    if (tsHistories.put(factsHistory.key, factsHistory) != null) {
      throw new RuntimeException("internal error: unexpected history for [ " + factsHistory.key + " ] [ " + timestamp + " ]");
    }
  }

  public String getSchemaName() {
    return schemaName;
  }

  public File getRoot() {
    return root;
  }

  /**
   * Visits the histories in HashMap order, which is unspecified.
   */
  public void forEachCompactingPartitions(M_BackupPartitionCompacter compacter) {
    for (M_FactsActionHistory factsHistory : histories.values()) {
      factsHistory.forEachCompactingPartitions(compacter);
    }
  }

  public List<M_RestorePartition> getRestoringPartitions(String timestamp) {
    return getRestoringPartitions_new(timestamp);
  }

  private List<M_RestorePartition> getRestoringPartitions_new(String timestamp) {
    List<M_RestorePartition> partitions = new ArrayList<>();
    // An unknown timestamp yields an empty list rather than null.
    Map<M_FactsKey, M_FactsActionHistory> factsHistories = historiesPerTimestamp.get(timestamp);
    if (factsHistories != null) {
      for (M_FactsActionHistory history : factsHistories.values()) {
        // Each history appends its partitions in RESTORING mode to the shared list.
        history.getPartitions(M_RestorePartitionMode.RESTORING, partitions, timestamp);
      }
    }
    return partitions;
  }
}
