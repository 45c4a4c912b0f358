/*
 * Node-side base for a measure group: it holds the schema, cube and measure-group definitions and
 * picks a regular or partitioned subclass in create, depending on the partition type. Subclasses
 * own the fact pages and supply storage, backup, stats and query work. This base adds the shared
 * steps: it checks partition adoption, runs restore, performs build callbacks such as dimension
 * resizing and distinct-count processing, builds tuple aggregation helpers, and runs per-fact-page
 * fast-crossjoin bitmap passes. onProcessFactsCompleted must run before isIndexingHierarchy, which
 * throws until the indexing hierarchies have been stored.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.node.context.N_FastCrossjoinContext;
import rallemex.iccube.cluster.node.context.N_MdxRequestContext;
import rallemex.iccube.cluster.node.context.N_SetEvaluatorContext;
import rallemex.iccube.cluster.node.schema.N_BuildFactContext;
import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;
import rallemex.iccube.cluster.node.schema.N_FastCj_Cache;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextKind;
import rallemex.iccube.cluster.shared.schema.S_CubeDef;
import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.cluster.shared.schema.S_HierarchyDimensionality;
import rallemex.iccube.cluster.shared.schema.S_HollowUpdate;
import rallemex.iccube.cluster.shared.schema.S_IncrLoadDimensionUpdateDef;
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
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjBitmap;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper.CjTupleListReducer;
import rallemex.iccube.configuration.component.OlapEngineBackupConfiguration;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.enums.OlapPartitioningType;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMeasureVectorMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsEntityAggregators;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapAggregation;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchemaDumpIndexHierarchies;
import rallemex.iccube.olap.schema.OlapSchemaInformationForTests;
import rallemex.iccube.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.iccube.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.iccube.olap.schema.stats.OlapStatsContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableInt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.IntConsumer;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

/**
 * Keeps the definitions as final, shared by every subclass. The only state that changes after
 * construction is indexingHierarchies, which is set once the facts have been processed.
 */
public abstract class N_MeasureGroup {
  protected final S_SchemaDef schemaDef;
  protected final S_CubeDef cubeDef;
  protected final S_MeasureGroupDef measureGroupDef;
  private final S_BuildSchemaContextKind buildMode;
  /**
   * Stays null until onProcessFactsCompleted stores it, and while it is null isIndexingHierarchy
   * throws.
   */
  private @Nullable S_HierarchyDimensionality indexingHierarchies;

  protected N_MeasureGroup(
      S_BuildSchemaContextKind buildMode,
      S_SchemaDef schemaDef,
      S_CubeDef cubeDef,
      S_MeasureGroupDef measureGroupDef) {
    this.buildMode = buildMode;
    this.schemaDef = schemaDef;
    this.cubeDef = cubeDef;
    this.measureGroupDef = measureGroupDef;
  }

  // ************************************************************************************************
  // NodesEntities
  // ************************************************************************************************

  public static N_MeasureGroup create(
      S_BuildSchemaContextKind buildMode,
      S_SchemaDef schemaDef,
      S_CubeDef cubeDef,
      S_MeasureGroupDef measureGroupDef) {
    // The schema-wide partitioning flag overrides the group's own setting. For example, a group
    // defined as OLAP_LEVEL_DEFINED in a schema whose fact partitioning is inactive is treated as
    // NONE and built as a regular measure group.
    final var partitionType =
        schemaDef.isFactPartitioningActive()
            ? measureGroupDef.getPartitionType()
            : OlapPartitioningType.NONE;
    // NONE gives a single-store group, and both DATA_TABLE_DEFINED and OLAP_LEVEL_DEFINED give the
    // partitioned implementation.
    return switch (partitionType) {
      case NONE -> new N_RegularMeasureGroup(buildMode, schemaDef, cubeDef, measureGroupDef);
      case DATA_TABLE_DEFINED, OLAP_LEVEL_DEFINED ->
          new N_PartitionedMeasureGroup(buildMode, schemaDef, cubeDef, measureGroupDef);
      // Any other partitioning value stops creation with a runtime exception that names the schema
      // and the measure group.
      default ->
          throw new RuntimeException(
              "internal error: ["
                  + schemaDef.getName()
                  + "] ["
                  + measureGroupDef.getName()
                  + "] unexpected partition type ["
                  + partitionType
                  + "]");
    };
  }

  // ************************************************************************************************
  // resources
  // ************************************************************************************************

