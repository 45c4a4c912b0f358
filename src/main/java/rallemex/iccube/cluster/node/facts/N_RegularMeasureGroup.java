/*
 * Holds the facts of one measure group in at most one fact page, kept in an atomic reference, and
 * passes the group's build, restore, backup, statistics and query calls on to that page.
 * createFactPage creates the page during a build or restore, and getFactPage looks it up during
 * both. adoptPartitions moves the page over from a freshly loaded group. cleanupResources,
 * unloadMeasureGroup, clearOnIncrLoadFullReload and the error path release it. Query methods treat
 * a missing page as empty data and return an empty entity, zero, false or a filter that rejects
 * everything, while most management methods that need a page throw an internal error instead.
 * Aggregations pair a processor for the measure column with a bitmap visitor for the tuple, tell
 * the processor which page it reads, then let the visitor feed rows to it.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.common.collection.CdSingleItemList;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.context.N_FactPageAggregationHelper;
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
import rallemex.iccube.olap.eval.facts.aggregation.OlapFactsAggregationProcessor;
import rallemex.iccube.olap.eval.facts.aggregation.multicolumn.OlapFactMultiColumnAggregator;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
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
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

/**
 * A regular measure group is not split into partitions: its single page stands for the whole
 * group, partitionCount reports 1, and partial unloading is refused.
 */
public class N_RegularMeasureGroup extends N_MeasureGroup {

    /**
     * Null until createFactPage or adoptPartitions sets it, and null again after
     * clearOnIncrLoadFullReload, unloadMeasureGroup or onSchemaPartitionsLoadedOnError. Each
     * method reads it once into a local, so the null check and the later use see the same page
     * even if another thread swaps the reference in between.
     */
    private final AtomicReference<N_FactPage> factPage = new AtomicReference<>();

    protected N_RegularMeasureGroup(S_BuildSchemaContextKind buildMode, S_SchemaDef schemaDef, S_CubeDef cubeDef, S_MeasureGroupDef measureGroupDef) {
        super(buildMode, schemaDef, cubeDef, measureGroupDef);
    }

    @Override
    public void cleanupResources(OlapFileCleaner fileCleaner) {
        // Releases the page's files but leaves the reference set; callers that must also drop the
        // page, such as onSchemaPartitionsLoadedOnError, clear it themselves afterwards.
        N_FactPage factPage = this.factPage.get();
        if (factPage != null) {
            factPage.cleanupResources(fileCleaner);
        }
    }

    @Override
    public void savePartitionsContent(N_BackupContext context, OlapEngineBackupConfiguration configuration, File dir) throws IOException {
        // With no page there is nothing to write, and the backup of this group silently
        // contributes no content instead of failing.
        N_FactPage partition = this.factPage.get();
        if (partition != null) {
            partition.save(context, configuration, dir);
        }
    }

    @Override
    protected N_FactPage getFactPage(int backupID, String nameForStats) {
        N_FactPage factPage = this.factPage.get();
        if (factPage != null && factPage.getBackupID() == backupID) {
            if (factPage.getNameForStats().equals(nameForStats)) {
                return factPage;
            } else {
                throw new RuntimeException("internal error: [" + schemaDef.getName() + "] inconsistent fact page when restoring partitions [" + getName() + "] [" + backupID + "] [" + nameForStats + "] : expected [" + factPage.getNameForStats() + "]");
            }
        } else {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing fact page when restoring partitions [" + getName() + "] [" + backupID + "] [" + nameForStats + "]");
        }
    }

    @Override
    public void clearOnIncrLoadFullReload(OlapFileCleaner fileCleaner) {
        OlapLoggers.SCHEMA.info("[schema] schema [" + cubeDef.getSchemaName() + "] cube [" + cubeDef.getName() + "] facts [" + getMeasureGroupName() + "] clear-on-incr-load-full-reload  (node:regular)");
        N_FactPage page = this.factPage.get();
        if (page != null) {
            page.cleanupResources(fileCleaner);
        }
        this.factPage.set(null);
    }

    @Override
    public void unloadPartitions(OlapFileCleaner fileCleaner, List<S_FactPageRef> partitionRefs) {
        // A regular group has no subset of partitions to drop, so any call here is treated as an
        // internal error rather than ignored.
        throw new RuntimeException("internal error: [" + getName() + "] (unload-partitions) inconsistent usage of regular measure group [" + getName() + "]");
    }

