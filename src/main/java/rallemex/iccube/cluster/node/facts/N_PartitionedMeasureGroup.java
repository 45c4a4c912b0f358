/*
 * Holds the fact pages (partitions) of one measure group on a node and spreads lifecycle,
 * statistics and query operations over them. Pages enter through createFactPage or by being
 * adopted from another partitioned group. They leave through unloading, full-reload clearing or
 * error cleanup, and each of these paths updates both the ref-keyed map and the ordered list so
 * the two stay in step. Query methods build one bitmap, visitor or filter per page in list order
 * and then combine the per-page answers: sums for counts, an OR for non-empty tests, and a shared
 * processor or aggregator for measure values. Set-tuple variants read their per-page bitmaps from
 * the set evaluator context, which createSetSeedBitmap fills, rather than from the list.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.common.collection.CdArrayList;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.context.N_FastCrossjoinContext;
import rallemex.iccube.cluster.node.context.N_MdxRequestContext;
import rallemex.iccube.cluster.node.context.N_SetEvaluatorContext;
import rallemex.iccube.cluster.node.schema.N_BuildFactContext;
import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;
import rallemex.iccube.cluster.node.schema.N_FastCj_Cache;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextKind;
import rallemex.iccube.cluster.shared.schema.S_CubeDef;
import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.cluster.shared.schema.S_HollowUpdate;
import rallemex.iccube.cluster.shared.schema.S_MeasureDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.cluster.shared.schema.S_MeasureRef;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.iccube.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.OlapAbstractIteratorFilter;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper;
import rallemex.iccube.configuration.component.OlapEngineBackupConfiguration;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMeasureVectorMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapVisitor;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchemaDumpIndexHierarchies;
import rallemex.iccube.olap.schema.OlapSchemaInformationForTests;
import rallemex.iccube.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.iccube.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.iccube.olap.schema.stats.OlapStatsContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * Measure group whose facts are split over any number of fact pages. Unlike a single-column group
 * it has no one facts column, so factsColumnForTests__ always throws.
 */
