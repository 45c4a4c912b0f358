/*
 * Holds one partition of a measure group's facts: one column per non-alias measure and a bitmap
 * index container that maps hierarchy members to the rows they cover. Rows arrive through
 * addFactsRows, which queues and runs batches on a task runner. onTableRowsProcessingCompleted
 * then fixes the row count and finalizes the index; outside incremental loads it also trims the
 * columns and compacts the index. Queries AND member bitmaps together in createGlobalBitmapFor and
 * build visitors, seeds and non-empty filters from the result, and drillthrough maps row ids back
 * to indexing members. globalLOCK serializes dimension changes, load completion and distinct-count
 * transforms, and save/restore use a facts file and an index file named after backupID.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.common.collection.CdPair;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.utils.CdArrayUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageBatchHierarchiesInfoI;
import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageTasks;
import rallemex.iccube.builder.type.DistinctCountOptimType;
import rallemex.iccube.builder.type.OlapBuilderColumnDecorationType;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.node.context.N_CancellingContext;
import rallemex.iccube.cluster.node.context.N_MdxRequestContext;
import rallemex.iccube.cluster.node.context.N_OlapContext;
import rallemex.iccube.cluster.node.context.N_OlapContextLoggers;
import rallemex.iccube.cluster.node.schema.N_BuildFactContext;
import rallemex.iccube.cluster.node.schema.N_BuildSchemaContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.iccube.cluster.shared.schema.S_CubeDef;
import rallemex.iccube.cluster.shared.schema.S_FactMemberInfo;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_HierarchyDef;
import rallemex.iccube.cluster.shared.schema.S_HollowUpdate;
import rallemex.iccube.cluster.shared.schema.S_MeasureDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureIndex;
import rallemex.iccube.cluster.shared.schema.S_MeasureRef;
import rallemex.iccube.cluster.shared.schema.S_MemberDef;
import rallemex.iccube.cluster.shared.schema.S_MemberDefType;
import rallemex.iccube.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionality;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.iccube.cluster.shared.schema.S_UserMeasureDef;
import rallemex.iccube.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.OlapAbstractIteratorFilter;
import rallemex.iccube.common.IOlapCancellingContext;
import rallemex.iccube.configuration.component.OlapEngineBackupConfiguration;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.enums.OlapFactRowAggregationType;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.entity.memory.IOlapMemoryLevelMember;
import rallemex.iccube.olap.entity.tuple.IOlapMembers;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.facts.IOlapFactPartitionForDrillthrough;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.iccube.olap.facts.column.columns.OlapFactMeasureColumnId;
import rallemex.iccube.olap.facts.column.columns.OlapNewCountScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.index.bitmap.OlapBitmapNotStoppableCallback;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapAggregation;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapCollector;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapDT;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapFactory;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapOne;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapVisitor;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBufferOne;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchemaDumpIndexHierarchies;
import rallemex.iccube.olap.schema.OlapSchemaInformationForTests;
import rallemex.iccube.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.iccube.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.iccube.olap.schema.stats.OlapMeasureStats;
import rallemex.iccube.olap.schema.stats.OlapSchemaFactsBuilderStats;
import rallemex.iccube.olap.schema.stats.OlapStatsContext;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pages order by measure group name only, so two pages of the same measure group compare as equal
 * even when they are different partitions.
 */
public class N_FactPage implements N_FactBitmapContainer, IOlapFactPartitionForDrillthrough, Comparable<N_FactPage>
{
	/**
	 * Held by dimension changes, load completion and every distinct-count method.
	 * getDistinctTransformableColumns takes it and then takes it again inside
	 * isDistinctTransformable, which works because Java monitors are reentrant.
	 */
	private final Object globalLOCK = new Object();

	private final N_MeasureGroup measureGroup;
	
	/**
	 * The constructor points the reference back at this page, so code holding only the reference
	 * can reach the page.
	 */
	private final S_FactPageRef ref;

	private final IOlapFactListFactory factsColumnListFactory;
	/**
	 * Used as the base name of both backup files, "<backupID>.icc-facts" and
	 * "<backupID>.icc-index", so each page of one backup directory needs its own id.
	 */
	private final int backupID;
	private final String nameForStats;
	/**
	 * Returned as-is by dt_getPartitionId and may be null.
	 */
	@Nullable private final String nameForDrillthrough;
	private final S_CubeDef cubeDef;
	private final S_MeasureGroupDef measureGroupDef;

	/**
	 * Indexed by each measure's facts column index and sized to all measures. Alias measures leave
	 * their slot null, so every loop over it skips nulls. A slot is replaced when a distinct-count
	 * transform runs and when restore reads a transformed column.
	 */
	private final OlapScalarEntityFactColumn[] facts;
	private final String[] factMeasureNames;
	/**
	 * Runs parallel to facts. A null entry means the column is untransformed; save writes the
	 * kind's backup UUID, or -1 for null, and restore reads it back.
	 */
	private final N_DistinctCountTransformKind[] factsTransformed;
	private final N_FactPageBitmapGutsContainer bitmapContainer;
	private final N_FactPageTasks tasks;
	/**
	 * Row count of the page. It is also the size used for every AND aggregator and all-ones bitmap
	 * built here. It is set from the batch result at load completion, raised by
	 * commitNumberOfRows, or read from the backup file.
	 */
	private final AtomicInteger nextRowId = new AtomicInteger();
	
	/**
	 * Built on the first getLookup call and kept afterwards.
	 */
	@Nullable private N_FactPageColumnLookup lookup;
	
	public N_FactPage(N_BuildFactContext context, N_MeasureGroup measureGroup, S_FactPageRef ref, IOlapFactListFactory factsColumnListFactory, S_FactBitmapContainerFactory factsBitmapContainerFactory
			, int backupID, String nameForStats, @Nullable String nameForDrillthrough, S_SchemaDef schemaDef, S_CubeDef cubeDef, S_MeasureGroupDef measureGroupDef
			, boolean empty)
	{
		this.measureGroup = measureGroup;
		this.ref = ref;
		this.ref.setReferenced(this);
		this.factsColumnListFactory = factsColumnListFactory;
		this.backupID = backupID;
		this.nameForStats = nameForStats;
		this.nameForDrillthrough = nameForDrillthrough;
		this.cubeDef = cubeDef;
		this.measureGroupDef = measureGroupDef;
		
		// The bitmap container is created before the columns and receives this page, so it must
		// not rely on facts or tasks while it is being built.
		this.bitmapContainer = factsBitmapContainerFactory.createBitmapContainer(context, this, measureGroup, nameForStats, schemaDef);
		List<S_MeasureDef> measures = measureGroupDef.getMeasures();
		// Both arrays have one slot per measure, aliases included, so array position equals facts
		// column index and alias positions remain null.
		this.facts = new OlapScalarEntityFactColumn[measures.size()];
		this.factMeasureNames = new String[measures.size()];
		for (S_MeasureDef measure : measures)
		{
			// Alias measures get no column and no name entry of their own.
			if (measure.isAlias())
				continue;
			
			OlapScalarEntityFactColumn column = createColumn(measure);
			facts[measure.getFactsColumnIndex()] = column;
			factMeasureNames[measure.getFactsColumnIndex()] = measure.getName();
		}
		// All entries start as null, meaning no column is transformed until distinctTransform or
		// restore sets them.
		this.factsTransformed = new N_DistinctCountTransformKind[facts.length];	
		// Must be created before the empty check below, because load completion reads the batch
		// row count from these tasks.
		this.tasks = new N_FactPageTasks(context.getConfiguration(), schemaDef, this);
		
		// An empty page runs load completion at once, so its row count and bitmap index are
		// finalized without any row ever being added.
		if (empty)
			onTableRowsProcessingCompleted(context.getSchemaContext());
		
		OlapLoggers.BUILDER.info("[facts] created [" + measureGroup.getMeasureGroupName() + "] [" + nameForStats + "] :: @" + System.identityHashCode(this));
	}
	