  public abstract void cleanupResources(OlapFileCleaner fileCleaner);

  public abstract void savePartitionsContent(
      N_BackupContext context, OlapEngineBackupConfiguration configuration, File anchorDir)
      throws IOException;

  public int restorePartitionContent(
      N_RestoreContext context,
      OlapEngineBackupConfiguration configuration,
      File anchorDir,
      int backupID,
      String name)
      throws IOException {

    // The subclass resolves the target page from the backup id and the partition name. That page
    // then restores its own content from anchorDir, and the row count read after the restore is
    // returned to the caller.
    final var factPage = getFactPage(backupID, name);
    factPage.restore(context, configuration, anchorDir);
    return factPage.getNumberOfRows();
  }

  /**
   * Lookup used by restorePartitionContent. Each subclass decides how a backup id and a partition
   * name map to one of its fact pages.
   */
  protected abstract N_FactPage getFactPage(int backupID, String partition);

  public abstract void clearOnIncrLoadFullReload(OlapFileCleaner cleaner);

  public abstract void unloadPartitions(
      OlapFileCleaner fileCleaner, List<S_FactPageRef> partitions);

  public abstract void unloadMeasureGroup(OlapFileCleaner fileCleaner);

  public abstract void adoptPartitions(
      OlapFileCleaner fileCleaner,
      N_MeasureGroup loadedMeasureGroup,
      @Nullable S_FactPageRef oldRef,
      S_FactPageRef newRef);

  /**
   * Checks the invariants before a loaded partition replaces (or is added beside) the current one.
   * A null oldRef means no current page may exist. A non-null oldRef needs an existing page whose
   * ref equals it. In both cases the loaded page must exist and carry newRef. Any mismatch throws,
   * naming the schema and group.
   */
  protected void preValidateAdoptPartition(
      @Nullable S_FactPageRef oldRef,
      @Nullable N_FactPage factPage,
      S_FactPageRef newRef,
      @Nullable N_FactPage loadedFactPage) {

    // No old reference means a brand-new partition, so finding a current page here means the two
    // sides disagree.
    if (oldRef == null) {
      if (factPage != null) {
        throw new RuntimeException(
            "internal error: ["
                + schemaDef.getName()
                + "] inconsistent adopt partition ["
                + getName()
                + "] ["
                + factPage.getName()
                + "]");
      }
    } else {
      if (factPage == null) {
        throw new RuntimeException(
            "internal error: ["
                + schemaDef.getName()
                + "] inconsistent adopt partition ["
                + getName()
                + "] ["
                + oldRef
                + "]");
      }

      // Equality of refs, not identity of pages, is what ties the existing page to the requested
      // old reference.
      if (!factPage.getRef().equals(oldRef)) {
        throw new RuntimeException(
            "internal error: ["
                + schemaDef.getName()
                + "] inconsistent adopt partition ["
                + getName()
                + "] ["
                + factPage.getRef()
                + "] ["
                + oldRef
                + "]");
      }
    }

    // The loaded page is checked whatever oldRef is, because adoption always needs something to
    // adopt.
    if (loadedFactPage == null) {
      throw new RuntimeException(
          "internal error: ["
              + schemaDef.getName()
              + "] inconsistent adopt partition ["
              + getName()
              + "] ["
              + newRef
              + "]");
    }
    // For example, newRef for partition B with a loaded page whose ref is partition A fails here,
    // even when the old-side checks passed.
    if (!loadedFactPage.getRef().equals(newRef)) {
      throw new RuntimeException(
          "internal error: ["
              + schemaDef.getName()
              + "] inconsistent adopt partition ["
              + getName()
              + "] ["
              + loadedFactPage.getRef()
              + "] ["
              + newRef
              + "]");
    }
  }

  public abstract void getInformationForPerformanceTests(
      OlapSchemaInformationForTests information, S_FactPageRef partitionName);

  public abstract void dumpIndex(
      FileOutputStream output, OlapSchemaDumpIndexHierarchies names, S_FactPageRef partitionName)
      throws IOException;

  public abstract void createPartitionStats(
      OlapStatsContext context,
      OlapFactsLevelsBitmapsStats olapFactsLevelsBitmapsStats,
      List<OlapFactsPartitionStats> partitionStats,
      S_FactPageRef ref,
      Set<OlapDimension> allDimensions);