public class N_PartitionedMeasureGroup
    extends N_MeasureGroup
{
  /**
   * Lookup of pages by their ref; used wherever a caller names a partition, and by partitionCount.
   */
  private final Map<S_FactPageRef, N_FactPage>
                    factPages  = new ConcurrentHashMap<>();
  /**
   * The same pages in insertion order; used for iteration, indexed access and the list handed to
   * partitioned bitmaps and processors, so the index of a page here lines up with the index of its
   * visitor or filter.
   */
  private final List<N_FactPage> factPages_ = new CopyOnWriteArrayList<>();

  protected N_PartitionedMeasureGroup(S_BuildSchemaContextKind buildMode, S_SchemaDef schemaDef, S_CubeDef cubeDef,
                                      S_MeasureGroupDef measureGroupDef)
  {
    super(buildMode, schemaDef, cubeDef, measureGroupDef);
  }

  @Override
  public void cleanupResources(OlapFileCleaner fileCleaner)
  {
    // Releases each page's files but leaves both collections untouched; callers that also drop the
    // pages clear them afterwards, as onSchemaPartitionsLoadedOnError does.
    for (var factPage : factPages_) {
      factPage.cleanupResources(fileCleaner);
    }
  }

  @Override
  public void savePartitionsContent(N_BackupContext context, OlapEngineBackupConfiguration configuration, File dir)
      throws IOException
  {
    // Each page writes its own content into the same backup directory, in list order.
    for (N_FactPage partition : factPages_) {
      partition.save(context, configuration, dir);
    }
  }

  /**
   * Finds the page to restore by backup id with a linear scan of the list, and throws if no page
   * has that id.
   */
  @Override
  protected N_FactPage getFactPage(int backupID, String nameForStats)
  {
    for (var factPage : factPages_) {
      if (factPage.getBackupID() == backupID) {
        // A page whose id matches but whose stats name differs means the backup and the loaded
        // schema disagree, so restoring stops instead of filling the wrong page.
        if (!factPage.getNameForStats().equals(nameForStats)) {
          throw new RuntimeException("internal error: [" + schemaDef.getName() + "] inconsistent fact page when " +
                                         "restoring partitions [" + getName() + "] [" + backupID + "] [" +
                                         nameForStats + "] : expected [" + factPage.getNameForStats() + "]");
        }
        return factPage;
      }
    }
    throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing fact page when restoring " +
                                      "partitions [" + getName() + "] [" + backupID + "] ["+ nameForStats + "]");
  }

  @Override
  public void clearOnIncrLoadFullReload(OlapFileCleaner fileCleaner)
  {
    OlapLoggers.SCHEMA.info("[schema] schema [" + cubeDef.getSchemaName() + "] cube [" + cubeDef.getName() +
                                     "] facts [" + getMeasureGroupName() + "] clear-on-incr-load-full-reload " +
                                     "(node:partitioned)");
    // Files are released before the collections are emptied, because once cleared the pages can no
    // longer be reached.
    for (var page : factPages_) {
      page.cleanupResources(fileCleaner);
    }
    factPages_.clear();
    factPages.clear();
  }

  /**
   * Unloads only the named partitions. A ref with no page is logged as IGNORED rather than treated
   * as an error, so repeated or stale refs do nothing.
   */
  @Override
  public void unloadPartitions(OlapFileCleaner fileCleaner, List<S_FactPageRef> partitionRefs)
  {
    for (var partitionRef : partitionRefs) {
      var factPage = factPages.remove(partitionRef);
      if (factPage != null) {
        OlapLoggers.SCHEMA.info(
            "[schema] schema [" + cubeDef.getSchemaName() + "] cube [" + cubeDef.getName() + "] facts [" +
                getMeasureGroupName() + "] unloading partition [" + factPage.getNameForStats() + "]");
        // Removed from the list as well as the map, so later iteration and lookup both stop seeing
        // the page before its resources are cleaned.
        factPages_.remove(factPage);
        factPage.cleanupResources(fileCleaner);
      } else {
        OlapLoggers.SCHEMA.info(
            "[schema] schema [" + cubeDef.getSchemaName() + "] cube [" + cubeDef.getName() + "] facts [" +
                getMeasureGroupName() + "] unloading partition [" + partitionRef +"] IGNORED");
      }
    }
  }

  @Override
  public void unloadMeasureGroup(OlapFileCleaner fileCleaner)
  {
    // The emptiness test reads the map; a group with no pages only logs and returns.
    if (factPages.isEmpty()) {
      OlapLoggers.SCHEMA.info(
          "[schema] schema [" + cubeDef.getSchemaName() + "] cube [" + cubeDef.getName() + "] facts [" +
              getMeasureGroupName() + "] unloading IGNORED");
      return;
    }
    for (var factPage : factPages_) {
      OlapLoggers.SCHEMA.info("[schema] schema [" + cubeDef.getSchemaName() + "] cube [" + cubeDef.getName() +
                                       "] facts [" + getMeasureGroupName() + "] unloading partition [" +
                                       factPage.getNameForStats() + "]");
      // Each page is taken out of the map by its own ref while the list is walked; the list is
      // cleared in one step at the end.
      factPages.remove(factPage.getRef());
      factPage.cleanupResources(fileCleaner);
    }
    factPages_.clear();
  }

  /**
   * Moves one page out of a freshly loaded group into this group, replacing the page at partition
   * when there is one. Both groups must be partitioned, otherwise the call throws.
   */
  @Override
  public void adoptPartitions(OlapFileCleaner fileCleaner, N_MeasureGroup loadedMeasureGroup,
                              @Nullable S_FactPageRef partition, S_FactPageRef loadedPartition)
  {
    if (!(loadedMeasureGroup instanceof N_PartitionedMeasureGroup)) {
      throw new RuntimeException("internal error: [" + getName() + "] (adopt-partitions) inconsistent usage " +
                                     "(" + getClass().getSimpleName() + "/" +
                                     loadedMeasureGroup.getClass().getSimpleName() + ")");
    }
    doAdoptPartitions(fileCleaner, (N_PartitionedMeasureGroup) loadedMeasureGroup, partition, loadedPartition);
  }

  /**
   * Transfers ownership: the old page is dropped and cleaned, and the loaded page joins this
   * group's map and list. It is then removed from the loaded group, so that group's
   * cleanupResources will not release its files and onSchemaPartitionsLoaded on that group will
   * not report it as left over.
   */
  private void doAdoptPartitions(OlapFileCleaner fileCleaner, N_PartitionedMeasureGroup loadedMeasureGroup,
                              @Nullable S_FactPageRef partition, S_FactPageRef loadedPartition)
  {
    // A null partition means nothing is replaced, so the loaded page is simply added.
    var factPage = partition != null ? factPages.get(partition) : null;
    var loadedFactPage = loadedMeasureGroup.factPages.get(loadedPartition);
    preValidateAdoptPartition(partition, factPage, loadedPartition, loadedFactPage);
    if (factPage != null) {
      factPages.remove(factPage.getRef());
      factPages_.remove(factPage);
      // The replaced page's files are released only after it has been taken out of both
      // collections.
      factPage.cleanupResources(fileCleaner);
    }
    factPages.put(loadedFactPage.getRef(), loadedFactPage);
    factPages_.add(loadedFactPage);
    // Removal from the source group comes last, after the page is reachable here, so the page is
    // held by at least one group throughout.
    loadedMeasureGroup.factPages.remove(loadedFactPage.getRef());
    loadedMeasureGroup.factPages_.remove(loadedFactPage);
  }

  @Override
  public void getInformationForPerformanceTests(OlapSchemaInformationForTests info, S_FactPageRef partitionRef)
  {
    // This and the three stats and dump methods below share one rule: the partition ref must name
    // a loaded page, else they throw an internal error.
    var factPage = factPages.get(partitionRef);
    if (factPage == null) {
      throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing fact page [" +
                                     getName() + "] [" + partitionRef + "]");
    }
    factPage.getInformationForPerformanceTests(info);
  }

  @Override
  public void dumpIndex(FileOutputStream out, OlapSchemaDumpIndexHierarchies hierarchies, S_FactPageRef partitionRef)
      throws IOException
  {
    var factPage = factPages.get(partitionRef);
    if (factPage == null) {
      throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing fact page [" +
                                     getName() + "] [" + partitionRef + "]");
    }
    factPage.dumpIndex(out, hierarchies);
  }

  @Override
  public void createPartitionStats(OlapStatsContext context, OlapFactsLevelsBitmapsStats statsPerLevel,
                                   List<OlapFactsPartitionStats> partitionsStats, S_FactPageRef partitionRef,
                                   Set<OlapDimension> dimensions__)
  {
    var factPage = factPages.get(partitionRef);
    if (factPage == null) {
      throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing fact page [" +
                                     getName() + "] [" + partitionRef + "]");
    }
    // dimensions__ is handed through unchanged; the page does the stats work.
    factPage.createStats(context, statsPerLevel, partitionsStats, dimensions__);
  }

  @Override
  public void createIncrLoadPartitionStats(List<OlapFactsPartitionStats> partitionsStats, S_FactPageRef partitionRef)
  {
    var factPage = factPages.get(partitionRef);
    if (factPage == null) {
      throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing fact page [" +
                                     getName() + "] [" + partitionRef + "]");
    }
    factPage.createIncrLoadStats(partitionsStats);
  }

  @Override
  public void onSchemaPartitionsLoaded()
  {
    // Called once partition loading has finished. Any page still in the list is logged one by one,
    // and then the whole step fails.
    if (!factPages_.isEmpty()) {
      for (var partition : factPages_) {
        OlapLoggers.BUILDER.error("[partition] remaining loaded partition [" + schemaDef.getName() + "] [" + cubeDef.getName() + "] [" + measureGroupDef.getName() + "] [" + partition.getName() + "]");
      }
      throw new RuntimeException("internal error: (P) remaining loaded partitions for schema [" + schemaDef.getName() +
                                     "] (check log files for more details)");
    }
  }

  @Override
  public void onSchemaPartitionsLoadedOnError(OlapFileCleaner fileCleaner)
  {
    // Releases files first, then drops every page from both collections, leaving the group empty.
    cleanupResources(fileCleaner);
    factPages.clear();
    factPages_.clear();
  }

  /**
   * Creates and registers a new page for factPageRef and returns it. A ref that already has a page
   * throws instead of replacing it.
   */
  @Override
  public N_FactPage createFactPage(N_BuildFactContext context, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                                   S_FactPageRef factPageRef, boolean empty, int backupID, String nameForStats)
  {
    var factPage = factPages.get(factPageRef);
    if (factPage != null) {
      throw new RuntimeException("internal error: [" + schemaDef.getName() + "] inconsistent (1) facts page [" +
                                     getName() + " / " + factPageRef + " / " + factPage.getRef() + "]");
    }
    // These locals shadow the cubeDef and measureGroupDef fields; the page is built with the
    // definitions resolved from the passed refs.
    var cubeDef = schemaDef.resolveCube(cubeRef);
    var measureGroupDef = cubeDef.getMeasureGroup(measureGroupRef);
    // nameForStats is passed for two constructor arguments.
    factPage = new N_FactPage(context, this, factPageRef, getFactsColumnListFactory(), getFactsBitmapContainerFactory(),
        backupID, nameForStats, nameForStats, schemaDef, cubeDef, measureGroupDef, empty);
    // Registered in both collections, so the new page is found by ref and also joins iteration in
    // creation order.
    factPages.put(factPageRef, factPage);
    factPages_.add(factPage);
    return factPage;
  }

  @Override
  public N_FactPage getFactPage(S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef factPageRef)
  {
    var factPage = factPages.get(factPageRef);
    if (factPage == null) {
      throw new RuntimeException("internal error: [" + schemaDef.getName() + "] inconsistent (2) facts page [" +
                                     getName() + " / " + factPageRef + "]");
    }
    return factPage;
  }

  /**
   * Many-to-many use needs a single page: zero pages or more than one throws, and the sole page is
   * index 0 of the list.
   */
  @Override
  public N_FactPage getM2MFactPage()
  {
    if (factPages_.size() != 1) {
      throw new RuntimeException("internal error: missing only facts page in measure-group [" + getName() +
                                     "] in schema [" + schemaDef.getName() + "]");
    }
    var page = factPages_.get(0);
    return page;
  }

  @Override
  protected void doOnDimensionChanged(N_BuildSchemaContext context, S_HollowUpdate hollowUpdate)
  {
    // Walks the map's values, so pages are visited in map order rather than list order.
    for (var page : factPages.values()) {
      page.onDimensionChanged(context, this, schemaDef, hollowUpdate);
    }
  }

  @Override
  public void onTableRowsProcessingCompleted(N_BuildSchemaContext context, S_FactPageRef factPageRef)
  {
    OlapLoggers.BUILDER.info("[facts] table rows processing completed for partition [" + factPageRef +
                                      "] for facts [" + getName() + "] for schema [" + getSchemaName() + "]");
    // An unknown ref is logged but otherwise skipped without error.
    var factPage = factPages.get(factPageRef);
    if (factPage != null) {
      factPage.onTableRowsProcessingCompleted(context);
    }
  }

  @Override
  protected void doOnProcessFactsCompleted(N_BuildSchemaContext context)
  {
    var restoring = context.isRestoring();
    OlapLoggers.BUILDER.info("[facts] process completed [" + getName() + "] for schema [" + getSchemaName() +
                                      "] [restoring:" + restoring  + "]");
    // Distinct-count processing over all pages runs only on a fresh build; when restoring from a
    // backup it is skipped.
    if (!restoring) {
      performDistinctCountProcessing(context, factPages_);
    }
  }

  /**
   * No per-partition work follows an incremental load here; distinct-count processing is not run
   * on this path.
   */
  @Override
  protected void doOnIncrLoadProcessFactsCompleted(N_BuildSchemaContext context)
  {
    // nothing
  }

  @Override
  public OlapScalarEntityFactColumn[] factsColumnForTests__()
  {
    throw new RuntimeException("internal error: cannot retrieve facts column");
  }

  @Override
  public boolean measureHasNullsInFactColumns(OlapMeasureMember measure)
  {
    // The loop walks a snapshot of the list, so pages adopted or unloaded meanwhile do not shift it.
    for (var factPage : factPages_) {
      // Stops at the first page reporting nulls for the measure; false only when no page does,
      // including when there are no pages.
      if (factPage.measureHasNullsInFactColumns(measure)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String sizeInRows()
  {
    var sizeInRows = 0;
    // Copying the list to an array first means the row sum and the page count shown are taken from
    // the same set of pages. Example: pages of 1000 and 2500 rows give 3500 formatted by
    // formatNice, followed by " (2)".
    var pages = factPages_.toArray(new N_FactPage[0]);
    var pageCount = pages.length;
    for (var ii = 0; ii < pageCount; ii++) {
      var partitionSize = pages[ii].sizeInRows();
      // The sum is kept in an int.
      sizeInRows += partitionSize;
    }
    return CdStringUtils.formatNice(sizeInRows) + " (" + pageCount + ")";
  }

  @Override
  public int sizeInRowsEx()
  {
    // Same int sum as sizeInRows, returned as a number without the page count.
    var sizeInRows = 0;
    for (var factPage : factPages_) {
      var partitionSize = factPage.sizeInRows();
      sizeInRows += partitionSize;
    }
    return sizeInRows;
  }

  @Override
  public int partitionCount()
  {
    // Counts the map entries.
    return factPages.size();
  }

  @Override
  public boolean hasNulls()
  {

    // True as soon as any page has nulls.
    for (var factPage : factPages_) {
      if (factPage.hasNulls()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean hasNulls(S_MeasureRef measureRef)
  {
    // Same any-page test, limited to one measure.
    for (var factPage : factPages_) {
      if (factPage.hasNulls(measureRef)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public IOlapIteratorFilter<OlapMember> getFastNonEmptyFilter(N_MdxRequestContext context, GFContext dtContext,
                                                               S_FactTupleDef tupleDef, OlapMeasureMember measure,
                                                               OlapAggregationType aggregationType,
                                                               S_MeasureDef measureDef,
                                                               @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                                               @Nullable S_VisualTotalsDef visualTotals,
                                                               @Nullable List<S_RequestSubCubeDef> subCubes)
  {
    // With no pages every member is rejected, as if all were empty.
    if (factPages_.isEmpty()) {
      return (OlapAbstractIteratorFilter<OlapMember>) member -> false;
    }
    var pageCount = factPages_.size();
    // Per-page filters are built once, here, from the list as it stands at this call; pages added
    // or removed afterwards do not change the returned filter.
    var filters = new IOlapIteratorFilter[pageCount];
    for (var ii = 0; ii < pageCount; ii++) {
      var factPage = factPages_.get(ii);
      filters[ii] = factPage.getFastNonEmptyFilter(context, dtContext, tupleDef, measure, aggregationType, measureDef, overwrittenHierarchies, visualTotals, subCubes);
    }
    // A member is accepted when any page's filter accepts it, checked in page order and stopping
    // at the first hit. Example: with three pages where only the second accepts, the loop makes
    // two calls and returns true.
    return (OlapAbstractIteratorFilter<OlapMember>) member -> {
      for (var filter : filters) {
        if (filter.accept(member)) {
          return true;
        }
      }
      return false;};
  }

  @Override
  public OlapScalarEntity aggregateTuple(N_MdxRequestContext context, GFContext dtContext, S_FactTupleDef tupleDef,
                                         OlapMeasureMember measure, OlapAggregationType aggregationType,
                                         S_MeasureDef measureDef,
                                         @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                         @Nullable S_VisualTotalsDef visualTotals,
                                         @Nullable List<S_RequestSubCubeDef> subCubes)
  {
    // No pages means no facts, so the empty entity is returned rather than a zero.
    if (factPages_.isEmpty()) {
      return OlapEmptyEntity.INSTANCE;
    }
    // One bitmap visitor per page, built for the tuple, overwritten hierarchies, visual totals and
    // sub-cubes, and stored at the same index as its page.
    var bitmapVisitors = new OlapFactsBitmapVisitor[factPages_.size()];
    var pageCount = factPages_.size();
    for (var ii = 0; ii < pageCount; ii++) {
      var factPage = factPages_.get(ii);
      var visitor = factPage.createBitmapVisitor(context, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
      bitmapVisitors[ii] = visitor;
    }
    // The partitioned bitmap walks each page's visitor and feeds the matched rows to a single
    // processor, so the result covers all pages.
    var bitmap = new N_PartitionedBitmap(bitmapVisitors, factPages_);
    var processor = new N_SingleColumnPartitionedProcessor(context, dtContext, factPages_, measure, aggregationType, measureDef);
    bitmap.apply(processor);
    // The scalar value is read only after every page has been applied.
    var res = processor.asScalarEntity();
    return res;
  }

  /**
   * Works from the fact page bitmaps already stored in the set evaluator context; only the
   * emptiness test reads this group's list.
   */
  @Override
  public OlapScalarEntity aggregateSetTuple(GFContext gfContext, N_SetEvaluatorContext context,
                                            S_FactTupleDef tupleDef, OlapAggregationType aggregationType)
  {
    if (factPages_.isEmpty()) {
      return OlapEmptyEntity.INSTANCE;
    }
    var measureDef = context.getMeasureDef();
    var count = context.getFactPageBitmapCount();
    // A single aggregator is created from the first page's column and shared by all later pages,
    // so values from every page end up in one result.
    IFactAggregator aggregator = null;
    for (var i = 0; i < count; i++) {
      var factPageBitmap = context.getFactPageBitmap(i);
      // Each page's set bitmap visitor is built from its stored bitmap and the tuple, and the
      // measure's column is read from that page.
      var partitionBitmap = factPageBitmap.createSetBitmapVisitor(context, tupleDef);
      var column = factPageBitmap.getColumn(measureDef);
      var dtContext = gfContext.factPageAggregationHelper();
      if (aggregator == null) {
        aggregator = dtContext.createAggregator(context.getMeasure(), aggregationType, column);
      }
      // A new processor is made for each page and wired to the shared aggregator.
      var processor = dtContext.createProcessor(gfContext, aggregator, context.getMeasure(), aggregationType, factPageBitmap.factPage, column);
      // The processor is told which page it is about to process before the bitmap is applied to
      // it.
      processor.processingPartitionedFactPage(factPageBitmap.factPage);
      partitionBitmap.apply(processor);
    }
    // When the context holds no page bitmaps the aggregator stays null and the result is the empty
    // entity.
    if (aggregator != null) {
      var res = aggregator.asScalarEntity();
      return res;
    }
    return OlapEmptyEntity.INSTANCE;
  }

  /**
   * Multi-measure variant: the same per-page visitors are built, but one processor aggregates all
   * measures at once, each with its own definition and aggregation type.
   */
  @Override
  public OlapScalarEntity aggregateTuple(N_MdxRequestContext context, GFContext gfContext, S_FactTupleDef tupleDef,
                                         OlapMeasureVectorMember measure, S_MeasureRef[] measureRefs,
                                         S_MeasureDef[] measureDefs, OlapAggregationType[] aggregationTypes,
                                         @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                         @Nullable S_VisualTotalsDef visualTotals,
                                         @Nullable List<S_RequestSubCubeDef> subCubes)
  {
    if (factPages_.isEmpty()) {
      return OlapEmptyEntity.INSTANCE;
    }
    var bitmapVisitors = new OlapFactsBitmapVisitor[factPages_.size()];
    var pageCount = factPages_.size();
    for (var ii = 0; ii < pageCount; ii++) {
      var factPage = factPages_.get(ii);
      var visitor = factPage.createBitmapVisitor(context, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
      bitmapVisitors[ii] = visitor;
    }
    var bitmap = new N_PartitionedBitmap(bitmapVisitors, factPages_);
    // Receives the measure definitions and aggregation types as arrays; the shared gfContext
    // replaces the request context used by the single-measure processor.
    var processor = new N_MultiColumnPartitionedProcessor(gfContext, factPages_, measureDefs, aggregationTypes);
    bitmap.apply(processor);
    var res = processor.asScalarEntity();
    return res;
  }

  /**
   * Counts matching fact rows over all pages as a long sum; 0 when there are no pages.
   */
  @Override
  public long cardinality(N_MdxRequestContext context, S_FactTupleDef tupleDef,
                          @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                          @Nullable S_VisualTotalsDef visualTotals, @Nullable List<S_RequestSubCubeDef> subCubes)
  {
    if (factPages_.isEmpty()) {
      return 0;
    }
    var cardinality = 0L;
    var pageCount = factPages_.size();
    for (var ii = 0; ii < pageCount; ii++) {
      var factPage = factPages_.get(ii);
      // Each page builds a global bitmap for the tuple and filters.
      var bitmap = factPage.createGlobalBitmapFor(context, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
      // When the bitmap reports noAdds the page's full row count is used instead of the bitmap's
      // cardinality. Example: a 500-row page with noAdds plus a page whose bitmap holds 20 rows
      // gives 520.
      if (bitmap.noAdds()) {
        cardinality += factPage.getNumberOfRows();
      } else {
        cardinality += bitmap.cardinality();
      }
    }
    return cardinality;
  }

  /**
   * Same counting rule as cardinality, applied to the page bitmaps stored in the set evaluator
   * context.
   */
  @Override
  public long cardinalitySetTuple(N_SetEvaluatorContext context, S_FactTupleDef tupleDef)
  {
    if (factPages_.isEmpty()) {
      return 0;
    }
    var cardinality = 0L;
    // Only pages whose seed bitmaps were kept by createSetSeedBitmap are counted.
    var count = context.getFactPageBitmapCount();
    for (var i = 0; i < count; i++) {
      var factPageBitmap = context.getFactPageBitmap(i);
      var bitmap = factPageBitmap.createSetBitmap(context, tupleDef);
      if (bitmap.noAdds()) {
        cardinality += factPageBitmap.getNumberOfRows();
      } else {
        cardinality += bitmap.cardinality();
      }
    }
    return cardinality;
  }

  /**
   * True as soon as one page has a matching row, so later pages are not evaluated.
   */
  @Override
  public boolean isNoEmpty(N_MdxRequestContext context, S_FactTupleDef tupleDef,
                           @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                           @Nullable S_VisualTotalsDef visualTotals, @Nullable List<S_RequestSubCubeDef> subCubes)
  {
    if (factPages_.isEmpty()) {
      return false;
    }
    var pageCount = factPages_.size();
    for (var ii = 0; ii < pageCount; ii++) {
      var factPage = factPages_.get(ii);
      var andTor = factPage.createGlobalBitmapFor(context, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
      // A noAdds bitmap counts as non-empty only when the page holds at least one row; a zero-row
      // page falls through to the next page.
      if (andTor.noAdds()) {
        var rowId = factPage.getNumberOfRows();
        if (rowId != 0) {
          return true;
        }
      } else {
        // Otherwise the bitmap itself decides.
        var res = andTor.isNoEmpty();
        if (res) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Same early-exit non-empty test over the page bitmaps stored in the set evaluator context.
   */
  @Override
  public boolean isNoEmptySetTuple(N_SetEvaluatorContext context, S_FactTupleDef tupleDef)
  {
    if (factPages_.isEmpty()) {
      return false;
    }
    var count = context.getFactPageBitmapCount();
    for (var i = 0; i < count; i++) {
      var factPageBitmap = context.getFactPageBitmap(i);
      var bitmap = factPageBitmap.createSetBitmap(context, tupleDef);
      if (bitmap.noAdds()) {
        var rowId = factPageBitmap.getNumberOfRows();
        if (rowId != 0) {
          return true;
        }
      } else {
        var res = bitmap.isNoEmpty();
        if (res) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Builds the starting bitmaps for set evaluation, one entry per page that can contribute. With
   * no pages it returns an empty list, not null.
   */
  @Override
  public @Nullable List<N_SetEvaluatorContext.FactPageBitmap> createSetSeedBitmap(
      N_MdxRequestContext requestContext, S_FactTupleDef tupleDef, OlapBitSet tupleD,
      @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals,
      @Nullable List<S_RequestSubCubeDef> subCubes)
  {
    if (factPages_.isEmpty()) {
      return Collections.emptyList();
    }
    var bitmaps = new CdArrayList<N_SetEvaluatorContext.FactPageBitmap>();
    var pageCount = factPages_.size();
    for (var ii = 0; ii < pageCount; ii++) {
      var factPage = factPages_.get(ii);
      var bitmap = factPage.createSetSeedBitmap(requestContext, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
      // Pages whose seed bitmap is non-empty are kept, as are pages with a null bitmap. Pages with
      // an empty bitmap are dropped, so the count and cardinality methods that read the context
      // never visit them.
      if (bitmap == null || bitmap.isNoEmpty()) {
        // Each kept entry pairs the tuple bitset, the page's bitmap (possibly null) and the page
        // itself.
        bitmaps.add(new N_SetEvaluatorContext.FactPageBitmap(tupleD, bitmap, factPage));
      }
    }
    return bitmaps;
  }

  @Override
  public void fastcrossjoin_preInit(N_FastCrossjoinContext context, OlapTupleDimensionality cjTupleDimensionality)
  {
    // Every page is registered with the crossjoin context before the crossjoin starts.
    for (var factPage : factPages_) {
      context.init(factPage, cjTupleDimensionality);
    }
  }

  /**
   * Runs crossjoin init page by page, passing each page's result into the next. With no pages the
   * incoming bitmap is returned unchanged, which may be null.
   */
  @Override
  public CjBitmapHelper.CjBitmap fastcrossjoin_init(N_FastCrossjoinContext context, OlapTupleDimensionality cjTupleDimensionality,
                                     S_FactTuplesDef tuples, @Nullable CjBitmapHelper.CjBitmap tupleFilter,
                                     @Nullable CjBitmapHelper.CjBitmap newReducingBitmap)
  {
    for (var factPage : factPages_) {
      newReducingBitmap = fastcrossjoin_init(context, factPage, cjTupleDimensionality, tuples, tupleFilter, newReducingBitmap);
      // Once the reducing bitmap holds as many entries as there are tuples, later pages cannot add
      // more, so the loop stops.
      if (newReducingBitmap.cardinality() == tuples.size()) {
        break;
      }
    }
    return newReducingBitmap;
  }

  /**
   * Reduces the tuple list page by page, chaining each result into the next call, and returns the
   * last one.
   */
  @Override
  public CjBitmapHelper.CjTupleListReducer fastcrossjoin_reduce(N_FastCrossjoinContext context, S_NonEmptyBehavior nonEmptyBehavior,
                                                 boolean isfcjReduce, int setIndex, CjBitmapHelper.CjTupleListReducer tuplesReducer,
                                                 @Nullable N_FastCj_Cache filterMembers,
                                                 CjBitmapHelper.@Nullable CjTupleListReducer newReducingBitmap)
  {
    for (var factPage : factPages_) {
      // Checked before each page, so a cancelled evaluation skips the remaining pages and returns
      // the result so far.
      if (context.stopCalculating()) {
        break;
      }
      newReducingBitmap = fastcrossjoin_reduce(context, nonEmptyBehavior, isfcjReduce, factPage, setIndex,
          tuplesReducer, filterMembers, newReducingBitmap);
      // Stops when the reduced result already matches the full reducer's cardinality, since later
      // pages cannot add more tuples.
      if (tuplesReducer.cardinality() == newReducingBitmap.cardinality()) {
        break;
      }
    }
    return newReducingBitmap;
  }

  @Override
  public void fast_crossjoin_addToGlobalFilter(N_FastCrossjoinContext context, S_FactTuplesDef tuples, CjBitmapHelper.CjBitmap bitmap)
  {
    // Each page adds its contribution to the same global filter bitmap.
    for (var factPage : factPages_) {
      fast_crossjoin_addToGlobalFilter(context, factPage, tuples, bitmap);
    }
  }

  @Override
  public void fastcrossjoin_initTable(N_FastCrossjoinContext context)
  {
    // Sets up the crossjoin table context for every page in list order.
    for (var factPage : factPages_) {
      context.initCjTableContext(factPage);
    }
  }

  @Override
  public long getRowCount()
  {
    // Unlike sizeInRowsEx, the total row count is summed in a long.
    var rowCount = 0L;
    for (var factPage : factPages_) {
      rowCount += factPage.getNumberOfRows();
    }
    return rowCount;
  }
}