    @Override
    public void unloadMeasureGroup(OlapFileCleaner fileCleaner) {
        // Logs IGNORED and keeps state unchanged when there is no page, so calling unload twice is
        // harmless.
        N_FactPage factPage_ = this.factPage.get();
        if (factPage_ != null) {
            OlapLoggers.SCHEMA.info("[schema] schema [" + cubeDef.getSchemaName() + "] cube [" + cubeDef.getName() + "] facts [" + getMeasureGroupName() + "] unloading");
            factPage_.cleanupResources(fileCleaner);
            this.factPage.set(null);
        } else {
            OlapLoggers.SCHEMA.info("[schema] schema [" + cubeDef.getSchemaName() + "] cube [" + cubeDef.getName() + "] facts [" + getMeasureGroupName() + "] unloading IGNORED");
        }
    }

    @Override
    public void adoptPartitions(OlapFileCleaner fileCleaner, N_MeasureGroup loadedMeasureGroup, @Nullable S_FactPageRef partition, S_FactPageRef loadedPartition) {

        // The loaded group must also be regular, because the page is taken straight from its
        // private reference; any other subclass is rejected as an internal error.
        if (loadedMeasureGroup instanceof N_RegularMeasureGroup) {
            doAdoptPartitions(fileCleaner, (N_RegularMeasureGroup) loadedMeasureGroup, partition, loadedPartition);
        } else {
            throw new RuntimeException("internal error: [" + getName() + "] (adopt-partitions) inconsistent usage ("
                    + getClass().getSimpleName() + "/" + loadedMeasureGroup.getClass().getSimpleName() + ")");
        }
    }

    private void doAdoptPartitions(OlapFileCleaner fileCleaner, N_RegularMeasureGroup loadedMeasureGroup, @Nullable S_FactPageRef partition, S_FactPageRef loadedPartition) {
        N_FactPage loadedFactPage = loadedMeasureGroup.factPage.get();

        // Validation is given both the current page and the loaded one before anything is
        // released, so it sees the state that is about to be replaced.
        preValidateAdoptPartition(partition, this.factPage.get(), loadedPartition, loadedFactPage);

        N_FactPage factPage_ = this.factPage.get();
        // The page being replaced is cleaned up first; only then does the loaded page take its
        // place.
        if (factPage_ != null) {
            factPage_.cleanupResources(fileCleaner);
        }

        this.factPage.set(loadedFactPage);

        // Clearing the donor's reference moves ownership here: otherwise a later cleanupResources
        // or unload on the loaded group would release files that this group now serves.
        loadedMeasureGroup.factPage.set(null);
    }

    @Override
    public void getInformationForPerformanceTests(OlapSchemaInformationForTests info, S_FactPageRef partitionRef) {
        // Test and diagnostic accessors below require a loaded page and throw with the partition
        // ref when it is absent, rather than returning empty results.
        N_FactPage factPage = this.factPage.get();
        if (factPage != null) {
            factPage.getInformationForPerformanceTests(info);
        } else {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing fact page [" + getName() + "] [" + partitionRef + "]");
        }
    }

    @Override
    public void dumpIndex(FileOutputStream out, OlapSchemaDumpIndexHierarchies hierarchies, S_FactPageRef partitionRef) throws IOException {
        N_FactPage factPage = this.factPage.get();
        if (factPage != null) {
            factPage.dumpIndex(out, hierarchies);
        } else {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing fact page [" + getName() + "] [" + partitionRef + "]");
        }
    }

    @Override
    public void createPartitionStats(OlapStatsContext context,
                                     OlapFactsLevelsBitmapsStats statsPerLevel,
                                     List<OlapFactsPartitionStats> partitionsStats,
                                     S_FactPageRef partitionRef,
                                     Set<OlapDimension> dimensions__) {
        N_FactPage factPage = this.factPage.get();
        if (factPage != null) {
            factPage.createStats(context, statsPerLevel, partitionsStats, dimensions__);
        } else {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing fact page [" + getName() + "] [" + partitionRef + "]");
        }
    }

    @Override
    public void createIncrLoadPartitionStats(List<OlapFactsPartitionStats> partitionsStats, S_FactPageRef partitionRef) {
        N_FactPage factPage = this.factPage.get();
        if (factPage != null) {
            factPage.createIncrLoadStats(partitionsStats);
        } else {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing fact page [" + getName() + "] [" + partitionRef + "]");
        }
    }