  public abstract void createIncrLoadPartitionStats(
      List<OlapFactsPartitionStats> partitionStats, S_FactPageRef ref);

  public abstract void onSchemaPartitionsLoaded();

  public abstract void onSchemaPartitionsLoadedOnError(OlapFileCleaner fileCleaner);

  /**
   * Reads the group definition directly, so unlike create it does not consult the schema-wide
   * partitioning flag. Only OLAP_LEVEL_DEFINED counts. DATA_TABLE_DEFINED and NONE return false.
   */
  public boolean isLevelPartitioned() {
    final var partitionType = measureGroupDef.getPartitionType();
    return partitionType == OlapPartitioningType.OLAP_LEVEL_DEFINED;
  }

  /**
   * Both factories come from the schema definition, so every measure group of one schema shares
   * the same column-list and bitmap-container factories.
   */
  public IOlapFactListFactory getFactsColumnListFactory() {
    return schemaDef.getFactsColumnListFactory();
  }

  public S_FactBitmapContainerFactory getFactsBitmapContainerFactory() {
    return schemaDef.getFactsBitmapContainerFactory();
  }

  public String getName() {
    return measureGroupDef.getName();
  }

  public String getMeasureGroupName() {
    return measureGroupDef.getMeasureGroupName();
  }

  public String getCubeName() {
    return cubeDef.getName();
  }

  public String getSchemaName() {
    return schemaDef.getName();
  }

  /**
   * Valid only after onProcessFactsCompleted. Before that it throws instead of answering false, so
   * an early call fails loudly.
   */
  public boolean isIndexingHierarchy(int hierarchyIndex) {
    if (indexingHierarchies == null) {
      throw new RuntimeException(
          "internal error: ["
              + schemaDef.getName()
              + "] facts ["
              + getName()
              + "] missing indexing-hierarchies");
    }
    // Membership test against the dimensionality stored at the end of fact processing, keyed by
    // the hierarchy's index.
    final var indexing = indexingHierarchies.hasHierarchy(hierarchyIndex);
    return indexing;
  }

  public S_MeasureDef resolveMeasure(S_MeasureRef measure) {
    return measureGroupDef.resolveMeasure(measure);
  }

  public abstract N_FactPage createFactPage(
      N_BuildFactContext buildFactContext,
      S_CubeRef cubeRef,
      S_MeasureGroupRef measureGroupRef,
      S_FactPageRef ref,
      boolean isIncrLoad,
      int factPageId,
      String partitionName);

  public abstract N_FactPage getFactPage(
      S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef ref);

  public abstract N_FactPage getM2MFactPage();

  public void onDimensionChanged(
      N_BuildSchemaContext buildContext,
      S_IncrLoadDimensionUpdateDef incrLoadUpdate,
      S_HollowUpdate hollowUpdate) {
    // The schema-level dimension resize runs first. Only then is the subclass hook called with the
    // hollow update, so the subclass sees the resized dimension.
    schemaDef.resizeDimension(buildContext, incrLoadUpdate);
    doOnDimensionChanged(buildContext, hollowUpdate);
  }

  protected abstract void doOnDimensionChanged(
      N_BuildSchemaContext buildContext, S_HollowUpdate hollowUpdate);

  public abstract void onTableRowsProcessingCompleted(
      N_BuildSchemaContext buildContext, S_FactPageRef ref);

  /**
   * Declared final so a subclass cannot skip storing the indexing hierarchies. They are stored
   * before the subclass hook runs, so that hook may already call isIndexingHierarchy.
   */
  public final void onProcessFactsCompleted(
      N_BuildSchemaContext buildContext, S_HierarchyDimensionality indexingHierarchies) {
    // save the indexing hierarchies
    this.indexingHierarchies = indexingHierarchies;
    doOnProcessFactsCompleted(buildContext);
  }

  protected abstract void doOnProcessFactsCompleted(N_BuildSchemaContext buildContext);

  /**
   * Unlike the full-build counterpart, this does not replace the stored indexing hierarchies. It
   * only delegates to the subclass.
   */
  public final void onIncrLoadProcessFactsCompleted(N_BuildSchemaContext buildContext) {
    doOnIncrLoadProcessFactsCompleted(buildContext);
  }

  protected abstract void doOnIncrLoadProcessFactsCompleted(N_BuildSchemaContext buildContext);