	////////////////////////////////////////////////////////////////////////////
	
	@Override public String getSchemaName()
	{
		return measureGroup.getSchemaName();
	}
	
	public N_FactPageBitmapGutsContainer getBitmapContainer()
	{
		return bitmapContainer;
	}
	
	public int getNumberOfFacts()
	{
		return facts.length;
	}

	public OlapScalarEntityFactColumn getFacts(int index)
	{
		return facts[index];
	}
	
	/**
	 * Builds a member filter for non-empty evaluation. The tuple's rows come from
	 * createGlobalBitmapFor; when that aggregator received no bitmap, the shared
	 * OlapFactsBitmapRoaringBufferOne instance is used instead of materializing one. The measure's
	 * column is passed to the factory only when it holds nulls; otherwise an empty list is passed.
	 * The filter then asks the resulting IFastNoEmpty about each member.
	 */
	public IOlapIteratorFilter<OlapMember> getFastNonEmptyFilter(N_MdxRequestContext context, GFContext dtContext, S_FactTupleDef tupleDef, OlapMeasureMember measure, OlapAggregationType aggregationType,
			S_MeasureDef measureDef, @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals, @Nullable List<S_RequestSubCubeDef> subCubes)
	{
		// The measure's index gives the facts slot directly; user measures are not unwound here,
		// unlike getColumn.
		OlapScalarEntityFactColumn measureColumn = facts[measure.getMeasureIndex().getFactsColumnIndex()];
		IFactsBitmapAndTor gBitmap = createGlobalBitmapFor(context, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
		OlapFactsBitmap bits = gBitmap.noAdds() ? OlapFactsBitmapRoaringBufferOne.INSTANCE : gBitmap.facts_asBitmap();
		List<OlapScalarEntityFactColumn> columnsWithNulls = measureColumn.hasNulls() ? List.of(measureColumn) : Collections.emptyList();
		IFastNoEmpty fastNonEmpty = FastNoEmptyFactory.creatFastNoEmpty(this, columnsWithNulls, bits);
		IOlapEvaluationExceptionContext eContext = dtContext;
		OlapNameContext nContext = dtContext.getNameContext();
		return new NonEmptyFilter(context, eContext, nContext, this, fastNonEmpty);
	}
	
	public String getFactMeasureNames(int index)
	{
		return factMeasureNames[index];
	}
	
	/**
	 * Chooses the column kind from the measure. COUNT aggregation is checked first, so a COUNT
	 * measure with ARRAY decoration still gets a count column. Otherwise ARRAY decoration gives a
	 * vector column, and any other measure gets the plain scalar column for its data type.
	 */
	private OlapScalarEntityFactColumn createColumn(S_MeasureDef measure)
	{
		IOlapFactColumnId id = new OlapFactMeasureColumnId(cubeDef.getName(), measureGroupDef.getName(), measure);
		OlapAggregationType hierarchyAggregationType = measure.getHierarchyAggregationType();
		OlapBuilderInputType cubeDataType = measure.getCubeDataType();
		OlapBuilderColumnDecorationType cubeDataTypeDecoration = measure.getCubeDataTypeDecoration();
		if (hierarchyAggregationType == OlapAggregationType.COUNT)
		{
			return new OlapNewCountScalarEntityFactColumn(factsColumnListFactory, id, cubeDataType);
		}
		if (cubeDataTypeDecoration == OlapBuilderColumnDecorationType.ARRAY)
		{
			return cubeDataType.createScalarEntityVectorFactColumn(factsColumnListFactory, id);
		}
		return cubeDataType.createScalarEntityFactColumn(factsColumnListFactory, id);
	}
	
	public void cleanupResources(OlapFileCleaner fileCleaner)
	{
		// Null alias slots are skipped, and the bitmap container is cleaned after every column.
		for (OlapScalarEntityFactColumn fact : facts)
		{
			if (fact != null)
				fact.cleanupResources(fileCleaner);
		}

		bitmapContainer.cleanupResources(fileCleaner);
	}
	
	public S_FactPageRef getRef()
	{
		return ref;
	}
	
	public int getBackupID()
	{
		return backupID;
	}
	
	public String getName()
	{
		// The page's name is the reference's string form, which toString also returns.
		return ref.toString();
	}
	
	@Override public String getNameForStats()
	{
		return nameForStats;
	}
	
	/**
	 * Looks up by position in the measure list, which equals the facts column index only because
	 * both arrays were sized and filled from that same list.
	 */
	public String getMeasureName(int columnIdx)
	{
		List<S_MeasureDef> measures = measureGroupDef.getMeasures();
		S_MeasureDef measure = measures.get(columnIdx);
		return measure.getName();
	}
	
	/**
	 * User measures are first unwound to the single measure they reference, and the slot of that
	 * underlying measure is returned. A null slot throws. The message reports the index of the
	 * measure that was asked for, not the index of the underlying measure.
	 */
	public OlapScalarEntityFactColumn getColumn(S_MeasureDef measureDef)
	{
		S_MeasureDef underlying = extractUnderlyingMeasure(measureDef);
		OlapScalarEntityFactColumn column = facts[underlying.getFactsColumnIndex()];
		if (column == null)
		{
			S_MeasureIndex index = measureDef.getIndex();
			throw new RuntimeException("internal error: missing facts column for measure [" + measureDef.getName() + "] [" + index.getDefIndex() + "/" + index.getFactsColumnIndex() + "]");
		}
		return column;
	}
	
	/**
	 * Recurses, so a user measure that references another user measure is unwound until a plain
	 * measure is reached. Any level with zero or several references throws; for example, a user
	 * measure whose formula combines two measures is rejected.
	 */
	private S_MeasureDef extractUnderlyingMeasure(S_MeasureDef measureDef)
	{
		final S_MeasureDef underlying;
		if (measureDef instanceof S_UserMeasureDef userMeasureDef) 
		{
			List<S_MeasureDef> refMeasureDefs = userMeasureDef.getRefMeasureDefs();
			if (refMeasureDefs.size() != 1)
			{
				throw new RuntimeException("internal error: user defined measure [" + measureDef.getName() + "] with formula not supported");
			}
			
			underlying = extractUnderlyingMeasure(refMeasureDefs.get(0));
		}
		else
			underlying = measureDef;
		
		return underlying;
	}

	public OlapScalarEntityFactColumn[] getColumns(S_MeasureDef[] measureDefs)
	{
		OlapScalarEntityFactColumn[] columns = new OlapScalarEntityFactColumn[measureDefs.length];
		
		for (int ii = 0; ii < measureDefs.length; ii++)
		{
			S_MeasureDef measureDef = measureDefs[ii];
			OlapScalarEntityFactColumn column = getColumn(measureDef);
			columns[ii] = column;
		}
		
		return columns;
	}
	
	public void getInformationForPerformanceTests(OlapSchemaInformationForTests info)
	{
		bitmapContainer.getInformationForPerformanceTests(info);
	}

	public void dumpIndex(FileOutputStream out, OlapSchemaDumpIndexHierarchies hierarchies) throws IOException
	{
		throw new RuntimeException("NOT YET");
	}
	
	/**
	 * Adds one partition entry to partitionsStats and then lets the container add level stats.
	 * Aggregation names are keyed by measure name and matched through each column id's column
	 * name; a column with no match is reported as "n/a".
	 */
	public void createStats(OlapStatsContext context, OlapFactsLevelsBitmapsStats statsPerLevel, List<OlapFactsPartitionStats> partitionsStats, Set<OlapDimension> dimensions)
	{
		// Widened to long from the int row counter.
		long rowCount = nextRowId.get();
		boolean restoredFromConvertedBackup = bitmapContainer.isRestoredFromConvertedBackup();
		N_FactPageBitmapGutsBitmapCount bitmapCount = bitmapContainer.getBitmapCount();
		N_FactPageBitmapGutsSizeOf bitmapsRamSize = bitmapContainer.sizeOf();
		long metaTemporarySize = bitmapContainer.getMetaTemporarySize();
		
		Map<String, String> aggregations = new HashMap<>();
		List<S_MeasureDef> measures = measureGroupDef.getMeasures();
		for (S_MeasureDef measure : measures)
		{
			aggregations.put(measure.getName(), measure.getHierarchyAggregationType().getFriendlyName());
		}

		String partitionId = getNameForStats();
		List<OlapMeasureStats> measuresStats = new ArrayList<>();
		for (OlapScalarEntityFactColumn factColumn : facts)
		{
			if (factColumn == null)
				continue;
			
			String name = factColumn.getId().getColumnName();
			String aggregationType = aggregations.get(name);
			String dataType = factColumn.getFactDataType().name();
			String columnType = factColumn.getFriendlyTypeName();
			long ramSize = factColumn.sizeOf();
			long filesSize = factColumn.sizeOfFiles();
			measuresStats.add(new OlapMeasureStats(name, aggregationType == null ? "n/a" : aggregationType, dataType, columnType, ramSize, filesSize, factColumn.hasNulls()));
		}
		partitionsStats.add(new OlapFactsPartitionStats(partitionId, restoredFromConvertedBackup, rowCount, bitmapCount, bitmapsRamSize, measuresStats, metaTemporarySize));

		bitmapContainer.createLevelStats(statsPerLevel, dimensions);
	}

	/**
	 * Records a lighter entry for incremental loads: no per-measure stats, a newly built size
	 * holder instead of measured bitmap sizes, and the restored-from-converted-backup flag forced
	 * to false.
	 */
	public void createIncrLoadStats(List<OlapFactsPartitionStats> partitionsStats)
		{
		String partitionId = getNameForStats();
		long rowCount = nextRowId.get();
			N_FactPageBitmapGutsBitmapCount bitmapCount = bitmapContainer.getBitmapCount();
			N_FactPageBitmapGutsSizeOf bitmapsRamSize = new N_FactPageBitmapGutsSizeOf();
		List<OlapMeasureStats> measuresStats = Collections.emptyList();
		long metaTemporarySize = bitmapContainer.getMetaTemporarySize();
		partitionsStats.add(new OlapFactsPartitionStats(partitionId, false, rowCount, bitmapCount, bitmapsRamSize, measuresStats, metaTemporarySize));
	}

	/**
	 * When the build is being cancelled the batch is dropped silently, and no row count changes.
	 */
	public void addFactsRows(N_CancellingContext context, @Nullable OlapSchemaFactsBuilderStats stats, OlapFactRowAggregationType rowAggregationType /*not used*/, N_FactPageBatchHierarchiesInfoI info)
	{
		if (context.isCancelling())
			return;
		
		doAddFactsRows(context, stats, rowAggregationType, info);
	}
	
	private void doAddFactsRows(N_CancellingContext context, @Nullable OlapSchemaFactsBuilderStats stats, OlapFactRowAggregationType rowAggregationType /*not used*/, N_FactPageBatchHierarchiesInfoI info)
	{
		// The batch is queued before processing, so process sees it together with any earlier
		// pending batches.
		tasks.addBatch(context, stats, info);
		
		tasks.process(context, stats);
	}
	
	public void onDimensionChanged(N_BuildSchemaContext context, N_MeasureGroup measureGroup, S_SchemaDef schemaDef, S_HollowUpdate hollowUpdate)
	{
		// Taken so that a dimension change cannot run while load completion is finalizing the same
		// bitmap container.
		synchronized (globalLOCK)
		{
		bitmapContainer.onDimensionChanged(context, measureGroup, schemaDef, hollowUpdate);
		}
	}
	
	public void onTableRowsProcessingCompleted(N_BuildSchemaContext context)
	{
		boolean incrLoad = context.isIncrLoad();
		
		N_OlapContextLoggers loggers = context.loggers();
		Logger builder = loggers.builder();
		if (builder.isInfoEnabled())
			builder.info("[facts] process rows completed for partition  [" + getNameForStats() + "]");
		
		// Load completion runs under the page lock, which serializes it with dimension changes and
		// distinct-count transforms.
		synchronized (globalLOCK)
		{
			onLoadCompleted(context, builder, incrLoad);
		}
	}
	
	/**
	 * A null logger falls back to the shared builder logger, so every logging call below has a
	 * logger to use.
	 */
	private void onLoadCompleted(N_BuildSchemaContext context, @Nullable Logger logger, boolean incrLoad)
	{
		if (logger == null)
			logger = OlapLoggers.BUILDER;

		if (incrLoad)
		{
			if (logger.isInfoEnabled())
				logger.info("[facts] incr. load completed [" + getNameForStats() + "] :: @" + System.identityHashCode(this));
		}
		else
		{
			if (logger.isInfoEnabled())
				logger.info("[facts] load completed [" + getNameForStats() + "] :: @" + System.identityHashCode(this));
		}

		// A positive batch count replaces the row counter. In a full load, rows already counted
		// through commitNumberOfRows conflict with it: commitNumberOfRows(10) followed by a batch
		// result of 50 throws, while an incremental load simply sets 50.
		int nextRowIdFromBatch = tasks.onFactsProcessingCompleted();
		if (nextRowIdFromBatch > 0)
		{
			if (nextRowId.get() > 0 && !incrLoad)
				throw new RuntimeException("internal error: mix add-rows [" + nextRowIdFromBatch + "] w/ add-row [" + nextRowId.get() + "]");
			nextRowId.set(nextRowIdFromBatch);
		}
		
		// Integer.MIN_VALUE marks an earlier failure. Since it is not positive the row counter
		// stays as it was, and the index is left unfinalized.
		if (nextRowIdFromBatch == Integer.MIN_VALUE)
		{
			logger.error("[facts] load completed [" + getNameForStats() + "] on previous error :: @" + System.identityHashCode(this));
			return;
		}
		
		// Incremental completion only updates the index. Columns are not trimmed and the index is
		// not compacted, so later rows can still be appended.
		if (incrLoad)
		{
			bitmapContainer.onIncrLoadCompleted(context);
			return;
		}
		
		bitmapContainer.onLoadCompleted(context);

		// When the cube allows incremental loads, even a full load skips trimming and compacting.
		if (cubeDef.isIncrLoadActive())
			return;
		
		// # # TAKE CARE TO NEVER CALL IN INCR-LOAD MODE
		OlapLoggers.BUILDER.info("[facts] trimming columns for partition [" + getNameForStats() + "] [" + facts.length + "]");
		// Each non-null column is shrunk to its content before the index is compacted.
		for (OlapScalarEntityFactColumn fact: facts)
		{
			if (fact == null)
				continue;
			
			fact.trimToSize();
		}

		OlapLoggers.BUILDER.info("[facts] compacting index for partition [" + getNameForStats() + "]");
		bitmapContainer.compact();
	}
	
	/**
	 * True as soon as any non-alias column holds a null. A page whose slots are all null returns
	 * false.
	 */
	public boolean hasNulls()
	{
		for (int ii = 0; ii < facts.length; ii++)
		{
			OlapScalarEntityFactColumn column = facts[ii];
			if (column == null)
				continue;
			if (column.hasNulls())
				return true;
		}

		return false;
	}
	
	public boolean hasNulls(S_MeasureRef measureRef)
	{
		// The reference is resolved through the measure group, and getColumn then unwinds user
		// measures, so an alias or formula measure can throw here.
		S_MeasureDef measureDef = measureGroupDef.resolveMeasure(measureRef);
		OlapScalarEntityFactColumn column = getColumn(measureDef);
		
		return column.hasNulls();
	}
	
	@Override @Nullable public OlapFactsBitmap getForRead(S_MemberDef memberDef)
	{
		// Uses the member's fact hierarchy index and fact member index. The result is null when
		// the container holds no bitmap for that pair.
		return bitmapContainer.getForRead(memberDef.getFactHierIdx(), memberDef.getFactMemberIdx());
	}
	
	@Override public int getNumberOfRows()
	{
		return nextRowId.get();
	}
	
	/**
	 * Adds atomically and returns the new count; for example, 100 rows plus a delta of 5 returns
	 * 105.
	 */
	public int commitNumberOfRows(int delta)
	{
		return nextRowId.addAndGet(delta);
	}
	
	@Override public boolean isIndexing(S_MemberDef s_memberDef)
	{
		return isIndexingHierarchy(s_memberDef.getFactHierIdx());
	}
	
	@Override public S_MeasureGroupDef getMeasureGroupDef()
	{
		return measureGroupDef;
	}
	
	@Override public String toString()
	{
		return getName();
	}
	
	//////////////////////////////////////
	//
	//      DRILLTHROUGH SECTION
	//
	/////////////////////////////////////

	public OlapScalarEntityFactColumn[] getAllColumns()
	{
		// Returns the backing array itself, null alias slots included, so writes by a caller
		// change this page.
		return facts;
	}

	public boolean measureHasNullsInFactColumns(OlapMeasureMember measure)
	{
		// Resolves the column through dt_getFactColumn, which unwinds user measures.
		return dt_getFactColumn(measure).hasNulls();
	}

	public int sizeInRows()
	{
		return nextRowId.get();
	}

	//////////////////////////////////////
	//
	//      Requests
	//
	/////////////////////////////////////
	
	public IFactsBitmapAndTor createGlobalBitmapFor(N_MdxRequestContext requestContext, S_FactTupleDef tupleDef, @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals, @Nullable List<S_RequestSubCubeDef> subCubes)
	{
		// Reuses the request's per-page cache, which contributes the bitmaps for defaults,
		// overwritten hierarchies and sub-cubes.
		N_MdxRequestBitmapCache bitmapCache = requestContext.getOrCreateBitmapCache(this);
		
		// The aggregator is sized to the current row count, so rows committed after this call fall
		// outside it.
		IFactsBitmapAndTor andTor = OlapFactsBitmapAggregation.facts_createBitmapAndTor(nextRowId.get());
		bitmapCache.addToTor(requestContext, andTor, tupleDef.getClusterTupleDimensionality(), overwrittenHierarchies);
		bitmapCache.addToTor(requestContext, andTor, subCubes);
		
		final S_TupleDimensionalityDef visualDimensionality;
		// Visual totals add their own restriction first. Their dimensionality then excludes those
		// hierarchies from the tuple loop below, so they are not restricted twice.
		if (visualTotals != null)
		{
			visualTotals.addToTor(requestContext, andTor, this);
			visualDimensionality = visualTotals.getDimensionality();
		}
		else
			visualDimensionality = null;
		
		// Single-element arrays act as counters the lambda can update, because captured locals
		// must be effectively final.
		final int[] tupleMemberCount = { 0 };
		final int[] tupleMembersMappedCount = { 0 };
		tupleDef.forEach((type, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
			if (type.isStandard())
			{
				tupleMemberCount[0]++;
				
				if (visualDimensionality != null && visualDimensionality.isIn(hierarchyIndex))
					return;
				
				// A standard member with no bitmap is still counted, but adds nothing to the AND.
				OlapFactsBitmap forRead = bitmapContainer.getForRead(hierarchyIndex, memberIndex);
				if (forRead != null)
				{
					andTor.add(forRead);
					tupleMembersMappedCount[0]++;
				}
			}
			else if (type.isCategory())
			{
				tupleMemberCount[0]++;
				
				if (visualDimensionality != null && visualDimensionality.isIn(hierarchyIndex))
					return;
				
				// Category bitmaps come from the request context keyed by scope, indices and cache
				// id, rather than from the stored index.
				OlapFactsBitmap cBitmap = requestContext.getOrCreateCategoryBitmap(this, info.scope, hierarchyIndex, memberIndex, info.cacheId);
				if (cBitmap != null)
				{
					andTor.add(cBitmap);
					tupleMembersMappedCount[0]++;
				}
			}
		});
		
		// Example: a tuple of two standard members, neither with a bitmap, with empty defaults, no
		// slicer, no sub-select, no visual totals and no sub-cubes, takes this branch. A new
		// aggregator replaces the one built above, which may still hold what the cache added for
		// overwritten hierarchies.
		if (tupleMemberCount[0] > 0 && tupleMembersMappedCount[0] == 0
				&& bitmapCache.emptyDefaults() && requestContext.getSlicer() == null && requestContext.getSubSelect() == null
				&& visualTotals == null && (subCubes == null || subCubes.isEmpty()))
		{
			// no tuple member mapped and no restriction at all : fresh (empty) and-tor
			return OlapFactsBitmapAggregation.facts_createBitmapAndTor(nextRowId.get());
		}
		
		return andTor;
	}
	
	/**
	 * Returns something a visitor can walk over. When nothing was ANDed it walks an all-ones
	 * bitmap of every current row, so an unrestricted tuple visits the whole page.
	 */
	public OlapFactsBitmapVisitor createBitmapVisitor(N_MdxRequestContext requestContext, S_FactTupleDef tupleDef, @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals, @Nullable List<S_RequestSubCubeDef> subCubes)
	{
		IFactsBitmapAndTor andTor = createGlobalBitmapFor(requestContext, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
		if (andTor.noAdds())
		{
			OlapFactsBitmap bitmap = OlapFactsBitmapFactory.facts_createBitmapAllOnes(nextRowId.get());
			return bitmap;
		}
		
		return andTor;
	}
	
	/**
	 * Returns null when no bitmap was added, which differs from returning an empty bitmap;
	 * otherwise it returns the materialized AND result.
	 */
	@Nullable public OlapFactsBitmap createSetSeedBitmap(N_MdxRequestContext requestContext, S_FactTupleDef tupleDef, @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals, @Nullable List<S_RequestSubCubeDef> subCubes)
	{
		IFactsBitmapAndTor andTor = createGlobalBitmapFor(requestContext, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
		final OlapFactsBitmap bitmap;
		if (andTor.noAdds())
		{
			bitmap = null;
		}
		else
			bitmap = andTor.facts_asBitmap();

		return bitmap;
	}

	////////////////////////////////////////////////////////////////////////////////////////
	//
	//                    BUILD & DISTINCT-COUNT SECTION
	//
	/////////////////////////////////////////////////////////////////////////////////////////
	
	public List<Integer> getDistinctTransformableColumns()
	{
		synchronized (globalLOCK)
		{
			List<S_MeasureDef> measures = measureGroupDef.getMeasures();
			List<Integer> columns = new ArrayList<>();
			for (int ii = 0; ii < measures.size(); ii++)
			{
				if (isDistinctTransformable(ii))
					columns.add(ii);
			}
			return columns;
		}
	}
	
	private boolean isDistinctTransformable(int columnIdx)
	{
		synchronized (globalLOCK)
		{
			// Alias slots can never be transformed.
			if (facts[columnIdx] == null)
				return false;
			
			List<S_MeasureDef> measures = measureGroupDef.getMeasures();
			S_MeasureDef measure = measures.get(columnIdx);
			OlapAggregationType aggregationType = measure.getHierarchyAggregationType();
			DistinctCountOptimType distinctCountOptim = cubeDef.getDistinctCountOptimType();
			boolean res = aggregationType == OlapAggregationType.DISTINCT_COUNT && facts[columnIdx].shouldTransformToDistinctCount(distinctCountOptim);
			return res;
		}
	}
	
	/**
	 * Feeds every value of the column into the shared uniques collection. A null alias slot throws
	 * instead of being skipped.
	 */
	public void addAllDistincts(N_OlapContext context, N_DistinctCountUniques uniqueFacts, int columnIdx)
	{
		synchronized (globalLOCK)
		{
			OlapScalarEntityFactColumn column = facts[columnIdx];
			if (column == null)
				throw new RuntimeException("internal error: missing facts column [" + columnIdx + "]");
			column.addAllDistincts(context, uniqueFacts);
		}
	}
	
	/**
	 * Replaces the column with its transformed form and records the transform kind for backups. It
	 * returns sizes before and after: RAM sizes when the old column was in memory, otherwise file
	 * sizes. For example, an in-memory column of 800 bytes that becomes 200 gives (800, 200).
	 */
	public CdPair<Long, Long> distinctTransform(N_OlapContext context, OlapFileCleaner fileCleaner, N_DistinctCountUniques uniqueFacts, int columnIdx)
	{
		synchronized (globalLOCK)
		{
			OlapScalarEntityFactColumn column = facts[columnIdx];
			// One-element out-parameter that the transformer fills with the kind of transform it
			// applied.
			N_DistinctCountTransformKind[] factsTransformation = new N_DistinctCountTransformKind[1];
			if (column == null)
				throw new RuntimeException("internal error: missing facts column [" + columnIdx + "]");

			facts[columnIdx] = N_DistinctCountTransformer.transformUniqueFacts(context, fileCleaner, factsTransformation, column, uniqueFacts);
			factsTransformed[columnIdx] = factsTransformation[0];
			// column still points at the old column while facts[columnIdx] holds the new one, so
			// the pair reads old then new sizes.
			CdPair<Long, Long> res = column.isInMemory() 
				? new CdPair<>(column.sizeOf(), facts[columnIdx].sizeOf()) 
				: new CdPair<>(column.sizeOfFiles(), facts[columnIdx].sizeOfFiles());
			return res;
		}
	}

	/**
	 * Writes the facts file, then the index file. A cancel before starting writes nothing. A
	 * cancel during writing skips the sync but still closes each stream, so a partial file can be
	 * left behind.
	 */
	public void save(N_BackupContext context, OlapEngineBackupConfiguration configuration, File dir) throws IOException
	{
		if (context.isCancelling())
			return;
		
		long startTotalMS = System.currentTimeMillis();
		OlapLoggers.BACKUP_X.debug("[backup] saving partition [" + nameForStats + "/" + backupID + "] for schema [" + cubeDef.getSchemaName() + "]");
		
		long startMS = System.currentTimeMillis();
		OlapLoggers.BACKUP_X.debug("[backup] saving partition facts [" + nameForStats + "/" + backupID + "] for schema [" + cubeDef.getSchemaName() + "] [measure-count:" + facts.length + "]");
		File file = new File(dir, backupID + ".icc-facts");
		S_BackupOutputStream out = new S_BackupOutputStream(configuration, file);
		try
		{
			// Layout: row count, negated slot count, then for each non-null slot a transform UUID
			// (or -1) followed by the column's own data.
			out.writeInt(nextRowId.get());
			// The negative count tells restore that alias slots wrote nothing. With three measures
			// of which one is an alias, this writes -3 followed by two entries.
			out.writeInt(-facts.length);
			
			List<S_MeasureDef> measureDefs = measureGroupDef.getMeasures();
			OlapLoggers.BACKUP_X.debug("[backup] saving partition facts [" + nameForStats + "/" + backupID + "] for schema [" + cubeDef.getSchemaName() + "] [" + facts.length + "] [" + measureDefs.size() + "]");

			for (int ii = 0; ii < facts.length; ii++)
			{
				S_MeasureDef measureDef = measureDefs.get(ii);
				if (facts[ii] == null)
				{
					OlapLoggers.BACKUP_X.debug("[backup]                measure [" + nameForStats + "] [" + ii + "] [" + measureDef.getName() + "] [alias:" + measureDef.isAlias() + "] [ignored]");
					continue;
				}
								
				OlapScalarEntityFactColumn fact = facts[ii];
				N_DistinctCountTransformKind transformation = factsTransformed[ii];
				
				OlapLoggers.BACKUP_X.debug("[backup]                measure [" + nameForStats + "] [" + ii + "] [" + measureDef.getName() + "] [alias:" + measureDef.isAlias() + "] [" + fact.getId().toStringForLogs() + "] [" + fact.getFriendlyTypeName() + "] [transformation:" + transformation + "]");
				out.writeInt(transformation != null ? transformation.getBackupUUID() : -1);
				fact.save(context, out);
			}
			
			if (!context.isCancelling())
				out.sync();
		}
		finally
		{
			out.close();
		}
		OlapLoggers.BACKUP_X.debug("[backup] saved partition facts [" + nameForStats + "/" + backupID + "] for schema [" + cubeDef.getSchemaName() + "] [ " + CdTimeUtils.formatMillisEx(startMS) + " ]");

		long startIndexMS = System.currentTimeMillis();
		OlapLoggers.BACKUP_X.debug("[backup] saving partition index [" + nameForStats + "/" + backupID + "] for schema [" + cubeDef.getSchemaName() + "]");
		File indexFile = new File(dir, backupID + ".icc-index");
		S_BackupOutputStream indexOut = new S_BackupOutputStream(configuration, indexFile);
		try
		{
			// The index is saved only after the facts file has been closed, into its own file.
			bitmapContainer.save(context, indexOut);
			
			if (!context.isCancelling())
				indexOut.sync();
		}
		finally
		{
			indexOut.close();
		}
		OlapLoggers.BACKUP_X.debug("[backup] saved partition index [" + nameForStats + "/" + backupID + "] for schema [" + cubeDef.getSchemaName() + "] [ " + CdTimeUtils.formatMillisEx(startIndexMS) + " ]");

		OlapLoggers.BACKUP_X.debug("[backup] saved partition [" + nameForStats + "/" + backupID + "] for schema [" + cubeDef.getSchemaName() + "] [ " + CdTimeUtils.formatMillisEx(startTotalMS) + " ]");
	}
	
	/**
	 * Reads back what save wrote, checking the slot count against the current measures. Slots
	 * whose backup carries a transform UUID are first swapped for a transformed column, and then
	 * the index file is restored.
	 */
	public void restore(N_RestoreContext context, OlapEngineBackupConfiguration configuration, File dir) throws IOException
	{
		if (context.isCancelling())
			return;
		
		long startTotalMS = System.currentTimeMillis();
		OlapLoggers.BACKUP_X.debug("[backup] restoring partition [" + nameForStats + "/" + backupID + "] for schema [" + cubeDef.getSchemaName() + "]");
		
		long startMS = System.currentTimeMillis();
		OlapLoggers.BACKUP_X.debug("[backup] restoring partition facts [" + nameForStats + "/" + backupID + "] for schema [" + cubeDef.getSchemaName() + "]");
		File file = new File(dir, backupID + ".icc-facts");
		S_BackupInputStream in = new S_BackupInputStream(configuration, file);
		try
		{
			nextRowId.set(in.readInt());
			// The tasks are restored with the same row count that was just read, before any column
			// data is read.
			tasks.restore(nextRowId.get());
			// In the version-0 layout a hierarchy count and that many ints come before the column
			// count, and they are read and discarded.
			if (context.isVersion0())
			{
				int hierarchies = in.readInt();
				for (int ii = 0; ii < hierarchies; ii++)
				{
					in.readInt(); // we could check them
				}
			}
			int cc = in.readInt();
			// The absolute value is compared, so both layouts must match the current measure
			// count; a mismatch throws before any column is read.
			final int factsLength = Math.abs(cc);
			if (factsLength != facts.length)
			{
				throw new RuntimeException("internal error: unexpected column count [" + cc + "] [" + facts.length + "]");
			}
			OlapLoggers.BACKUP_X.debug("[backup] restoring partition facts [" + nameForStats + "/" + backupID + "] for schema [" + cubeDef.getSchemaName() + "] [measures:" + cc + "]");
			
			List<S_MeasureDef> measureDefs = measureGroupDef.getMeasures();
			// A negative count means null slots have no entry in the file, so only non-null slots
			// read a UUID and data.
			if (cc < 0)
			{
				for (int ii = 0; ii < facts.length; ii++)
				{
					S_MeasureDef measureDef = measureDefs.get(ii);
					if (facts[ii] == null)
					{
						OlapLoggers.BACKUP_X.debug("[backup]                   measure [" + nameForStats + "] [" + ii + "] [" + measureDef.getName() + "] [alias:" + measureDef.isAlias() + "] [ignored]");
						continue;
					}
					OlapLoggers.BACKUP_X.debug("[backup]                   measure [" + nameForStats + "] [" + ii + "] [" + measureDef.getName() + "] [alias:" + measureDef.isAlias() + "] [restoring]");
					int backupUUID = in.readInt();
					N_DistinctCountTransformKind transformation = backupUUID != -1 ? N_DistinctCountTransformKind.valueOf(backupUUID) : null;
					factsTransformed[ii] = transformation;
					if (transformation != null)
					{
						// The transformed column is created before reading, so the saved data is
						// read into the same form that was written.
						facts[ii] = facts[ii].createColumnForDistinctCountTransform(transformation);
					}
					OlapScalarEntityFactColumn fact = facts[ii];
					OlapLoggers.BACKUP_X.debug("[backup]                   measure [" + nameForStats + "] [" + ii + "] [" + measureDef.getName() + "] [" + fact.getId().toStringForLogs() + "] [" + fact.getFriendlyTypeName() + "] [transformation:" + transformation + "]");
					fact.restore(context, in);
				}
			}
			else
			{
				// A non-negative count means every slot has an entry, aliases included, so each
				// one reads a UUID and column data.
				for (int ii = 0; ii < facts.length; ii++)
				{
					S_MeasureDef measureDef = measureDefs.get(ii);
					OlapLoggers.BACKUP_X.debug("[backup]                   measure [" + nameForStats + "] [" + ii + "] [" + measureDef.getName() + "] [alias:" + measureDef.isAlias() + "] [" + (facts[ii] == null) + "]");
					int backupUUID = in.readInt();
					N_DistinctCountTransformKind columnTransformation = backupUUID != -1 ? N_DistinctCountTransformKind.valueOf(backupUUID) : null;
					OlapScalarEntityFactColumn factColumn = facts[ii];
					if (factColumn == null)
					{
						OlapLoggers.BACKUP_X.debug("[backup]                   measure [" + nameForStats + "] [" + ii + "] [" + measureDef.getName() + "] [alias:" + measureDef.isAlias() + "] [" + (facts[ii] == null) + "] [create]");
						// A temporary column is built only to read past the alias's data, which
						// keeps the stream positioned for the next slot.
						factColumn = createColumn(measureDef);
					}
					if (columnTransformation != null)
					{
						factColumn = factColumn.createColumnForDistinctCountTransform(columnTransformation);
					}
					OlapLoggers.BACKUP_X.debug("[backup]                   measure [" + nameForStats + "] [" + ii + "] [" + measureDef.getName() + "] [alias:" + measureDef.isAlias() + "] [" + factColumn.getId().toStringForLogs() + "] [" + factColumn.getFriendlyTypeName() + "] [measure:" + ii + "] [transformation:" + columnTransformation + "]");
					factColumn.restore(context, in);

					// Only non-alias slots keep the restored column and its transform; the
					// temporary alias column is discarded.
					if (facts[ii] != null)
					{
						factsTransformed[ii] = columnTransformation;
						facts[ii] = factColumn;
					}
				}
			}
			// Runs only after every column has been read, and the finally block closes the stream
			// quietly even when reading throws.
			in.sync();
		}
		finally
		{
			in.closeQuietly();
		}
		OlapLoggers.BACKUP_X.debug("[backup] restored partition facts [" + nameForStats + "/" + backupID + "] for schema [" + cubeDef.getSchemaName() + "] [ " + CdTimeUtils.formatMillisEx(startMS) + " ]");

		long startIndexMS = System.currentTimeMillis();
		OlapLoggers.BACKUP_X.debug("[backup] restoring partition index [" + nameForStats + "/" + backupID + "] for schema [" + cubeDef.getSchemaName() + "]");
		File indexFile = new File(dir, backupID + ".icc-index");
		S_BackupInputStream indexIn = new S_BackupInputStream(configuration, indexFile);
		try
		{
			// The index is read after the facts, from its own file.
			bitmapContainer.restore(context, indexIn);
			indexIn.sync();
		}
		finally
		{
			indexIn.closeQuietly();
		}
		OlapLoggers.BACKUP_X.debug("[backup] restored partition index [" + nameForStats + "/" + backupID + "] for schema [" + cubeDef.getSchemaName() + "] [ " + CdTimeUtils.formatMillisEx(startIndexMS) + " ]");
		
		OlapLoggers.BACKUP_X.info("[backup] restored partition [" + nameForStats + "/" + backupID + "] for schema [" + cubeDef.getSchemaName() + "] [ " + CdTimeUtils.formatMillisEx(startTotalMS) + " ]");
	}

	////////////////////////////////////////////////////////////////////////////////////////
	//
	//            CJ SECTION
	//
	////////////////////////////////////////////////////////////////////////////////////////
	
	public void addForCj(OlapFactsBitmapCollector bitmapAndTor, S_FactTupleDef tuple)
	{
		tuple.forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
			if (memberType.isStandard())
			{
				OlapFactsBitmap bitmap = bitmapContainer.getForRead(hierarchyIndex, memberIndex);
				bitmapAndTor.add(bitmap == null ? getAllBitmap() : bitmap);
			}
			else if (memberType.isAll())
			{
				bitmapAndTor.add(getAllBitmap());
			}
		});
	}

	/**
	 * Single-member form: standard and All members behave as in the tuple version, while any other
	 * member type throws.
	 */
	public void addForCj(OlapFactsBitmapCollector bitmapAndTor, S_MemberDef member)
	{
		if (member.isStandard())
		{
			OlapFactsBitmap bitmap = bitmapContainer.getForRead(member.getFactHierIdx(), member.getFactMemberIdx());
			bitmapAndTor.add(bitmap == null ? getAllBitmap() : bitmap);
		}
		else if (member.isAll())
		{
			bitmapAndTor.add(getAllBitmap());
		}
		else
			throw new CdShouldNotBeHereProgrammingException();
	}

	/**
	 * Restricts the cross join's hierarchies through the cache. Defaults over the union of those
	 * hierarchies with the slicer and sub-select dimensionality then pass through the
	 * single-member addForCj. When nothing was added, the shared OlapFactsBitmapOne instance is
	 * returned.
	 */
	public OlapFactsBitmap createGlobalBitmapForCj(N_MdxRequestContext requestContext, OlapTupleDimensionality cjTupleDimensionality)
	{
		N_MdxRequestBitmapCache bitmapCache = requestContext.getOrCreateBitmapCache(this);
		
		IFactsBitmapAndTor andTor = OlapFactsBitmapAggregation.facts_createBitmapAndTor(nextRowId.get());
		bitmapCache.addToTor(requestContext, andTor, cjTupleDimensionality, null);
		
		S_TupleDimensionality slicerAndSubDim = bitmapCache.getSlicerAndSubDim();
		requestContext.addDefaults(cjTupleDimensionality.union(slicerAndSubDim), member -> addForCj(andTor, member));
		
		return andTor.noAdds() ? OlapFactsBitmapOne.INSTANCE : andTor.facts_asBitmap();
	}
	
	/**
	 * Built on every call, sized to the row count at that moment.
	 */
	OlapFactsBitmap getAllBitmap()
	{
		return OlapFactsBitmapFactory.facts_createBitmapAllOnes(getNumberOfRows()); 
	}

	/**
	 * True when no member of any tuple lies in a hierarchy the measure group indexes, and true for
	 * zero tuples. Once a hit is found, the rest of that tuple is still walked but later tuples
	 * are skipped.
	 */
	boolean isNotIndexing(S_FactTupleDef... tuples)
	{
		MutableBoolean isIndexing = new MutableBoolean(false);
		for (int ii = 0; ii < tuples.length && !isIndexing.booleanValue(); ii++)
		{
			S_FactTupleDef tuple = tuples[ii];
			tuple.forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
				if (measureGroup.isIndexingHierarchy(hierarchyIndex))
					isIndexing.setValue(true);
			});
		}
		