    @Override
    public void onSchemaPartitionsLoaded() {
        N_FactPage factPage = this.factPage.get();
        if (factPage != null) {
            OlapLoggers.BUILDER.error("[partition] remaining loaded partition ["
                    + schemaDef.getName() + "] [" + cubeDef.getName() + "] [" + measureGroupDef.getName() + "] [" + factPage.getName() + "]");

            throw new RuntimeException("internal error: (R) remaining loaded partitions for schema ["
                    + schemaDef.getName() + "] (check log files for more details)");
        }
    }

    @Override
    public void onSchemaPartitionsLoadedOnError(OlapFileCleaner fileCleaner) {
        // Files are released first, then the reference is dropped, so the failed page can no
        // longer be reached or cleaned a second time.
        cleanupResources(fileCleaner);
        factPage.set(null);
    }

    @Override
    public N_FactPage createFactPage(N_BuildFactContext context,
                                     S_CubeRef cubeRef,
                                     S_MeasureGroupRef measureGroupRef,
                                     S_FactPageRef factPageRef,
                                     boolean empty,
                                     int backupID,
                                     String nameForStats) {
        // A group holds at most one page, so creating a second one while the first is still set is
        // an internal error.
        N_FactPage factPage = this.factPage.get();
        if (factPage != null) {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] inconsistent (1) facts page ["
                    + getName() + " / " + factPage.getRef() + "]");
        }

        // These locals shadow the inherited cubeDef and measureGroupDef fields; the page is built
        // from the definitions resolved from the refs passed in.
        S_CubeDef cubeDef = schemaDef.resolveCube(cubeRef);
        S_MeasureGroupDef measureGroupDef = cubeDef.getMeasureGroup(measureGroupRef);

        factPage = new N_FactPage(context, this,
                factPageRef, getFactsColumnListFactory(),
                getFactsBitmapContainerFactory(),
                backupID, nameForStats, null, schemaDef, cubeDef, measureGroupDef,
                empty);

        // Stored before returning, so that getFactPage calls later in the same build find it.
        this.factPage.set(factPage);

