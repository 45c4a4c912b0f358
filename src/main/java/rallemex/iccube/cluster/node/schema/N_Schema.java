/*
 * Keeps the node-side state of one schema: a map of measure groups built for full load, plus a
 * second map of measure groups created on demand while partitions are being loaded. Build
 * callbacks such as createFactPage, getFactPage, onTableRowsProcessingCompleted and
 * onProcessFactsCompleted pick one of the two maps through the context's isLoadPartitions flag.
 * Partition-load groups are handed to adoptPartitions and then dropped when
 * onSchemaPartitionsLoaded or onSchemaPartitionsLoadedOnError clears their map. Query-time calls
 * pass through to the measure group. The fast crossjoin methods compute reducing bitmaps per tuple
 * set, feed small results into each group's global filter and spread single-element results to the
 * other sets. Categories are delegated to a category manager.
 */
package rallemex.iccube.cluster.node.schema;

import rallemex.common.collection.CdArrayList;
import rallemex.common.collection.CdArrays;
import rallemex.common.collection.CdPair;
import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupManager;
import rallemex.iccube.cluster.node.context.N_ApplicationContext;
import rallemex.iccube.cluster.node.context.N_FastCrossjoinContext;
import rallemex.iccube.cluster.node.context.N_MdxRequestContext;
import rallemex.iccube.cluster.node.context.N_OlapContextLoggers;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextKind;
import rallemex.iccube.cluster.shared.schema.S_CategoryDef;
import rallemex.iccube.cluster.shared.schema.S_CubeDef;
import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.cluster.shared.schema.S_HierarchyDimensionality;
import rallemex.iccube.cluster.shared.schema.S_HollowUpdate;
import rallemex.iccube.cluster.shared.schema.S_IncrLoadDimensionUpdateDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaRef;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.iccube.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjBitmap;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjTupleListReducer;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchemaDumpIndexHierarchies;
import rallemex.iccube.olap.schema.OlapSchemaInformationForTests;
import rallemex.iccube.olap.schema.stats.OlapCategoryStats;
import rallemex.iccube.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.iccube.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.iccube.olap.schema.stats.OlapStatsContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class N_Schema {

  /**
   * Result returned by fastcrossjoin_reduce when a tuple set reduces to nothing or the context
   * asks to stop: an empty reducer list with a redundant-reducing count of zero. The instance is
   * shared, so callers must not modify the list.
   */
  private static final CdPair<List<CjTupleListReducer>, Integer> EMPTY_RES = new CdPair<>(Collections.emptyList(), 0);
  /**
   * Identity ordering for a single reducer, which skips the sort in getSortedBitmapsPositions. It
   * is one shared array, so callers of that method must not write into the result.
   */
  private static final int[] SORTED_SIZE_ONE = {0};

  private final N_ApplicationContext appContext;
  private final S_SchemaDef schemaDef;
  /**
   * Full-load measure groups keyed by reference. Entries are only added in the constructor; every
   * other method reads it, and a lookup that misses is turned into an internal-error exception.
   */
  private final Map<S_MeasureGroupRef, N_MeasureGroup> measureGroups = new HashMap<>();
  /**
   * Measure groups for an ongoing partition load, created lazily by
   * createMeasureGroupForLoadPartitions and emptied when the partitions are loaded or fail. It is
   * a concurrent map, and creation takes a lock on it, so lookups without the lock can run
   * alongside a creation.
   */
  private final Map<S_MeasureGroupRef, N_MeasureGroup> measureGroupsForLoadPartitions = new ConcurrentHashMap<>();

  /**
   * Owns the categories registered through createCategory and answers lookupCategory and
   * createCategoryStats.
   */
  private final N_SchemaCategoryManager categoryManager;

  /**
   * Builds a FULL_LOAD measure group for every measure group definition of every cube. If two
   * definitions share a reference, the later one replaces the earlier one in the map.
   */
  public N_Schema(N_ApplicationContext appContext, S_SchemaDef schemaDef) {
    this.appContext = appContext;
    this.schemaDef = schemaDef;

    for (S_CubeDef cubeDef : schemaDef.getAllCubes()) {
      for (S_MeasureGroupDef measureGroupDef : cubeDef.getAllMeasureGroups()) {
        S_MeasureGroupRef measureGroupRef = measureGroupDef.getRef();
        N_MeasureGroup measureGroup = N_MeasureGroup.create(S_BuildSchemaContextKind.FULL_LOAD, schemaDef, cubeDef, measureGroupDef);
        measureGroups.put(measureGroupRef, measureGroup);
      }
    }

    categoryManager = new N_SchemaCategoryManager();

    // Registration is the last step, so the schema object only receives this instance once both
    // maps and the category manager are set.
    schemaDef.getRef().getSchema().registerNSchema(this);
  }

  public void onSchemaStartedPhaseI(String command) {
    onSchemaStartedPhaseN("I", command);
  }

  public void onSchemaStartedPhaseII(String command) {
    onSchemaStartedPhaseN("II", command);
  }

  /**
   * Logs the partition-load groups present at the start of a phase; with groups Sales and Stock
   * the list prints as "Sales,Stock," with a trailing comma, and as empty brackets when the map is
   * empty.
   */
  private void onSchemaStartedPhaseN(String phase, String command) {
    int size = measureGroupsForLoadPartitions.size();
    StringBuilder sb = new StringBuilder();
    if (size > 0) {
      measureGroupsForLoadPartitions.forEach((groupRef, group) -> sb.append(groupRef.getMeasureGroupName()).append(","));
    }
    OlapLoggers.BUILDER.info("[facts] " + command + " (PHASE-" + phase + ") schema [" + getName() +
      "] measure-groups-for-load-partitions [" + size + "] ["+sb+"]");
  }

  /**
   * Lets each partition-load group finish its load, then empties the map so the next partition
   * load starts from freshly created groups. The full-load groups are not touched.
   */
  public void onSchemaPartitionsLoaded() {
    for (N_MeasureGroup measureGroup : measureGroupsForLoadPartitions.values()) {
      measureGroup.onSchemaPartitionsLoaded();
    }

    OlapLoggers.BUILDER.info("[facts] schema [" + getName() + "]" +
        " clear its measure-groups-for-load-partitions (loaded)");

    // Clearing after the loop means a group added concurrently during the loop would be dropped
    // without its callback.
    measureGroupsForLoadPartitions.clear();
  }

  /**
   * Same sequence as onSchemaPartitionsLoaded, but each group gets the file cleaner so it can hand
   * over the files of the failed load before the map is cleared.
   */
  public void onSchemaPartitionsLoadedOnError() {

    OlapFileCleaner fileCleaner = appContext.getFileCleaner();
    for (N_MeasureGroup measureGroup : measureGroupsForLoadPartitions.values()) {
      measureGroup.onSchemaPartitionsLoadedOnError(fileCleaner);
    }

    OlapLoggers.BUILDER.info("[facts] schema [" + getName() + "]" +
        " clear its measure-groups-for-load-partitions (loaded-on-error)");

    measureGroupsForLoadPartitions.clear();
  }


  /**
   * Unloading only releases resources; the maps themselves keep their entries.
   */
  public void onSchemaUnloaded() {
    cleanupResources();
  }

  public S_SchemaRef getSchemaRef() {
    return schemaDef.getRef();
  }

  public S_SchemaDef getSchemaDef() {
    return schemaDef;
  }

  public String getName() {
    return schemaDef.getName();
  }

  /**
   * Linear scan comparing cube name and measure group name, since the caller has names rather than
   * a reference. It throws rather than returning null when nothing matches.
   */
  public N_MeasureGroup getMeasureGroupForFullLoadRestore(String cubeName, String measureGroupName) {
    for (N_MeasureGroup measureGroup : measureGroups.values()) {
      if (measureGroup.getCubeName().equals(cubeName) && measureGroup.getName().equals(measureGroupName)) {
        return measureGroup;
      }
    }

    throw new RuntimeException("internal error: missing measure group [" + cubeName + "] [" + measureGroupName +
        "] in schema [" + getName() + "] for restoring partitions (full load)");
  }

  /**
   * Searches only the partition-load map, so it works only between the creation of those groups
   * and the clear done by onSchemaPartitionsLoaded or its error variant.
   */
  public N_MeasureGroup getMeasureGroupForLoadPartitionsRestore(String cubeName, String measureGroupName) {
    for (N_MeasureGroup measureGroup : measureGroupsForLoadPartitions.values()) {
      if (measureGroup.getCubeName().equals(cubeName) && measureGroup.getName().equals(measureGroupName)) {
        return measureGroup;
      }
    }

    throw new RuntimeException("internal error: missing measure group [" + cubeName + "] [" + measureGroupName +
        "] in schema [" + getName() + "] for restoring partitions (load partitions)");
  }

  /**
   * Releases files of both full-load and partition-load groups, then removes the schema's
   * memory-mapped directory if the fact list factory has one. The maps are not emptied here.
   */
  public void cleanupResources() {

    OlapLoggers.GENERAL.info("[builder] cleanup resources for schema [" + getName() + "]");

    OlapFileCleaner fileCleaner = appContext.getFileCleaner();

    for (N_MeasureGroup measureGroup : measureGroups.values()) {

      OlapLoggers.GENERAL.debug("[builder] cleanup resources for schema [" + getName() + "] [" + measureGroup.getName() + "]");

      measureGroup.cleanupResources(fileCleaner);
    }
    // Partition-load groups own files of their own, so they are cleaned as well even if the load
    // never completed.
    for (N_MeasureGroup measureGroup : measureGroupsForLoadPartitions.values()) {

      OlapLoggers.GENERAL.debug("[builder] cleanup resources for schema [" + getName() + "] [" + measureGroup.getName() + "]");

      measureGroup.cleanupResources(fileCleaner);
    }

    // The mmap directory belongs to the schema as a whole, which is why it is removed after every
    // group has released its files.
    IOlapFactListFactory factsColumnListFactory = schemaDef.getFactsColumnListFactory();
    File mmapDirectory = factsColumnListFactory.getMmapDirectory();

    if (mmapDirectory != null) {
      OlapLoggers.GENERAL.debug("[mmap] schema [" + getName() + "] deleting [" + mmapDirectory.getAbsolutePath() + "]");

      // A directory that cannot be deleted now, for example one whose files are still mapped, is
      // registered with the file cleaner so it can be removed later instead of being left behind.
      boolean deleted = CdVFileSystemUtils.deleteQuietly(mmapDirectory);
      if (!deleted) {
        fileCleaner.register(mmapDirectory);
      }

      OlapLoggers.GENERAL.debug("[mmap] schema [" + getName() + "] deleted [" + deleted + "] [" + mmapDirectory.getAbsolutePath() + "]");
    }
  }

  /**
   * Works on the full-load group only; a missing group is an internal error, not a no-op.
   */
  public void clearOnIncrLoadFullReload(S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef) {
    N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);

    if (measureGroup == null) {
      throw new RuntimeException("internal error: missing measure group [" + measureGroupRef + "] in schema [" + getName() + "] for clear-on-incr-load-full-reload");
    }

    OlapFileCleaner fileCleaner = appContext.getFileCleaner();

    measureGroup.clearOnIncrLoadFullReload(fileCleaner);
  }

  /**
   * Removes the listed partitions from the full-load group, handing their files to the file
   * cleaner.
   */
  public void unloadPartitions(S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, List<S_FactPageRef> partitionRefs) {
    N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);

    if (measureGroup == null) {
      throw new RuntimeException("internal error: missing measure group [" + measureGroupRef + "] in schema [" + getName() + "] for unloading partitions");
    }

    OlapFileCleaner fileCleaner = appContext.getFileCleaner();

    measureGroup.unloadPartitions(fileCleaner, partitionRefs);
  }

  /**
   * Unloads the whole full-load group while keeping it in the map, so later lookups by reference
   * still succeed.
   */
  public void unloadMeasureGroup(S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef) {
    N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);

    if (measureGroup == null) {
      throw new RuntimeException("internal error: missing measure group [" + measureGroupRef + "] in schema [" + getName() + "] for unloading measure group");
    }

    OlapFileCleaner fileCleaner = appContext.getFileCleaner();

    measureGroup.unloadMeasureGroup(fileCleaner);
  }

  /**
   * Moves a freshly loaded partition from the partition-load group into the live full-load group
   * with the same reference. Both groups must exist, so this has to run before
   * onSchemaPartitionsLoaded clears the partition-load map.
   */
  public void adoptPartitions(S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, @Nullable S_FactPageRef partition, S_FactPageRef loadedPartition) {
    N_MeasureGroup existingMeasureGroup = measureGroups.get(measureGroupRef);
    if (existingMeasureGroup == null) {
      throw new RuntimeException("internal error: missing (existing) measure group [" + measureGroupRef + "] in schema [" + getName() + "] for adopting partitions");
    }

    N_MeasureGroup loadedMeasureGroup = measureGroupsForLoadPartitions.get(measureGroupRef);
    if (loadedMeasureGroup == null) {
      throw new RuntimeException("internal error: missing (loaded) measure group [" + measureGroupRef + "] in schema [" + getName() + "] for adopting partitions");
    }

    OlapFileCleaner fileCleaner = appContext.getFileCleaner();

    existingMeasureGroup.adoptPartitions(fileCleaner, loadedMeasureGroup, partition, loadedPartition);
  }

  /**
   * Looks up the full-load group and lets it fill the test information for one partition.
   */
  public void getInformationForPerformanceTests(OlapSchemaInformationForTests info, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef partitionRef) {
    N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);
    if (measureGroup == null) {
      throw new RuntimeException("internal error: missing measure group [" + measureGroupRef + "] in schema [" + getName() + "] for partition index ["+partitionRef+"]");
    }

    measureGroup.getInformationForPerformanceTests(info, partitionRef);
  }

  public void dumpIndex(FileOutputStream out, OlapSchemaDumpIndexHierarchies hierarchies,
                        S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef partitionRef) throws IOException {
    N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);
    if (measureGroup == null) {
      throw new RuntimeException("internal error: missing measure group [" + measureGroupRef + "] in schema [" + getName() + "] for partition index ["+partitionRef+"]");
    }

    measureGroup.dumpIndex(out, hierarchies, partitionRef);
  }

  /**
   * Per-partition statistics are computed by the full-load group; the level bitmap stats and the
   * partition stats list are filled in place.
   */
  public void createPartitionStats(OlapStatsContext context, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef partitionRef,
                                                OlapFactsLevelsBitmapsStats statsPerLevel, List<OlapFactsPartitionStats> partitionsStats,
                                                Set<OlapDimension> dimensions__) {
    N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);
    if (measureGroup == null) {
      throw new RuntimeException("internal error: missing measure group [" + measureGroupRef + "] in schema [" + getName() + "] for partition stats ["+partitionRef+"]");
    }

    measureGroup.createPartitionStats(context, statsPerLevel, partitionsStats, partitionRef, dimensions__);
  }

  /**
   * Incremental-load variant; it only appends to partitionsStats through the full-load group.
   */
  public void createIncrLoadPartitionStats(S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef partitionRef, List<OlapFactsPartitionStats> partitionsStats) {
    N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);
    if (measureGroup == null) {
      throw new RuntimeException("internal error: missing measure group [" + measureGroupRef + "] in schema [" + getName() + "] for incr. load partition stats ["+partitionRef+"]");
    }

    measureGroup.createIncrLoadPartitionStats(partitionsStats, partitionRef);
  }


  /**
   * Routes by build mode: a normal build creates the page in the full-load group, while a
   * partition load creates it in a partition-load group, which is created on first use. The empty
   * flag only reaches the group on the partition-load path.
   */
  public N_FactPage createFactPage(N_BuildFactContext context, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef factPageRef,
                                   boolean empty, int backupID, String nameForStats) {
    if (!context.isLoadPartitions()) {
      return doCreateFactPage(context, cubeRef, measureGroupRef, factPageRef, backupID, nameForStats);
    }

    return doCreateFactPageForLoadPartitions(context, cubeRef, measureGroupRef, factPageRef, empty, backupID, nameForStats);

  }

  private N_FactPage doCreateFactPage(N_BuildFactContext context, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                                      S_FactPageRef factPageRef, int backupID, String nameForStats) {
    N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);
    if (measureGroup == null) {
      throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing measure group [" + measureGroupRef + "]");
    }

    // Full-load pages are always created with empty set to false.
    N_FactPage factPage = measureGroup.createFactPage(context, cubeRef, measureGroupRef, factPageRef, false, backupID, nameForStats);
    return factPage;
  }


  public N_FactPage getFactPage(N_BuildFactContext context, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef factPageRef) {
    if (!context.isLoadPartitions()) {
      return doGetFactPage(cubeRef, measureGroupRef, factPageRef);
    }

    return doGetFactPageForLoadPartitions(cubeRef, measureGroupRef, factPageRef);
  }

  private N_FactPage doGetFactPage(S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef factPageRef) {
    N_FactPage factPage = getFactPage(measureGroups, schemaDef, cubeRef, measureGroupRef, factPageRef);
    return factPage;
  }

  /**
   * Shared by both build modes, with the map passed in. A page reference that already carries its
   * page object returns it directly, without touching the map; otherwise the group for the
   * reference is looked up and asked for the page.
   */
  private static N_FactPage getFactPage(Map<S_MeasureGroupRef, N_MeasureGroup> measureGroups, S_SchemaDef schemaDef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef factPageRef) {
    // Because of this shortcut, a reference that already carries its page never hits the
    // missing-group error.
    Object referenced = factPageRef.getReferenced();
    if (referenced != null) {
      return (N_FactPage) referenced;
    }

    N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);
    if (measureGroup == null) {
      throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing measure group [" + measureGroupRef + "]");
    }

    N_FactPage factPage = measureGroup.getFactPage(cubeRef, measureGroupRef, factPageRef);
    return factPage;
  }


  /**
   * Looks up without locking first, so only the first page of a measure group pays for the
   * synchronized creation.
   */
  private N_FactPage doCreateFactPageForLoadPartitions(N_BuildFactContext context, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                                                       S_FactPageRef factPageRef, boolean empty, int backupID, String nameForStats) {
    N_MeasureGroup measureGroup = measureGroupsForLoadPartitions.get(measureGroupRef);
    if (measureGroup == null) {
      measureGroup = createMeasureGroupForLoadPartitions(cubeRef, measureGroupRef);
    }

    N_FactPage factPage = measureGroup.createFactPage(context, cubeRef, measureGroupRef, factPageRef, empty, backupID, nameForStats);
    return factPage;
  }

  /**
   * Double-checked creation: a second lookup inside the lock ensures that two threads asking for
   * the same reference share one PARTITION_LOAD group instead of each building its own.
   */
  private N_MeasureGroup createMeasureGroupForLoadPartitions(S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef) {

    // The lock is the map object itself; the get inside it repeats the caller's check because
    // another thread may have inserted the group in between.
    synchronized (measureGroupsForLoadPartitions) {
      N_MeasureGroup measureGroup = measureGroupsForLoadPartitions.get(measureGroupRef);
      if (measureGroup == null) {
        S_CubeDef cubeDef = schemaDef.resolveCube(cubeRef);
        S_MeasureGroupDef measureGroupDef = cubeDef.getMeasureGroup(measureGroupRef);
        measureGroup = N_MeasureGroup.create(S_BuildSchemaContextKind.PARTITION_LOAD, schemaDef, cubeDef, measureGroupDef);

        OlapLoggers.BUILDER.info("[facts] schema [" + getName() + "]" +
            " create measure-groups-for-load-partitions for [" + measureGroupRef.getMeasureGroupName() + "]");

        measureGroupsForLoadPartitions.put(measureGroupRef, measureGroup);
      }

      return measureGroup;
    }
  }

  /**
   * Same lookup as doGetFactPage but against the partition-load map, so it fails if the group has
   * not been created by a prior createFactPage in this load.
   */
  private N_FactPage doGetFactPageForLoadPartitions(S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef factPageRef) {
    N_FactPage factPage = getFactPage(measureGroupsForLoadPartitions, schemaDef, cubeRef, measureGroupRef, factPageRef);
    return factPage;

  }


  /**
   * Applies an incremental dimension update. The schema definition is resized first, so that every
   * full-load group is notified only after that.
   */
  public void onDimensionChanged(N_BuildSchemaContext context, S_IncrLoadDimensionUpdateDef incrLoadUpdate, S_HollowUpdate hollowUpdate) {
    Logger logger = context.loggers().builder();
    if (logger.isInfoEnabled()) {
      logger.info("[builder] on-dimension-changed [schema:" + getName() + "]");
    }

    // Resizing before the loop means every group's onDimensionChanged runs after the new dimension
    // size is in place.
    schemaDef.resizeDimension(context, incrLoadUpdate);

    // Only full-load groups are notified; partition-load groups are not included.
    for (N_MeasureGroup measureGroup : measureGroups.values()) {
      measureGroup.onDimensionChanged(context, incrLoadUpdate, hollowUpdate);
    }
  }

  /**
   * Notifies the group that owns the page once the table rows of the page are processed.
   */
  public void onTableRowsProcessingCompleted(N_BuildSchemaContext context, S_MeasureGroupRef measureGroupRef, S_FactPageRef factPageRef) {
    OlapLoggers.BUILDER.info("[facts] table rows processing completed for schema [" + getName() + "] " + factPageRef);

    N_MeasureGroup measureGroup;

    // A missing full-load group is an internal error. During a partition load, a missing group
    // means no page was created for it, and the method just returns.
    if (!context.isLoadPartitions()) {
      measureGroup = measureGroups.get(measureGroupRef);
      if (measureGroup == null) {
        throw new RuntimeException("internal error: missing measure group [" + measureGroupRef + "] from schema [" + getName() + "]");
      }
    } else {
      measureGroup = measureGroupsForLoadPartitions.get(measureGroupRef);
    }

    // Reached with null only on the partition-load path.
    if (measureGroup == null) {
      return;
    }

    measureGroup.onTableRowsProcessingCompleted(context, factPageRef);
  }

  /**
   * Finishes fact processing for one group in the current build mode and then, if the context
   * carries a backup, saves that group's facts. The save only happens after processing, so it sees
   * the final indexes.
   */
  public void onProcessFactsCompleted(N_BuildSchemaContext context, S_MeasureGroupRef measureGroupRef, S_HierarchyDimensionality indexingHierarchies) {
    OlapLoggers.BUILDER.info("[facts] process completed for schema [" + getName() + "] [" + measureGroupRef.getMeasureGroupName() + "]");

    N_MeasureGroup measureGroup;

    if (!context.isLoadPartitions()) {
      measureGroup = measureGroups.get(measureGroupRef);
      if (measureGroup == null) {
        throw new RuntimeException("internal error: (facts) missing measure group [" + measureGroupRef + "] from schema [" + getName() + "]");
      }
    } else {
      measureGroup = measureGroupsForLoadPartitions.get(measureGroupRef);
    }

    if (measureGroup == null) {
      return;
    }

    measureGroup.onProcessFactsCompleted(context, indexingHierarchies);
    // With no backup in the context, nothing is saved.
    Object backup = context.getBackup();
    if (backup != null) {
      N_BackupManager backupManager = appContext.getBackupManager();
      backupManager.saveFacts(backup, measureGroup);
    }
  }

  /**
   * Incremental loads always work on the full-load group, whatever the load-partitions flag says.
   */
  public void onIncrLoadProcessFactsCompleted(N_BuildSchemaContext context, S_MeasureGroupRef measureGroupRef) {
    N_OlapContextLoggers loggers = context.loggers();

    Logger builder = loggers.builder();
    if (builder.isInfoEnabled()) {
      builder.info("[facts] incr. load process completed for schema [" + getName() + "] [" + measureGroupRef.getMeasureGroupName() + "]");
    }

    N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);
    if (measureGroup == null) {
      throw new RuntimeException("internal error: (facts) missing measure group [" + measureGroupRef + "] from schema [" + getName() + "]");
    }

    measureGroup.onIncrLoadProcessFactsCompleted(context);
  }

  /**
   * Full-load lookup used by query evaluation and as the resolver handed to
   * getSortedMeasureGroupsByRowSize; it throws instead of returning null.
   */
  public N_MeasureGroup getMeasureGroup(S_MeasureGroupRef measureGroupRef) {
    N_MeasureGroup measureGroup = measureGroups.get(measureGroupRef);
    if (measureGroup == null) {
      throw new RuntimeException("internal error: missing measure group [" + measureGroupRef + "] from schema [" + getName() + "]");
    }

    return measureGroup;
  }

  /**
   * Resolves through the manager's cluster reference, so the result is the full-load group
   * registered under that reference.
   */
  public N_MeasureGroup getMeasureGroup(OlapFactMeasureGroupBaseManager measureGroup) {
    S_MeasureGroupRef measureGroupRef = measureGroup.getClusterRef();
    return getMeasureGroup(measureGroupRef);
  }


  /**
   * Returns the columns of the first group the HashMap iteration yields; with several groups that
   * choice is unspecified, and with none it throws.
   */
  public OlapScalarEntityFactColumn[] factsColumnForTests__() {
    for (N_MeasureGroup measureGroup : measureGroups.values()) {
      return measureGroup.factsColumnForTests__();
    }
    throw new RuntimeException("internal error: cannot retrieve facts column");
  }


  /**
   * Resolves the full-load group, throwing if it is missing, and lets it build the filter; the
   * optional hierarchies, visual totals and sub-cubes are passed on as given.
   */
  public IOlapIteratorFilter<OlapMember> getFastNonEmptyFilter(N_MdxRequestContext context, GFContext dtContext,
                                                               S_MeasureGroupRef measureGroupRef, S_FactTupleDef tupleDef,
                                                               OlapMeasureMember measure, @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                                               @Nullable S_VisualTotalsDef visualTotals,
                                                               @Nullable List<S_RequestSubCubeDef> subCubes) {

    N_MeasureGroup measureGroup = getMeasureGroup(measureGroupRef);
    return measureGroup.getFastNonEmptyFilter(context, dtContext, tupleDef, measure, overwrittenHierarchies, visualTotals, subCubes);
  }

  /**
   * Evaluates one tuple for a measure in the full-load group that owns the measure.
   */
  public OlapScalarEntity evalTuple(N_MdxRequestContext context, GFContext dtContext,
                                    S_MeasureGroupRef measureGroupRef, S_FactTupleDef tupleDef,
                                    OlapMeasureMember measure, @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                    @Nullable S_VisualTotalsDef visualTotals,
                                    @Nullable List<S_RequestSubCubeDef> subCubes) {

    N_MeasureGroup measureGroup = getMeasureGroup(measureGroupRef);

    OlapScalarEntity res = measureGroup.evalTuple(context, dtContext, tupleDef, measure, overwrittenHierarchies, visualTotals, subCubes);

    return res;
  }


  /**
   * Prepares a fast crossjoin. Each tuple set gets a bitmap of the tuples that are non-empty in at
   * least one measure group. Sets are processed from smallest to largest so that small results
   * enter the global filters early. Single-element results are then spread back to sets processed
   * earlier. Sets that still hold more than one element are put into the context. The returned
   * list is indexed like tuplesList; an empty list means the crossjoin has no result.
   */
  public List<CjBitmap> fastcrossjoin_init(N_FastCrossjoinContext context,
                                           S_NonEmptyBehavior nonEmptyBehavior, OlapTupleDimensionality cjTupleDimensionality,
                                           List<S_FactTuplesDef> tuplesList,
                                           int limitSize) {

    CdArrayList<CjBitmap> newReducingBitmaps = new CdArrayList<>();
    // Groups are ordered by the context using their row size; the same order is used for every set
    // below.
    N_MeasureGroup[] sortedMeasuresGroups = context.getSortedMeasureGroupsByRowSize(nonEmptyBehavior, this::getMeasureGroup);

    int sizeOneBitmapPos = 0;
    // Positions holds tuplesList indexes ordered by set size: for sizes 10, 3 and 50 it is [1, 0,
    // 2].
    int[] positions = CdArrays.sortedBubblePositions(tuplesList.size(), (i, j) -> Integer.compare(tuplesList.get(i).size(), tuplesList.get(j).size()));

    // calculate the reducing bitmap of each tuple set, smallest sets first
    for (int arPos = 0; arPos < positions.length; arPos++) {
      // The sorted order only controls processing; bitmaps are stored under the original index.
      int actualPos = positions[arPos];

      S_FactTuplesDef tuples = tuplesList.get(actualPos);
      CjBitmap newReducingBitmap = fastcrossjoin_init_calc(context, cjTupleDimensionality, sortedMeasuresGroups, tuples, null);

      // Remembers the sorted position of the last set reduced to one element. It stays 0 when none
      // is found, or when the only one is the first in sorted order.
      sizeOneBitmapPos = newReducingBitmap.cardinality() == 1 ? arPos : sizeOneBitmapPos;
      if (newReducingBitmap.cardinality() == 0) { // there is an empty set, there will be NO result
        return Collections.emptyList();
      } else if (newReducingBitmap.cardinality() < 5) { // feed a global filter
        if (!(tuples.size() == 1 && tuples.get(0).isAll())) { // skip [All]
          // Every group gets the small bitmap, so later sets are computed against the restriction.
          Arrays.stream(sortedMeasuresGroups).forEach(measureGroup -> {
            measureGroup.fast_crossjoin_addToGlobalFilter(context, tuples, newReducingBitmap);
          });
        }
      }
      // Stored by original index so that the filtering loop below and the caller can pair bitmaps
      // with tuplesList.
      newReducingBitmaps.set(actualPos, newReducingBitmap);
    }

    // if there is at least a tuple with one element back-ward propagate
    if (sizeOneBitmapPos > 0) {
      // Sets processed before the last singleton were computed before it reached the global
      // filters, so they are recomputed; with sizes [10, 3, 50] and set 0 reduced to one element
      // at sorted position 1, set 1 is recomputed.
      if (!fastcrossjoin_applySizeOneBackwards(context, cjTupleDimensionality, sortedMeasuresGroups, tuplesList, positions, newReducingBitmaps, sizeOneBitmapPos)) {
        return Collections.emptyList(); // an empty set, there will be NO result
      }
    }

    // keep the tuple sets not reduced to a single element
    int setPos = 0;
    CdArrayList<S_FactTuplesDef> filteredTuples = new CdArrayList<>();
    for (int i = 0; i < tuplesList.size(); i++) {
      S_FactTuplesDef tuples = tuplesList.get(i);
      CjBitmap filter = newReducingBitmaps.get(i);
      // A null entry keeps the set with a null filter, and a set with more than one element is
      // kept in its filtered form. Sets reduced to one element are left out, because the global
      // filters already hold their value.
      if (filter == null || filter.cardinality() > 1) {
        filteredTuples.add(tuples.asFiltered(filter));
      }
    }

    // The context receives only the sets that still take part in the crossjoin.
    context.initSet(filteredTuples);

    // PRE-FETCHING or cache preparation (if possible)
    if (sortedMeasuresGroups.length == 1) {
      // Table preparation is only done when a single measure group is involved.
      sortedMeasuresGroups[0].fastcrossjoin_initTable(context);
    }

    // Singleton bitmaps stay in the result even though their sets were dropped from the context
    // set.
    return newReducingBitmaps;
  }

  /**
   * Recomputes the sets at sorted positions below sizeOneBitmapPos, using each old bitmap as the
   * filter. It returns false as soon as one becomes empty, and stores any bitmap whose size
   * changed. A set newly reduced to one element, or newly below 5 elements after having 5 or more,
   * is added to every group's global filter. If a new singleton was recorded, the pass repeats
   * over all positions.
   */
  private boolean fastcrossjoin_applySizeOneBackwards(N_FastCrossjoinContext context, OlapTupleDimensionality cjTupleDimensionality,
                                                      N_MeasureGroup[] sortedMeasuresGroups,
                                                      List<S_FactTuplesDef> tuplesList,
                                                      int[] positions, List<CjBitmap> newReducingBitmaps,
                                                      int sizeOneBitmapPos) {
    int lSizeOneBitmapPos = 0;
    // Only the sets before the last singleton in sorted order are revisited; later ones were
    // computed after that singleton was already in the filters.
    for (int arPos = 0; arPos < sizeOneBitmapPos; arPos++) {
      int actualPos = positions[arPos];

      S_FactTuplesDef tuples = tuplesList.get(actualPos);
      CjBitmap oldReducingBitmap = newReducingBitmaps.get(actualPos);

      CjBitmap newReducingBitmap = fastcrossjoin_init_calc(context, cjTupleDimensionality, sortedMeasuresGroups, tuples, oldReducingBitmap);
      if (newReducingBitmap.isEmpty()) {
        return false; // empty result
      } else if (newReducingBitmap.cardinality() != oldReducingBitmap.cardinality()) {
        newReducingBitmaps.set(actualPos, newReducingBitmap); // update reducing bitmap with the new one


        if (newReducingBitmap.cardinality() == 1) {
          lSizeOneBitmapPos = actualPos;

          // add to global filter - it could be better
          // the hard part is to add to cube-filter restricting the bitmap do NOT hit cube-evaluation
          CjBitmap bitmap = newReducingBitmap; // temp lambda replacement variable
          Arrays.stream(sortedMeasuresGroups).forEach(measureGroup -> {
            measureGroup.fast_crossjoin_addToGlobalFilter(context, tuples, bitmap);
          });
        } else if ((newReducingBitmap.cardinality() < 5) && (oldReducingBitmap.cardinality() >= 5)) {
          CjBitmap bitmap = newReducingBitmap; // temp lambda replacement variable
          Arrays.stream(sortedMeasuresGroups).forEach(measureGroup -> {
            measureGroup.fast_crossjoin_addToGlobalFilter(context, tuples, bitmap);
          });
        }
      }
    }

    // The flag holds the original index of the last new singleton, so the repeat runs when that
    // index is non-zero. Passing tuplesList.size() makes the next pass cover every sorted
    // position.
    if (lSizeOneBitmapPos > 0) {
      return fastcrossjoin_applySizeOneBackwards(context, cjTupleDimensionality, sortedMeasuresGroups, tuplesList, positions, newReducingBitmaps, tuplesList.size());
    }

    return true;
  }

  /**
   * Builds one set's reducing bitmap by asking the measure groups in row-size order. Each group
   * gets the bitmap built so far and the optional filter from an earlier pass, and returns the
   * updated bitmap.
   */
  private CjBitmap fastcrossjoin_init_calc(N_FastCrossjoinContext context, OlapTupleDimensionality cjTupleDimensionality,
                                           N_MeasureGroup[] sortedMeasuresGroups,
                                           S_FactTuplesDef tuples, @Nullable CjBitmap filter) {

    // ugly pre-init or set a starting point
    for (int j = 0; j < sortedMeasuresGroups.length; j++) {
      N_MeasureGroup measureGroup = sortedMeasuresGroups[j];
      measureGroup.fastcrossjoin_preInit(context, cjTupleDimensionality);
    }

    // Starts empty and is only filled by the groups.
    CjBitmap newReducingBitmap = CjBitmapHelper.createBitmap();
    for (int j = 0; j < sortedMeasuresGroups.length; j++) {
      N_MeasureGroup measureGroup = sortedMeasuresGroups[j];
      newReducingBitmap = measureGroup.fastcrossjoin_init(context, cjTupleDimensionality, tuples, filter, newReducingBitmap);
      // Once the bitmap holds as many elements as the set has tuples, every tuple is marked and
      // the remaining groups are skipped.
      if (newReducingBitmap.cardinality() == tuples.size()) {
        break;
      }
    }
    return newReducingBitmap;
  }


  /**
   * Runs a non-empty check for one tuple list over the range from start to end. The reducer
   * returned by each group is passed to the next one. Nothing is returned, so the caller only sees
   * what the groups write into the objects it passed.
   */
  public void fastcrossjoin_initReduce(N_FastCrossjoinContext context, S_NonEmptyBehavior nonEmptyBehavior, CjTupleListReducer isNotEmpty,
                                       int tupleListindex, int start, int end) {

    N_MeasureGroup[] sortedMeasuresGroups = context.getSortedMeasureGroupsByRowSize(nonEmptyBehavior, this::getMeasureGroup);

    // The range bitmap is created once and shared by every group.
    CjBitmap reducedBitmap = CjBitmapHelper.createBitmapSingleRange(start, end);

    // A stop request from the context ends the loop before the remaining groups are asked.
    for (int j = 0; (j < sortedMeasuresGroups.length) && !context.stopCalculating(); j++) {
      N_MeasureGroup measureGroup = sortedMeasuresGroups[j];
      isNotEmpty = measureGroup.fastcrossjoin_reduce(context, nonEmptyBehavior, false, tupleListindex, reducedBitmap, null, isNotEmpty);
    }
  }

  /**
   * Reduces each tuple reducer against every measure group, with singletons first and then the
   * rest by ascending size. A result with one element is added to a filter cache used by the
   * following reductions. The returned pair holds the new reducers in their original order and the
   * count from getNextRedundantReducing, or 0. A stop request and an empty set both return
   * EMPTY_RES, so the caller cannot tell them apart.
   */
  public CdPair<List<CjTupleListReducer>, Integer> fastcrossjoin_reduce(N_FastCrossjoinContext context,
                                                                        S_NonEmptyBehavior nonEmptyBehavior, int firstSetIndex,
                                                                        List<CjTupleListReducer> tuplesReducer,
                                                                        S_FactTupleDef filterMembers) {

    // The same row-size order is used for every reducer in this call.
    N_MeasureGroup[] sortedMeasuresGroups = context.getSortedMeasureGroupsByRowSize(nonEmptyBehavior, this::getMeasureGroup);

    // speed up join with lower cardinality bitmap sorting
    int[] tuplesReducerSortedIdx = getSortedBitmapsPositions(tuplesReducer);

    // Filled by original position, so the returned list lines up with tuplesReducer.
    List<CjTupleListReducer> newReducingList = new CdArrayList<>(tuplesReducer.size());

    // Starts from filterMembers and grows with every single-element result found during this call.
    N_FastCj_Cache filterCache = new N_FastCj_Cache(filterMembers);
    // Set only when the first processed reducer, which is a singleton if any exists, reduces to
    // one element.
    boolean mightBeRedundant = false;
    for (int redIndex = 0; redIndex < tuplesReducerSortedIdx.length; redIndex++) {
      int actualPosition = tuplesReducerSortedIdx[redIndex];

      CjTupleListReducer reducedBitmap = tuplesReducer.get(actualPosition);
      // Each reducer starts from an empty bitmap, which the groups then fill.
      CjTupleListReducer newReducingBitmap = CjBitmapHelper.createBitmap(); // no result yet

      for (int i = 0; i < sortedMeasuresGroups.length; i++) {
        if (context.stopCalculating()) {
          return EMPTY_RES;
        }
        N_MeasureGroup measureGroup = sortedMeasuresGroups[i];
        // The index passed to the group is offset by firstSetIndex, so it addresses the set in the
        // context's initial sets.
        newReducingBitmap = measureGroup.fastcrossjoin_reduce(context, nonEmptyBehavior, true, firstSetIndex + actualPosition, reducedBitmap, filterCache, newReducingBitmap);

        // Reaching the input's cardinality means every element has already been found, so the
        // other groups are skipped.
        if (newReducingBitmap.cardinality() == reducedBitmap.cardinality()) {
          break;
        }
      }

      // One empty reducer empties the whole crossjoin, so the remaining reducers are not computed.
      if (newReducingBitmap.isEmpty()) {
        return EMPTY_RES;
      }

      // a single-element result is added to the filter cache used by the following reductions
      long car = newReducingBitmap.cardinality();
      // The first sorted entry is a singleton whenever any input is one, so this detects a
      // single-element start.
      mightBeRedundant |= ((redIndex == 0) && (car == 1));
      // The last processed reducer is not added, since no later reduction would read the cache.
      if ((car == 1) && (redIndex + 1 < tuplesReducerSortedIdx.length)) {
        S_FactTuplesDef filterSet = context.getInitialSet(firstSetIndex + actualPosition);
        filterCache.addToFilter(filterSet.asFiltered(newReducingBitmap));
      }

      // update reducing bitmap with the new one
      newReducingList.set(actualPosition, newReducingBitmap);
    }

    // Only computed when the first processed reducer ended with one element; otherwise the count
    // is 0.
    int redundantReducing = mightBeRedundant ? getNextRedundantReducing(tuplesReducerSortedIdx, newReducingList) : 0;

    return new CdPair<>(newReducingList, redundantReducing);
  }

  /**
   * Returns the length of the run of single-element reducers at the start of the list in original
   * order, stopping at the first reducer with another cardinality. For cardinalities [1, 1, 4] it
   * returns 2, and for [3, 1] it returns 0.
   */
  private int getNextRedundantReducing(int[] tuplesReducerSortedIdx, List<CjTupleListReducer> newReducingList) {
    int redundantReducing = 0;
    for (int i = 0; i < newReducingList.size(); i++) {
      CjTupleListReducer newReducingBitmap = newReducingList.get(i);
      // Any reducer that does not hold exactly one element ends the run.
      if (newReducingBitmap.cardinality() != 1) {
        break;
      }

      int pos = CdArrays.indexOf(tuplesReducerSortedIdx, i) - 1;
      for (int j = 0; j < pos; j++) {
        if (tuplesReducerSortedIdx[j] > i) {
          break;
        }
      }

      // Stores a count, not an index, so the first singleton gives 1.
      redundantReducing = i + 1;
    }
    return redundantReducing;
  }

  /**
   * Orders reducer indexes with single-element reducers first, in their original order, and then
   * the rest by ascending cardinality.
   */
  private int[] getSortedBitmapsPositions(List<CjTupleListReducer> tuplesReducer) {
    // A single reducer needs no sort; the shared array is returned as is.
    if (tuplesReducer.size() == 1) {
      return SORTED_SIZE_ONE;
    }

    int size = tuplesReducer.size();

    return CdArrays.sortedBubblePositions(tuplesReducer.size(), (i, j) -> {
      long cardI = tuplesReducer.get(i).cardinality();
      long cardJ = tuplesReducer.get(j).cardinality();
      // A singleton's key becomes its index minus the size, which is always negative and so comes
      // before any real cardinality. For cardinalities [7, 1, 3, 1] the keys are [7, -3, 3, -1],
      // giving the order [1, 3, 2, 0].
      long compI = (cardI == 1) ? (i - size) : cardI;
      long compJ = (cardJ == 1) ? (j - size) : cardJ;
      return Long.compare(compI, compJ);
    });
  }


  /**
   * Hands the category and its children to the manager together with this schema.
   */
  public void createCategory(S_CategoryDef category, List<S_CategoryDef> children) {
    categoryManager.addCategory(this, category, children);
  }

  /**
   * Returns null when the manager finds no category for the hierarchy index, member index and
   * cache id.
   */
  @Nullable
  public N_Category lookupCategory(int hierarchyIndex, int memberIndex, long cacheId) {
    N_Category category = categoryManager.getCategory(this, hierarchyIndex, memberIndex, cacheId);
    return category;
  }

  /**
   * Statistics come from the categories held by the manager.
   */
  public OlapCategoryStats createCategoryStats() {
    return categoryManager.createCategoryStats();
  }
}