		return !isIndexing.booleanValue();
	}
	
	@Nullable public OlapFactsBitmap getForRead(int hierarchyIndex, int memberIndex)
	{
		return bitmapContainer.getForRead(hierarchyIndex, memberIndex);
	}
	
	public boolean isNoEmpty(int hierarchyIndex, int memberIndex)
	{
		// Asks the container directly, without materializing a bitmap.
		return bitmapContainer.isNoEmpty(hierarchyIndex, memberIndex);
	}

	@Override public @Nullable String dt_getPartitionId()
	{
		return nameForDrillthrough;
	}

	/**
	 * Always true for this page, so drillthrough takes the many-to-many path.
	 */
	@Override public boolean dt_isForManyToMany(OlapDimension dimension)
	{
		return true;
	}

	
	// those dimensions have their FactIndexation Hierarchy indexing
	@Override public List<OlapDimension> dt_getIndexingDimensions(List<OlapDimension> dimensions)
	{
		// Keeps the input order and keeps only dimensions whose fact indexing hierarchy is indexed
		// in this page.
		List<OlapDimension> iDimensions = new ArrayList<>();
		for (OlapDimension dimension: dimensions)
		{
			OlapHierarchy hierarchy = dimension.getFactIndexingHierarchy();
			int hierarchyIdx = hierarchy.getTupleDimensionalityIndex();
			if (isIndexingHierarchy(hierarchyIdx))
				iDimensions.add(dimension);
		}
		
		return iDimensions;
	}
	
	/**
	 * Returns an empty list when the fact indexing hierarchy is not indexed here, and otherwise
	 * the hierarchy's levels.
	 */
	private List<OlapLevel> dt_getIndexingLevels(OlapDimension dimension)
	{
		OlapHierarchy hierarchy = dimension.getFactIndexingHierarchy();
		
		int hierarchyIdx = hierarchy.getTupleDimensionalityIndex();
		if (!isIndexingHierarchy(hierarchyIdx))
		{
			return new ArrayList<>();
		}
		
		List<OlapLevel> levels = hierarchy.getLevels();
		
		return levels;
	}
	
	@Override public boolean isIndexingHierarchy(int hierarchyIdx)
	{
		return bitmapContainer.isIndexingHierarchy(hierarchyIdx);
	}
	
	@Override public OlapScalarEntityFactColumn dt_getFactColumn(OlapMeasureMember measure)
	{
		// User measures are unwound to their single referenced measure, and the slot is returned
		// without a null check.
		S_MeasureIndex index = extractUnderlyingMeasure(measure).getMeasureIndex();
		OlapScalarEntityFactColumn column = facts[index.getFactsColumnIndex()];
		return column;
	}
	
	/**
	 * Same unwinding as the S_MeasureDef version, applied to OlapMeasureMember: recursive, and
	 * throws when a level has other than exactly one reference.
	 */
	private OlapMeasureMember extractUnderlyingMeasure(OlapMeasureMember measure)
	{
		final OlapMeasureMember underlying;
		if (measure instanceof OlapUserMeasureMember userMeasure) 
		{
			List<OlapMeasureMember> refMeasures = userMeasure.getRefMeasures();
			if (refMeasures.size() != 1)
			{
				throw new RuntimeException("internal error: user defined measure [" + userMeasure.getNameX() + "] with formula not supported");
			}
			
			underlying = extractUnderlyingMeasure(refMeasures.get(0));
		}
		else
			underlying = measure;
		
		return underlying;
	}
	
	//////////////////////////////////////
	//
	//			DRILLTHROUGH SECTION
	//
	/////////////////////////////////////
	
	@Override public List<OlapMember> dt_getFactIndexingMembers(OlapDimension dimension, IntArrayList rowIds)
	{
		// This page only serves drillthrough through the many-to-many method, so the plain path
		// throws.
		throw new RuntimeException("internal error: inconsistent DRILLTHROUGH processing");
	}
	
	/**
	 * Returns one entry per input row id, in input order, listing the deepest indexing members
	 * whose bitmap covers that row. Row ids are deduplicated and sorted, turned into a bitmap, and
	 * ANDed with each level member's bitmap. Every hit row merges that member into its list. A row
	 * hit by no member gets a null entry, and repeated input rows share the same list object.
	 */
	@Override public List<List<OlapMember>> dt_getFactIndexingMembersForManyToMany(IOlapCancellingContext context, OlapDimension dimension, IntArrayList rowIds)
	{
		if (!dt_isForManyToMany(dimension))
			throw new RuntimeException("internal error : inconsistent getFactIndexingMembersForManyToMany usage (regular facts)");

		// An empty input returns an empty list before any level is scanned.
		if (rowIds.isEmpty())
			return Collections.emptyList();
		
		List<OlapLevel> levels = dt_getIndexingLevels(dimension);

		// sort unique rowIds
		// to have the WHOLE LIST for a given member

		DT_UniqueAndSortedList uniqueAndSortedRowIds = new DT_UniqueAndSortedList(rowIds);
		final List<OlapMember>[] uniqueAndSortedMembers;
		// With no levels, every slot stays null, so each returned entry is null.
		if (levels == null || levels.isEmpty())
		{
			uniqueAndSortedMembers = new List[uniqueAndSortedRowIds.size()];
		}
		else
		{
			List<OlapMember>[] indexingMembers = new List[uniqueAndSortedRowIds.size()];
			// The sorted unique row ids are also set into a bitmap, so each member's bitmap can be
			// ANDed against exactly the requested rows.
			final OlapFactsBitmapDT uniqueAndSortedRowIdsAsBitmap = uniqueAndSortedRowIds.asBitmap(OlapFactsBitmapFactory.facts_createBitmapDT());

			for (OlapLevel level : levels)
			{
				IOlapMemoryLevelMember dataHandler = level.getDataHandler();
				dataHandler.forEachMemberEx((idx, member) -> {

					// Cancellation is checked on every 100th member, at indexes 0, 100, 200 and so
					// on.
					if (idx % 100 == 0)
						context.assertNotCancelling("drillthrough");

					// A member with no bitmap or an empty bitmap adds nothing to any row.
					OlapFactsBitmap bitmap = dt_getForRead(member);
					if (bitmap != null && bitmap.isNoEmpty())
					{
						OlapFactsBitmapAggregation.and(uniqueAndSortedRowIdsAsBitmap, bitmap, new OlapBitmapNotStoppableCallback()
						{
							@Override public boolean onRange(int startRowId, int endRowId)
							{
								for (int rowId = startRowId; rowId < endRowId; rowId++)
								{
									// Rows returned by the AND always come from the unique list,
									// so the search finds their slot.
									int pos = CdArrayUtils.binarySearch(uniqueAndSortedRowIds, rowId);
									List<OlapMember> members = indexingMembers[pos];
									if (members == null)
									{
										indexingMembers[pos] = members = new ArrayList<>();
									}

									// If the new member is an ancestor of a member already listed,
									// the deeper one stays. For example, with a month already
									// listed, its year is skipped.
									boolean isAncestor = false;
									for (int ii = 0; ii < members.size(); ii++)
									{
										OlapMember indexingMember = members.get(ii);
										if (member.isAncestor(indexingMember))
										{
											isAncestor = true;
											break;
										}
									}

									if (!isAncestor)
									{
										boolean added = false;
										// If a listed member is an ancestor of the new one, it is
										// replaced in place. With a year listed, a month of that
										// year takes its slot; unrelated members are appended.
										for (int ii = 0; ii < members.size(); ii++)
										{
											OlapMember indexingMember = members.get(ii);
											if (indexingMember.isAncestor(member))
											{
												// keep the deeper member in place of its ancestor
												members.set(ii, member);
												added = true;
												break;
											}
										}

										if (!added)
											members.add(member);
									}
								}

								return true;
							}
						});
					}
					return true;
				});
			}
			uniqueAndSortedMembers = indexingMembers;
		}

		// project back
		
		List<List<OlapMember>> indexingMembers = new ArrayList<>();
		// Maps each original row id, duplicates included, back to its slot, checking cancellation
		// every 1000 rows.
		for (int idx = 0; idx < rowIds.size(); idx++)
		{
			if (idx % 1000 == 0)
				context.assertNotCancelling("drillthrough");

			
			int rowId = rowIds.getInt(idx);
			int pos = CdArrayUtils.binarySearch(uniqueAndSortedRowIds, rowId);
			List<OlapMember> member = uniqueAndSortedMembers[pos];
			indexingMembers.add(member);
		}
		
		
		return indexingMembers;
	}
	
	@Nullable private OlapFactsBitmap dt_getForRead(OlapMember member)
	{
		// Members are looked up through their fact indexing member, using that member's hierarchy
		// tuple-dimensionality index and unique member index.
		OlapMember fMember = member.getFactIndexingMember();

		int factHierIdx = fMember.getHierarchy().getTupleDimensionalityIndex();
		int factMemberIdx = fMember.getUniqueHierarchyMemberIndex();
		
		OlapFactsBitmap bitmap = bitmapContainer.getForRead(factHierIdx, factMemberIdx);
		return bitmap;
	}

	@Override public int compareTo(@NotNull N_FactPage o)
	{
		return measureGroup.getMeasureGroupName().compareTo(o.measureGroup.getMeasureGroupName());
	}

	public Set<S_HierarchyDef> getBaseHierarchiesWithReverseIndex()
	{
		return measureGroupDef.getBaseHierarchiesWithReverseIndex();
	}
	
	public N_FactPageColumnLookup getLookup()
	{
		// Built on first use and reused for every later call.
		if (lookup == null)
			lookup = new N_FactPageColumnLookup(this);
		
		return lookup;
	}
	
	/**
	 * Row ids without duplicates, sorted ascending, so a binary search over the list gives the
	 * slot of each row id.
	 */
	private static class DT_UniqueAndSortedList extends IntArrayList
	{
		private static final long serialVersionUID = -2997125268823077068L;

		public DT_UniqueAndSortedList(IntArrayList other)
		{
			// Duplicates are dropped through a hash set. The inherited array and size are then set
			// directly, and the list is sorted in place.
			final IntOpenHashSet uniques = new IntOpenHashSet(other.elements());
			this.a = uniques.toIntArray();
			this.size = a.length;
			
			CdArrayUtils.sort(this);
		}
		
		/**
		 * Sets one bit per stored row id into the given bitmap and returns that same bitmap.
		 */
		public OlapFactsBitmapDT asBitmap(OlapFactsBitmapDT bitmap)
		{
			for (int idx = 0; idx < size(); idx++)
				bitmap.setBit(getInt(idx));
			
			return bitmap;
		}
	}
	
	/**
	 * Keeps members that have rows in the current tuple's bitmap. Copies from newInstance share
	 * the same contexts and IFastNoEmpty.
	 */
	private static class NonEmptyFilter implements OlapAbstractIteratorFilter<OlapMember>
	{
		private final N_MdxRequestContext rContext;
		private final IOlapEvaluationExceptionContext eContext;
		private final OlapNameContext nContext;
		private final N_FactBitmapContainer bContainer;
		private final IFastNoEmpty fastNonEmpty;
		
		public NonEmptyFilter(N_MdxRequestContext rContext, IOlapEvaluationExceptionContext eContext, OlapNameContext nContext, N_FactBitmapContainer bContainer, IFastNoEmpty fastNonEmpty)
		{
			this.rContext = rContext;
			this.eContext = eContext;
			this.nContext = nContext;
			this.bContainer = bContainer;
			this.fastNonEmpty = fastNonEmpty;
		}
		
		@Override public IOlapIteratorFilter<OlapMember> newInstance()
		{
			return new NonEmptyFilter(rContext, eContext, nContext, bContainer, fastNonEmpty);
		}

		/**
		 * Checks run in a fixed order: All members always pass, and category members are tested
		 * against their category bitmap. Calculated members then raise an evaluation error, and if
		 * the non-empty check says everything is zero the member fails. Only after that are
		 * standard members tested by fact indices. Because category members are handled first,
		 * they are still tested even when isAlwaysZero holds.
		 */
		@Override public boolean accept(OlapMember member)
		{
			if (member.isAll())
				return true;
			
			if (member.isCategoryMember())
			{
				S_MemberDefType memberType = S_MemberDefType.memberType(member);
				int hIndex = member.getHierarchy().getTupleDimensionalityIndex();
				int mIndex = member.getUniqueHierarchyMemberIndex();
				S_FactMemberInfo info = S_FactMemberInfo.setup(memberType, member);
				OlapHierarchyScope scope = info.scope;
				long cacheId = info.cacheId;
				IOlapMembers.touchCategories(member);
				
				// Category bitmaps come from the request context, built for this page and keyed by
				// scope, indices and cache id.
				OlapFactsBitmap bitmap = rContext.getOrCreateCategoryBitmap(bContainer, scope, hIndex, mIndex, cacheId);
				return fastNonEmpty.isNoEmpty(bitmap);
			}
			
			if (member.isCalculated())
				throw new OlapEvaluationException(eContext, OlapErrorCode.UNEXPECTED_CALC_MEMBER, member.getUniqueName(nContext));
			
			if (fastNonEmpty.isAlwaysZero())
				return false;
			
			// Standard members are checked through their fact indexing member's hierarchy index
			// and unique member index.
			OlapMember fMember = member.getFactIndexingMember();
			int hierIndex = fMember.getHierarchy().getTupleDimensionalityIndex();
			int fIndex = fMember.getUniqueHierarchyMemberIndex();
			return fastNonEmpty.isNoEmpty(hierIndex, fIndex); 
		}
	}
}