  protected void performDistinctCountProcessing(
      N_BuildSchemaContext buildContext, List<N_FactPage> factList) {
    // Distinct-count transformation is skipped whenever incremental load is active. The decision
    // is logged either way, and the transformer runs only when it is off.
    final var performDistinctCount = !schemaDef.isIncrLoadActive();
    OlapLoggers.BUILDER.info(
        "[facts] distinct count processing ["
            + performDistinctCount
            + "] for ["
            + getName()
            + "] for schema ["
            + getSchemaName()
            + "]");
    if (performDistinctCount) {
      // schema
      final var schema = schemaDef.getName();

      // cube
      final var cube = cubeDef.getName();

      // measure group
      final var facts = measureGroupDef.getName();

      // Label handed to the transformer in the form schema, cube and measure group joined by " :
      // ", for example "S : C : Sales".
      final String info = schema + " : " + cube + " : " + facts;
      final var fileCleaner = buildContext.getFileCleaner();

      // transformer
      N_DistinctCountTransformer.apply(buildContext, fileCleaner, info, factList);
    }
  }

  // ************************************************************************************************
  // tests
  // ************************************************************************************************

  public abstract OlapScalarEntityFactColumn[] factsColumnForTests__();

  public abstract boolean measureHasNullsInFactColumns(OlapMeasureMember measure);

  public abstract String sizeInRows();

  public abstract int sizeInRowsEx();

  public abstract int partitionCount();

  public abstract boolean hasNulls();

  public abstract boolean hasNulls(S_MeasureRef measure);

  // ************************************************************************************************
  // Entities
  // ************************************************************************************************

  public IOlapIteratorFilter<OlapMember> getFastNonEmptyFilter(
      N_MdxRequestContext mdxRequestContext,
      GFContext gfContext,
      S_FactTupleDef tupleDef,
      OlapMeasureMember measure,
      @Nullable S_TupleDimensionalityDef filterDim,
      @Nullable S_VisualTotalsDef visualTotalFilter,
      @Nullable List<S_RequestSubCubeDef> subcubes) {
    // Always builds the regular-tuple helper for this filter, without the vector-measure branch
    // that evalTuple takes.
    final var helper =
        new N_RegularTupleAggregatorHelper(
            mdxRequestContext,
            gfContext,
            this,
            tupleDef,
            measure,
            filterDim,
            visualTotalFilter,
            subcubes);
    return helper.getFastNonEmptyFilter();
  }

  public OlapScalarEntity evalTuple(
      N_MdxRequestContext mdxRequestContext,
      GFContext gfContext,
      S_FactTupleDef tupleDef,
      OlapMeasureMember measure,
      @Nullable S_TupleDimensionalityDef filterDim,
      @Nullable S_VisualTotalsDef visualTotalFilter,
      @Nullable List<S_RequestSubCubeDef> subcubes) {

    // is a measure vector
    if (measure instanceof OlapMeasureVectorMember vector) {
      // Vector measures take a dedicated helper and the measure-vector aggregator. The aggregation
      // type is not consulted on this path.
      final N_AggregatorHelper helper =
          new N_MeasureVectorTupleAggregatorHelper(
              mdxRequestContext,
              gfContext,
              this,
              tupleDef,
              vector,
              filterDim,
              visualTotalFilter,
              subcubes);
      final var mv_aggregator = OlapFactsEntityAggregators.measureVectorEntityAggregator();
      final OlapScalarEntity val = mv_aggregator.aggregate(helper);
      return val;
    }

    // regular
    final N_AggregatorHelper helper =
        new N_RegularTupleAggregatorHelper(
            mdxRequestContext,
            gfContext,
            this,
            tupleDef,
            measure,
            filterDim,
            visualTotalFilter,
            subcubes);
    // The regular helper reports the measure's aggregation type, and that type selects which
    // aggregator folds the facts into the scalar result.
    final var aggregator =
        OlapFactsEntityAggregators.regularEntityAggregator(helper.getAggregationType());
    final OlapScalarEntity val = aggregator.aggregate(helper);
    return val;
  }

  /**
   * Lower-level variant that subclasses implement. It receives the aggregation type and measure
   * definition already resolved instead of deriving them from the helper.
   */
  public abstract IOlapIteratorFilter<OlapMember> getFastNonEmptyFilter(
      N_MdxRequestContext mdxRequestContext,
      GFContext gfContext,
      S_FactTupleDef tupleDef,
      OlapMeasureMember measure,
      OlapAggregationType aggType,
      S_MeasureDef measureDef,
      @Nullable S_TupleDimensionalityDef filterDim,
      @Nullable S_VisualTotalsDef visualTotalFilter,
      @Nullable List<S_RequestSubCubeDef> subcubes);