        return factPage;
    }

    @Override
    public N_FactPage getFactPage(S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef factPageRef) {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] inconsistent (2) facts page ["
                    + getName() + "]");
        }
        // The ref is compared by identity, not equals: the caller must pass the very object the
        // page was created with.
        if (factPageRef != factPage.getRef()) {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] inconsistent (3) facts page ["
                    + getName() + "] [" + factPageRef + "] [" + factPage.getRef() + "]");
        }

        return factPage;
    }

    @Override
    public N_FactPage getM2MFactPage() {
        N_FactPage factPage = this.factPage.get();
        if (factPage != null) {
            return factPage;
        } else {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing facts page [" + getName() + "]");
        }
    }

    @Override
    protected void doOnDimensionChanged(N_BuildSchemaContext context, S_HollowUpdate hollowUpdate) {
        // Nothing to update when no facts were loaded.
        N_FactPage factPage = this.factPage.get();
        if (factPage != null) {
            factPage.onDimensionChanged(context, this, schemaDef, hollowUpdate);
        }
    }

    @Override
    public void onTableRowsProcessingCompleted(N_BuildSchemaContext context, S_FactPageRef factPageRef) {
        OlapLoggers.BUILDER.info("[facts] table rows processing completed for partition [" + factPageRef + "] for facts [" + getName() + "] for schema [" + getSchemaName() + "]");
        N_FactPage factPage = this.factPage.get();
        if (factPage != null) {
            factPage.onTableRowsProcessingCompleted(context);
        }
    }

    @Override
    protected void doOnProcessFactsCompleted(N_BuildSchemaContext context) {
        // Distinct-count processing runs only on a fresh build, not on restore. The single page is
        // wrapped in a one-element list because the shared routine takes a list of pages.
        boolean restoring = context.isRestoring();

        OlapLoggers.BUILDER.info("[facts] process completed [" + getName() + "] for schema [" + getSchemaName() + "] [restoring:" + restoring + "]");

        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return;
        }

        if (!restoring) {
            performDistinctCountProcessing(context, new CdSingleItemList<>(factPage));
        }
    }

    @Override
    protected void doOnIncrLoadProcessFactsCompleted(N_BuildSchemaContext context) {
    }

    @Override
    public OlapScalarEntityFactColumn[] factsColumnForTests__() {
        N_FactPage factPage = this.factPage.get();
        return factPage.getAllColumns();
    }

    @Override
    public boolean measureHasNullsInFactColumns(OlapMeasureMember measure) {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return false;
        }
        return factPage.measureHasNullsInFactColumns(measure);
    }

    @Override
    public String sizeInRows() {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return "0";
        }
        return CdStringUtils.formatNice(factPage.sizeInRows());
    }

    @Override
    public int sizeInRowsEx() {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return 0;
        }
        return factPage.sizeInRows();
    }

    @Override
    public int partitionCount() {
        // Always 1, whether or not a page is currently loaded.
        return 1;
    }

    @Override
    public boolean hasNulls() {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return false;
        }

        boolean res = factPage.hasNulls();
        return res;
    }

    @Override
    public boolean hasNulls(S_MeasureRef measureRef) {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return false;
        }

        boolean res = factPage.hasNulls(measureRef);
        return res;
    }

    @Override
    public IOlapIteratorFilter<OlapMember> getFastNonEmptyFilter(N_MdxRequestContext context, GFContext dtContext, S_FactTupleDef tupleDef,
                                                                 OlapMeasureMember measure, OlapAggregationType aggregationType, S_MeasureDef measureDef,
                                                                 @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals,
                                                                 @Nullable List<S_RequestSubCubeDef> subCubes) {
        // With no facts every member is empty, so the returned filter rejects each member it is
        // given.
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return (OlapAbstractIteratorFilter<OlapMember>) member -> false;
        }

        return factPage.getFastNonEmptyFilter(context, dtContext, tupleDef, measure, aggregationType, measureDef, overwrittenHierarchies, visualTotals, subCubes);
    }

    @Override
    public OlapScalarEntity aggregateTuple(N_MdxRequestContext context,
                                           GFContext dtContext,
                                           S_FactTupleDef tupleDef,
                                           OlapMeasureMember measure,
                                           OlapAggregationType aggregationType,
                                           S_MeasureDef measureDef,
                                           @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                           @Nullable S_VisualTotalsDef visualTotals,
                                           @Nullable List<S_RequestSubCubeDef> subCubes) {
        // An absent page yields the empty entity, not a zero value, so the cell reads as empty.
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return OlapEmptyEntity.INSTANCE;
        }

        // The processor aggregates the measure's fact column. The visitor's bitmap selects the
        // rows matching the tuple after overwritten hierarchies, visual totals and sub-cubes are
        // applied.
        OlapFactsAggregationProcessor processor = getProcessor(context, dtContext, measure, measureDef, aggregationType, factPage);
        OlapFactsBitmapVisitor bitmap = factPage.createBitmapVisitor(context, tupleDef, overwrittenHierarchies, visualTotals, subCubes);

        // The processor is told which page it reads before the visitor starts feeding it rows,
        // since row ids are only meaningful within that page.
        processor.processingPartitionedFactPage(factPage);
        bitmap.apply(processor);

        OlapScalarEntity res = processor.asScalarEntity();
        return res;
    }

    @Override
    public OlapScalarEntity aggregateTuple(N_MdxRequestContext context,
                                           GFContext gfContext,
                                           S_FactTupleDef tupleDef,
                                           OlapMeasureVectorMember measure,
                                           S_MeasureRef[] measureRefs,
                                           S_MeasureDef[] measureDefs,
                                           OlapAggregationType[] aggregationTypes,
                                           @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
                                           @Nullable S_VisualTotalsDef visualTotals,
                                           @Nullable List<S_RequestSubCubeDef> subCubes) {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return OlapEmptyEntity.INSTANCE;
        }

        // One column per measure definition, aggregated together in a single pass by one
        // multi-column aggregator. The aggregation types apply column by column in the same order.
        OlapScalarEntityFactColumn[] columns = factPage.getColumns(measureDefs);
        OlapFactMultiColumnAggregator aggregator = OlapScalarEntityFactColumn.createMultiColumnAggregator(columns, aggregationTypes);

        N_FactPageAggregationHelper dtContext = gfContext.factPageAggregationHelper();
        OlapFactsAggregationProcessor processor = dtContext.createMultiColumnAggrProcessor(factPage, aggregator, columns);
        OlapFactsBitmapVisitor bitmap = factPage.createBitmapVisitor(context, tupleDef, overwrittenHierarchies, visualTotals, subCubes);

        processor.processingPartitionedFactPage(factPage);
        bitmap.apply(processor);

        OlapScalarEntity res = processor.asScalarEntity();
        return res;
    }

    @Override
    public OlapScalarEntity aggregateSetTuple(GFContext gfContext, N_SetEvaluatorContext context, S_FactTupleDef tupleDef, OlapAggregationType aggregationType) {
        // Set-evaluation variant: the row selection comes from the seed bitmap that
        // createSetSeedBitmap stored in the context, not from a fresh global bitmap.
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return OlapEmptyEntity.INSTANCE;
        }

        OlapFactsAggregationProcessor processor = getProcessor(context.getRequestContext(), gfContext, context.getMeasure(), context.getMeasureDef(), aggregationType, factPage);
        // Index 0 is the only entry, because createSetSeedBitmap returns a one-element list for a
        // regular group.
        N_SetEvaluatorContext.FactPageBitmap factPageBitmap = context.getFactPageBitmap(0);
        OlapFactsBitmapVisitor bitmap = factPageBitmap.createSetBitmapVisitor(context, tupleDef);

        // The page is taken from the seed entry, which is the page the bitmap was built against.
        processor.processingPartitionedFactPage(factPageBitmap.factPage);
        bitmap.apply(processor);

        OlapScalarEntity res = processor.asScalarEntity();
        return res;
    }

    /**
     * Looks up the fact column for the measure definition, then asks the request's aggregation
     * helper for an aggregator over that column and a processor that drives it on this page.
     */
    private static OlapFactsAggregationProcessor getProcessor(N_MdxRequestContext context,
                                                              GFContext gfContext,
                                                              OlapMeasureMember measure,
                                                              S_MeasureDef measureDef,
                                                              OlapAggregationType aggregationType, N_FactPage factPage) {
        N_FactPageAggregationHelper dtContext = gfContext.factPageAggregationHelper();

        OlapScalarEntityFactColumn column = factPage.getColumn(measureDef);
        IFactAggregator aggregator = dtContext.createAggregator(measure, aggregationType, column);
        OlapFactsAggregationProcessor processor = dtContext.createProcessor(gfContext, aggregator, measure, aggregationType, factPage, column);
        return processor;
    }

    @Override
    public long cardinality(N_MdxRequestContext context, S_FactTupleDef tupleDef,
                            @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals,
                            @Nullable List<S_RequestSubCubeDef> subCubes) {
        // Counts matching fact rows, with 0 when no page is loaded.
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return 0;
        }

        IFactsBitmapAndTor bitmap = factPage.createGlobalBitmapFor(context, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
        // A bitmap with nothing added is treated as selecting every row, so the row count is
        // returned without computing a cardinality. For example, on a 1000-row page such a tuple
        // returns 1000.
        if (bitmap.noAdds()) {
            int rowId = factPage.getNumberOfRows();
            return rowId;
        }

        long res = bitmap.cardinality();
        return res;
    }

    @Override
    public boolean isNoEmpty(N_MdxRequestContext context, S_FactTupleDef tupleDef,
                             @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals,
                             @Nullable List<S_RequestSubCubeDef> subCubes) {
        // True when at least one fact row matches the tuple, and false when there is no page.
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return false;
        }

        IFactsBitmapAndTor bitmap = factPage.createGlobalBitmapFor(context, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
        // With nothing added the tuple selects the whole page, so it is non-empty exactly when the
        // page has at least one row; an empty page with 0 rows gives false.
        if (bitmap.noAdds()) {
            int rowId = factPage.getNumberOfRows();

            boolean res = rowId != 0;
            return res;
        }

        boolean res = bitmap.isNoEmpty();
        return res;
    }

    @Override
    public List<N_SetEvaluatorContext.FactPageBitmap> createSetSeedBitmap(N_MdxRequestContext requestContext, S_FactTupleDef tupleDef,
                                                                          OlapBitSet tupleD, @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals,
                                                                          @Nullable List<S_RequestSubCubeDef> subCubes) {
        // An empty list means the set evaluator has no page to work on. Otherwise the single entry
        // pairs the tuple's dimensionality bits, the seed bitmap and this page, and later set
        // methods read it at index 0.
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return Collections.emptyList();
        }

        OlapFactsBitmap bitmap = factPage.createSetSeedBitmap(requestContext, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
        return CdSingleItemList.asList(new N_SetEvaluatorContext.FactPageBitmap(tupleD, bitmap, factPage));
    }

    @Override
    public long cardinalitySetTuple(N_SetEvaluatorContext context, S_FactTupleDef tupleDef) {
        // Same rule as cardinality: a seed-derived bitmap with nothing added counts all rows of
        // the page.
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return 0;
        }

        N_SetEvaluatorContext.FactPageBitmap factPageBitmap = context.getFactPageBitmap(0);
        IFactsBitmapAndTor bitmap = factPageBitmap.createSetBitmap(context, tupleDef);
        if (bitmap.noAdds()) {
            int rowId = factPage.getNumberOfRows();
            return rowId;
        }

        long res = bitmap.cardinality();
        return res;
    }

    @Override
    public boolean isNoEmptySetTuple(N_SetEvaluatorContext context, S_FactTupleDef tupleDef) {
        // Same rule as isNoEmpty, applied to the bitmap derived from the stored seed.
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return false;
        }

        N_SetEvaluatorContext.FactPageBitmap factPageBitmap = context.getFactPageBitmap(0);
        IFactsBitmapAndTor bitmap = factPageBitmap.createSetBitmap(context, tupleDef);
        if (bitmap.noAdds()) {
            int rowId = factPage.getNumberOfRows();
            boolean res = rowId != 0;
            return res;
        }

        boolean res = bitmap.isNoEmpty();
        return res;
    }

    @Override
    public void fastcrossjoin_preInit(N_FastCrossjoinContext context, OlapTupleDimensionality cjTupleDimensionality) {
        // The crossjoin context is initialised only when a page exists; otherwise it is left
        // untouched.
        N_FactPage factPage = this.factPage.get();
        if (factPage != null) {
            context.init(factPage, cjTupleDimensionality);
        }
    }

    @Override
    public CjBitmapHelper.CjBitmap fastcrossjoin_init(N_FastCrossjoinContext context, OlapTupleDimensionality cjTupleDimensionality,
                                                      S_FactTuplesDef tuples, @Nullable CjBitmapHelper.CjBitmap tupleFilter,
                                                      @Nullable CjBitmapHelper.CjBitmap newReducingBitmap) {
        // No page gives an empty read-only bitmap, so the crossjoin finds no non-empty tuples;
        // otherwise this delegates to the inherited overload with the page.
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return CjBitmapHelper.createBitmapEmptyReadOnly();
        }

        return fastcrossjoin_init(context, factPage, cjTupleDimensionality, tuples, tupleFilter, newReducingBitmap);
    }

    @Override
    public CjBitmapHelper.CjTupleListReducer fastcrossjoin_reduce(N_FastCrossjoinContext context, S_NonEmptyBehavior nonEmptyBehavior, boolean isfcjReduce,
                                                                  int setIndex, CjBitmapHelper.CjTupleListReducer tuplesReducer, N_FastCj_Cache filterMembers,
                                                                  @Nullable CjBitmapHelper.CjTupleListReducer newReducingBitmap) {
        // No page gives an empty read-only reducer, so every tuple is reduced away; otherwise this
        // delegates to the inherited overload with the page.
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return CjBitmapHelper.createBitmapEmptyReadOnly();
        }

        return fastcrossjoin_reduce(context, nonEmptyBehavior, isfcjReduce, factPage, setIndex, tuplesReducer, filterMembers, newReducingBitmap);
    }

    @Override
    public void fast_crossjoin_addToGlobalFilter(N_FastCrossjoinContext context, S_FactTuplesDef tuples, CjBitmapHelper.CjBitmap bitmap) {
        // Without a page nothing is added, and the global filter keeps what other groups
        // contributed.
        N_FactPage factPage = this.factPage.get();
        if (factPage != null) {
            fast_crossjoin_addToGlobalFilter(context, factPage, tuples, bitmap);
        }
    }

    @Override
    public long getRowCount() {
        // Raw row count widened to long, with 0 when no page is loaded.
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return 0;
        }

        return factPage.getNumberOfRows();
    }

    @Override
    public void fastcrossjoin_initTable(N_FastCrossjoinContext context) {
        // The crossjoin table context is set up only when a page exists.
        N_FactPage factPage = this.factPage.get();
        if (factPage != null) {
            context.initCjTableContext(factPage);
        }
    }
}