  /**
   * Vector form: the parallel arrays give, at each position, the measure reference, its definition
   * and its aggregation type for one element of the vector.
   */
  public abstract OlapScalarEntity aggregateTuple(
      N_MdxRequestContext mdxRequestContext,
      GFContext gfContext,
      S_FactTupleDef tupleDef,
      OlapMeasureVectorMember measure,
      S_MeasureRef[] measures,
      S_MeasureDef[] measureDefs,
      OlapAggregationType[] aggTypes,
      @Nullable S_TupleDimensionalityDef filterDim,
      @Nullable S_VisualTotalsDef visualTotalFilter,
      @Nullable List<S_RequestSubCubeDef> subcubes);

  public abstract OlapScalarEntity aggregateTuple(
      N_MdxRequestContext mdxRequestContext,
      GFContext gfContext,
      S_FactTupleDef tupleDef,
      OlapMeasureMember measure,
      OlapAggregationType aggType,
      S_MeasureDef measureDef,
      @Nullable S_TupleDimensionalityDef filterDim,
      @Nullable S_VisualTotalsDef visualTotalFilter,
      @Nullable List<S_RequestSubCubeDef> subcubes);

  public abstract long cardinality(
      N_MdxRequestContext mdxRequestContext,
      S_FactTupleDef tupleDef,
      @Nullable S_TupleDimensionalityDef filterDim,
      @Nullable S_VisualTotalsDef visualTotalFilter,
      @Nullable List<S_RequestSubCubeDef> subcubes);

  public abstract boolean isNoEmpty(
      N_MdxRequestContext mdxRequestContext,
      S_FactTupleDef tupleDef,
      @Nullable S_TupleDimensionalityDef filterDim,
      @Nullable S_VisualTotalsDef visualTotalFilter,
      @Nullable List<S_RequestSubCubeDef> subcubes);

  public abstract List<N_SetEvaluatorContext.FactPageBitmap> createSetSeedBitmap(
      N_MdxRequestContext mdxRequestContext,
      S_FactTupleDef tupleDef,
      OlapBitSet slicer,
      @Nullable S_TupleDimensionalityDef filterDim,
      @Nullable S_VisualTotalsDef visualTotalFilter,
      @Nullable List<S_RequestSubCubeDef> subcubes);

  public abstract OlapScalarEntity aggregateSetTuple(
      GFContext gfContext,
      N_SetEvaluatorContext setContext,
      S_FactTupleDef tupleDef,
      OlapAggregationType aggType);

  public abstract long cardinalitySetTuple(
      N_SetEvaluatorContext setContext, S_FactTupleDef tupleDef);

  public abstract boolean isNoEmptySetTuple(
      N_SetEvaluatorContext setContext, S_FactTupleDef tupleDef);

  public abstract void fastcrossjoin_preInit(
      N_FastCrossjoinContext fastCJContext, OlapTupleDimensionality cjTupleDimensionality);

  public abstract CjBitmap fastcrossjoin_init(
      N_FastCrossjoinContext fastCJContext,
      OlapTupleDimensionality cjTupleDimensionality,
      S_FactTuplesDef tuples,
      @Nullable CjBitmap tupleFilter,
      @Nullable CjBitmap newReducingBitmap);

  public abstract CjTupleListReducer fastcrossjoin_reduce(
      N_FastCrossjoinContext fastCJContext,
      S_NonEmptyBehavior nonEmptyBehavior,
      boolean isfcjReduce,
      int setIndex,
      CjTupleListReducer tupleList,
      @Nullable N_FastCj_Cache filterMembers,
      @Nullable CjTupleListReducer newReducingBitmap);

  public abstract void fast_crossjoin_addToGlobalFilter(
      N_FastCrossjoinContext fastCJContext, S_FactTuplesDef tuples, CjBitmap tupleFilter);

  public abstract long getRowCount();

  // ************************************************************************************************
  // fastcrossjoin
  // ************************************************************************************************
  void fast_crossjoin_addToGlobalFilter(
      N_FastCrossjoinContext fastCJContext,
      N_FactPage factPage,
      S_FactTuplesDef tuples,
      CjBitmap tupleFilter) {
    // An OR-accumulator gathers the tuple bitmaps of every tuple index set in tupleFilter, for
    // this single fact page.
    final var orTor = OlapFactsBitmapAggregation.facts_createBitmapOrTor();
    tupleFilter.forEach((IntConsumer) i -> factPage.addForCj(orTor, tuples.get(i)));
    // The global filter changes only if at least one tuple added something. An empty tupleFilter
    // therefore leaves the context untouched.
    if (!orTor.noAdds()) {
      fastCJContext.addToGlobalFilter(factPage, orTor);
    }
  }

  CjTupleListReducer fastcrossjoin_reduce(
      N_FastCrossjoinContext fastCJContext,
      S_NonEmptyBehavior nonEmptyBehavior,
      boolean isfcjReduce,
      N_FactPage factPage,
      int setIndex,
      CjTupleListReducer tupleList,
      N_FastCj_Cache filterMembers,
      CjTupleListReducer newReducingBitmap) {

    // The tuples come from the context's initial set at setIndex, while tupleList and
    // newReducingBitmap hold bit positions that index into that set.
    final S_FactTuplesDef tuples = fastCJContext.getInitialSet(setIndex);
    if (tuples.isMemberMeasureList()) {
      // member-measure lists are returned unchanged
      return tupleList;
    }
    // The measure columns with nulls, chosen by the non-empty behaviour, and the page's global
    // bitmap feed the non-empty test below.
    final var measureCols = fastCJContext.getFactColumnsWithNulls(nonEmptyBehavior, factPage);
    final var globalBitmap = fastCJContext.getGlobalBitmap(factPage);
    // The tuple arity is read from the first tuple, so the initial set must hold at least one
    // tuple. That arity then picks the and-tor implementation.
    final int tupleListCardinality = tuples.get(0).getClusterTupleDimensionality().cardinality();

    final N_IFastNoEmpty fastAndtor =
        createFastAndTor(
            fastCJContext,
            globalBitmap,
            measureCols,
            isfcjReduce,
            filterMembers,
            factPage,
            setIndex,
            tuples,
            tupleListCardinality);
    // Applies only in reduce mode. Without reduce, an always-zero test still walks the bits, but
    // it never sets any.
    if (isfcjReduce && fastAndtor.isAlwaysZero()) {
      // nothing can be non-empty: keep the current reducing bitmap
      return newReducingBitmap;
    }

    final var newReducingRoaringBitmap = newReducingBitmap.asBitmap();
    // only test the bits that are not already in the reducing bitmap
    final var bitsToTest =
        MutableRoaringBitmap.andNot(tupleList.asBitmap(), newReducingRoaringBitmap);
    final var batchIter = bitsToTest.getBatchIterator();
    // Bits are pulled from the batch iterator 1024 at a time into this reused buffer, and
    // nextBatch reports how many entries are filled.
    final var buffer = new int[1024];
    // In reduce mode a clone collects the results, so the bitmap behind newReducingBitmap is not
    // changed. Otherwise results are set straight into that bitmap, and it is the one returned.
    final var tupleSetReducer =
        isfcjReduce ? newReducingRoaringBitmap.clone() : newReducingRoaringBitmap;
    // The stop check runs once per batch. If the context asks to stop, the result holds only the
    // bits tested so far plus the bits that were already set.
    while (batchIter.hasNext() && !fastCJContext.stopCalculating()) {
      final var count = batchIter.nextBatch(buffer);
      for (int i = 0; i < count; i++) {
        final var bit = buffer[i];
        // Each bit is fed to the and-tor together with this page, and the and-tor reports whether
        // that tuple has facts. The name says the test state is cleared per bit, so nothing
        // carries over between bits.
        fastAndtor.addAndClear(factPage, bit);
        if (fastAndtor.isNoEmpty()) {
          tupleSetReducer.setBit(bit);
        }
      }
    }
    return tupleSetReducer;
  }

  /**
   * Chooses the non-empty tester from the tuple arity. Filter members are forwarded only in reduce
   * mode and null otherwise.
   */
  private static N_IFastNoEmpty createFastAndTor(
      N_FastCrossjoinContext fastCJContext,
      OlapFactsBitmap globalBitmap,
      List<OlapScalarEntityFactColumn> measureCols,
      boolean isfcjReduce,
      N_FastCj_Cache filterMembers,
      N_FactPage factPage,
      int setIndex,
      S_FactTuplesDef tuples,
      int tupleListCardinality) {

    // crossjoin
    N_IFastNoEmpty fastAndtor;
    // Arity 1 uses the factory's fast-crossjoin tester with the context's per-page, per-set cache
    // of tuple bitmaps. Higher arities use the roaring and-tor over tuples::get with the arity
    // passed in.
    if (tupleListCardinality == 1) {
      final var cache = fastCJContext.getCacheForTupleBitmaps(factPage, tuples, setIndex);
      fastAndtor =
          FastNoEmptyFactory.createForFastCrossjoin(
              factPage,
              globalBitmap,
              measureCols,
              tuples,
              cache,
              isfcjReduce ? filterMembers : null);
    } else {
      // standard facts and tor
      fastAndtor =
          new N_FastCrossjoinAndTorTupleRoaring(
              tuples::get,
              factPage,
              measureCols,
              globalBitmap,
              isfcjReduce ? filterMembers : null,
              tupleListCardinality);
    }
    return fastAndtor;
  }

  @NotNull
  CjBitmap fastcrossjoin_init(
      N_FastCrossjoinContext fastCJContext,
      N_FactPage factPage,
      OlapTupleDimensionality cjTupleDimensionality,
      S_FactTuplesDef tuples,
      @Nullable CjBitmap tupleFilter,
      CjBitmap newReducingBitmap) {
    // A zero global bitmap means this page contributes nothing, so the incoming reducing bitmap is
    // returned as is, without testing any tuple.
    final var globalBitmap = fastCJContext.getGlobalBitmap(factPage);
    if (globalBitmap.isZero()) {
      return newReducingBitmap;
    }

    // andtor: global bitmap and tuple, used to test each tuple for non-emptiness
    final var tupleSetReducer = CjBitmapHelper.createBitmap();
    final var andTor = OlapFactsBitmapAggregation.facts_createBitmapAndTor();
    // Counts only tuples newly found non-empty by the test. Tuples already set in
    // newReducingBitmap are copied through without being counted.
    final var count = new MutableInt(0);

    IntConsumer nonEmptyCalculator =
        i -> {
          // A tuple already set in the reducing bitmap is kept without evaluating facts.
          if (newReducingBitmap.getBit(i)) {
            tupleSetReducer.setBit(i);
          } else {
            // Each test intersects the page's global bitmap with the tuple's bitmaps.
            andTor.add(globalBitmap);
            final var tuple = tuples.get(i);
            factPage.addForCj(andTor, tuple);
            // The tuple is kept and counted when the intersection is non-empty, or when the
            // and-tor reports that no adds were made.
            if (andTor.isNoEmpty() || andTor.noAdds()) {
              count.increment();
              tupleSetReducer.setBit(i);
            }
            // Clearing after every tuple keeps one tuple's bitmaps out of the next tuple's
            // intersection.
            andTor.clear();
          }
        };

    if (tupleFilter == null) {
      // A limit of zero or less disables the cutoff, so every tuple is tested.
      final int maxInitRow = fastCJContext.getInitialNonEmptyMaxRow();
      for (int i = 0; i < tuples.size(); i++) {
        // For example, with a limit of 2 over ten tuples, where tuples 0, 1 and 2 are all
        // non-empty, the count reaches 3 after index 2. At index 3 the result becomes the range 3
        // to 9 untested, ORed with {0,1,2}.
        if (maxInitRow > 0 && count.intValue() > maxInitRow) {
          // limit reached: keep all remaining tuples without testing them
          final var bitmap = CjBitmapHelper.createBitmapSingleRange(i, tuples.size());
          bitmap.or(tupleSetReducer);
          return bitmap;
        } else {
          nonEmptyCalculator.accept(i);
        }
      }
    } else {
      // standard behaviour
      tupleFilter.forEach(nonEmptyCalculator);
    }
    // Without a filter, the result is the untouched reducing bits plus every tuple that passed the
    // non-empty test.
    return tupleSetReducer;
  }

  /**
   * Table-level setup for fast crossjoin that each subclass provides, called with the shared
   * crossjoin context.
   */
  public abstract void fastcrossjoin_initTable(N_FastCrossjoinContext context);

  // ************************************************************************************************
  // IFactAggregator
  // ************************************************************************************************
  public interface IFactAggregator {
    /**
     * The aggregator hands back its result as an OLAP scalar entity through this single method.
     */
    OlapScalarEntity asScalarEntity();
  }
}
