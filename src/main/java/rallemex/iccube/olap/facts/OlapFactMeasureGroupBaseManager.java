/*
 * Base class for the manager that stores and indexes the facts of one measure group of a cube. It
 * keeps the cube, the facts definition, the partitioning type and the measures, all fixed at
 * construction. The dimensionality and the indexing dimensions stay null until initLazyVariables
 * runs, and resetForSchema and isIndexedBy need them set. Subclasses do the row loading, partition
 * handling, cluster setup and per-partition statistics. createStats adds unresolved-row figures
 * and an estimated cell count to the subclass statistics. Equality and hashing use only the
 * combined cube and measure group name.
 */
package rallemex.iccube.olap.facts;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderLoadEntityContext;
import rallemex.iccube.builder.OlapBuilderUnloadPartitionsContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageBatchInfo;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.iccube.cluster.shared.schema.S_HierarchyDimensionality;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.common.OlapIdentity;
import rallemex.iccube.enums.OlapFactRowAggregationType;
import rallemex.iccube.enums.OlapPartitioningType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapFactDimensionality;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.goodies.unresolverows.OlapUnresolvedRowsManager;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaDumpIndexHierarchies;
import rallemex.iccube.olap.schema.OlapSchemaInformationForTests;
import rallemex.iccube.olap.schema.OlapSchemaPartitionInformation;
import rallemex.iccube.olap.schema.stats.OlapDimensionStats;
import rallemex.iccube.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.iccube.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.iccube.olap.schema.stats.OlapFactsStats;
import rallemex.iccube.olap.schema.stats.OlapHierarchyStats;
import rallemex.iccube.olap.schema.stats.OlapStatsContext;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class OlapFactMeasureGroupBaseManager implements IOlapFactMeasureGroupManagerForEval, OlapIdentity
	{
	/**
	 * Every name lookup in this class reads the default-values naming context, so names compare
	 * the same way everywhere.
	 */
	private final static OlapNameContext nameContext = OlapNameContext.DEFAULT_VALUES;

	/**
	 * Created once, here in the constructor, and handed out by asSurrogate on every call.
	 */
	private final OlapFactMeasureGroupSurrogate surrogate;

	private final String name;
	private final String measureGroupName;
	private final String measureGroupNameInFacts;

	private final OlapCube cube;
	private final IOlapBuilderBaseFactsDef factsDefinition;
	private final OlapPartitioningType partitionType;
	private final List<OlapMeasureMember> measures;
	private OlapFactDimensionality dimensionality;
	private List<OlapDimension> indexingDimensions;
	private final IOlapFactListFactory factsColumnListFactory;
	private final S_FactBitmapContainerFactory factsBitmapContainerFactory;

	public OlapFactMeasureGroupBaseManager(IOlapFactListFactory factsColumnListFactory, S_FactBitmapContainerFactory factsBitmapContainerFactory, OlapCube cube, IOlapBuilderBaseFactsDef factsDefinition, OlapPartitioningType partitionType)
		{
		surrogate = new OlapFactMeasureGroupSurrogate(this);
		this.factsColumnListFactory = factsColumnListFactory;
		this.factsBitmapContainerFactory = factsBitmapContainerFactory;

		// For example, cube "Sales" with measure group "Orders" gives "Sales.Orders". This name
		// drives equals, hashCode, toString and the log and warning messages.
		this.name = cube.getName(nameContext) + "." + factsDefinition.getMeasureGroupName();
		measureGroupName = factsDefinition.getMeasureGroupName();
		// Taken from the definition's own name, which can differ from its measure group name.
		measureGroupNameInFacts = factsDefinition.getName();
		this.cube = cube;
		this.factsDefinition = factsDefinition;
		this.partitionType = partitionType;
		// Resolved once from the cube by measure group name, so containsMeasure only sees the
		// measures present at construction.
		measures = cube.getMeasuresMembers(factsDefinition.getMeasureGroupName());

		// The trace check keeps the message string from being built when tracing is off.
		if (OlapLoggers.FACTS.isTraceEnabled())
			OlapLoggers.FACTS.trace("MDX facts [" + name + "] is being created");
		}

	@Override
	public OlapFactMeasureGroupSurrogate asSurrogate()
		{
		return surrogate;
		}

	public abstract void setupClusterInformation();

	public abstract void setupClusterBuildFactContext(OlapBuilderFactContext factContext);

	public abstract S_MeasureGroupRef getClusterRef();

	public OlapFactRowAggregationType rowFactAggregationType()
		{
		return factsDefinition.rowFactAggregationType();
		}

	public OlapPartitioningType getPartitionType()
		{
		return partitionType;
		}

	public abstract boolean isTablePartitioned();

	public abstract boolean isLevelPartitioned();

	/**
	 * Facts count as stored in files whenever the column list factory reports it is not in memory.
	 */
	protected boolean isFactsInFiles()
		{
		return !factsColumnListFactory.isInMemory();
		}

	protected boolean isIndexInFiles()
		{
		return factsBitmapContainerFactory.isInFile();
		}

	public void resetForSchema(OlapSchema schema, int nextDimensionIndexOffset, int nextHierarchyIndexOffset, int nextPartitionIndexOffset)
		{
		// initLazyVariables must have run before this; otherwise this fails at once instead of
		// resetting a null dimensionality.
		if (dimensionality == null)
			throw new RuntimeException("internal error: missing dimensionality");

		dimensionality.resetForSchema(schema, indexingDimensions);
		}

	public void initLazyVariables(Collection<OlapDimension> dimensions)
		{
		// Only the first call has any effect. Later calls keep the first dimension set, even if
		// they pass different dimensions.
		if (dimensionality == null)
			{
			dimensionality = new OlapFactDimensionality();
			for (OlapDimension olapDimension : dimensions) dimensionality.add(olapDimension);
			// The indexing dimensions are a separate list holding the same dimensions, in the
			// collection's iteration order.
			indexingDimensions = new ArrayList<OlapDimension>();
			indexingDimensions.addAll(dimensions);
			}
		}

	public String getSchemaName()
		{
		return cube.getSchema().getName();
		}

	public String getCubeName()
		{
		return cube.getNameX();
		}

	@Override
	public final String getName()
		{
		return name;
		}

	public String getMeasureGroupName()
		{
		return measureGroupName;
		}

	public String getMeasureGroupNameInFacts()
		{
		return measureGroupNameInFacts;
		}

	public final OlapCube getCube()
		{
		return cube;
		}

	public List<OlapMeasureMember> getMeasures()
		{
		return measures;
		}

	public final IOlapBuilderBaseFactsDef getFactsDefinition()
		{
		return factsDefinition;
		}

	public final OlapFactDimensionality getDimensionality()
		{
		return dimensionality;
		}

	@Override
	public final List<OlapDimension> getIndexingDimensions()
		{
		return indexingDimensions;
		}

	public final boolean containsDimension(OlapDimension dimension)
		{
		// Before lazy initialisation, the check falls back to the facts definition and looks up
		// the dimension by its default name. After that it asks the built dimensionality.
		if (dimensionality == null)
			return factsDefinition.containsDimension(dimension.getName(OlapNameContext.DEFAULT_VALUES));
		return dimensionality.isIn(dimension);
		}

	public boolean containsMeasure(String measureName)
		{
		// Linear scan with case-insensitive name matching. With no measures it returns false.
		for (OlapMeasureMember measure : measures)
			{
			if (OlapCaseInsensitiveName.equals(measure.getName(nameContext), measureName))
				return true;
			}

		return false;
		}

	public abstract void restorePartition(OlapBuilderFactContext factContext, int partitionIndex, String partitionName, OlapBuilderInputType inputType, String inputPath);

	public abstract void addFactEmptyRow(OlapBuilderFactContext factContext, @Nullable IOlapBuilderTablePartitionKey partitionKey);

	public abstract void addFactRows(OlapBuilderFactContext factContext, N_FactPageBatchInfo pageBatchInfo);

	public abstract void onTableRowsProcessingCompleted(OlapBuilderContext context, IOlapBuilderTablePartitionKey partitionKey);

	public abstract void onTableRowsProcessingCompleted(OlapBuilderContext context);

	public abstract void onProcessFactsCompleted(OlapBuilderContext context, OlapFileCleaner fileCleaner);

	public abstract void onIncrLoadProcessFactsCompleted(OlapBuilderContext context);

	public abstract OlapScalarEntityFactColumn[] getColumnsForTest__();

	@Override
	public boolean equals(Object o)
		{
		if (this == o) return true;
		// Both objects must have the same runtime class. Managers of two different subclasses are
		// unequal even when their names match.
		if (o == null || getClass() != o.getClass()) return false;

		OlapFactMeasureGroupBaseManager that = (OlapFactMeasureGroupBaseManager) o;
		return name != null ? name.equals(that.name) : that.name == null;
		}

	@Override
	public int hashCode()
		{
		return name != null ? name.hashCode() : 0;
		}

	public abstract void deleteCategoryHierarchyBitmaps(OlapHierarchy hierarchy);

	public abstract boolean adoptPartitions(OlapBuilderLoadEntityContext loadContext, OlapBuilderContext context, OlapFactMeasureGroupBaseManager otherManager);

	public abstract boolean unloadPartitions(OlapBuilderUnloadPartitionsContext unloadContext, List<String> partitionNames);

	public abstract List<OlapSchemaPartitionInformation> listPartitions(List<OlapSchemaPartitionInformation> partitions, String schemaName, String cubeName);

	public abstract void clearOnIncrLoadFullReload(OlapBuilderContext context);

	public abstract void getInformationForPerformanceTests(OlapSchemaInformationForTests information);

	public abstract void dumpIndex(FileOutputStream stream, OlapSchemaDumpIndexHierarchies hierarchies) throws IOException;

	public OlapFactsStats createStats(OlapStatsContext context, Map<String, OlapDimensionStats> dimensions)
		{
		OlapFactsLevelsBitmapsStats statsPerLevel = new OlapFactsLevelsBitmapsStats();
		List<OlapFactsPartitionStats> partitionsStats = new ArrayList<OlapFactsPartitionStats>();
		// The subclass fills the per-level bitmap stats and the partition list first. The code
		// below only adds unresolved-row and cell-count figures.
		createStats(context, statsPerLevel, partitionsStats);

		OlapUnresolvedRowsManager rowsManager = context.getUnresolvedRowsManager();
		OlapCube cube = getCube();
		IOlapBuilderBaseFactsDef factsDefinition = getFactsDefinition();

		long unresolvedRowCount = rowsManager.getCubesUnresolvedRowsCountForStatistics(cube, factsDefinition);
		long unresolvedRowRamSize = rowsManager.getCubesUnresolvedRowsRamSizeForStatistics(cube, factsDefinition);

		// -1 means the cell count is unknown
		double cellCount = -1;
		if (indexingDimensions != null)
			{
			// An empty indexing-dimension list leaves the count at 1.
			cellCount = 1;

			for (OlapDimension indexingDimension : indexingDimensions)
				{
				String indexingDimensionName = indexingDimension.getName(OlapNameContext.DEFAULT_VALUES);
				OlapDimensionStats dimensionStats = dimensions.get(indexingDimensionName);
				if (dimensionStats == null)
					{
					// One missing dimension makes the whole estimate unknown: a warning is
					// recorded and the loop stops with -1.
					context.addWarning("Cell count error for facts [" + getName() + "] : missing indexing dimension stats [" + indexingDimensionName + "]");
					cellCount = -1;
					break;
					}

				OlapHierarchyStats baseHierarchy = dimensionStats.getBaseHierarchy();
				if (baseHierarchy == null)
					{
					context.addWarning("Cell count error for facts [" + name + "] : missing base-hierarchy for indexing dimension stats [" + indexingDimensionName + "]");
					cellCount = -1;
					break;
					}

				// The cell count is the product of base-hierarchy member counts. For example,
				// dimensions with 10 and 20 base members give 200. It is kept as a double because
				// such products grow fast.
				cellCount *= baseHierarchy.getMemberCount();
				}
			}

		// The -1 sentinel is turned into null, so callers see an unknown count instead of a
		// negative one.
		return new OlapFactsStats(getName(), isTablePartitioned(), isLevelPartitioned(), isIndexInFiles(), isFactsInFiles(), cellCount != -1 ? cellCount : null, unresolvedRowCount, unresolvedRowRamSize, partitionsStats, statsPerLevel);
		}

	protected abstract void createStats(OlapStatsContext context, OlapFactsLevelsBitmapsStats statsPerLevel, List<OlapFactsPartitionStats> partitionsStats);

	/**
	 * Statistics for an incremental load leave the cell count unknown, report a RAM size of 0 and
	 * use empty per-level bitmap stats. Only the partition stats and the unresolved row count are
	 * filled.
	 */
	public OlapFactsStats createIncrLoadStats(OlapStatsContext context)
		{
		List<OlapFactsPartitionStats> partitionsStats = new ArrayList<OlapFactsPartitionStats>();
		createIncrLoadStats(partitionsStats);

		OlapUnresolvedRowsManager rowsManager = context.getUnresolvedRowsManager();
		long unresolvedRowCount = rowsManager.getCubesUnresolvedRowsCountForStatistics(getCube(), getFactsDefinition());

		return new OlapFactsStats(getName(), isTablePartitioned(), isLevelPartitioned(), isIndexInFiles(), isFactsInFiles(), null, unresolvedRowCount, 0, partitionsStats, new OlapFactsLevelsBitmapsStats());
		}

	protected abstract void createIncrLoadStats(List<OlapFactsPartitionStats> partitionsStats);

	/**
	 * Returns the hierarchies of every indexing dimension, dimension by dimension in list order.
	 * Before lazy initialisation it returns an empty list.
	 */
	public List<OlapHierarchy> createIndexingHierarchies()
		{
		List<OlapHierarchy> indexingHierarchies = new ArrayList<OlapHierarchy>();

		if (indexingDimensions != null)
			{
			for (OlapDimension indexingDimension : indexingDimensions)
				{
				indexingHierarchies.addAll(indexingDimension.getHierarchies());
				}
			}

		return indexingHierarchies;
		}

	/**
	 * Registers the tuple dimensionality index of each indexing hierarchy, in the same order
	 * createIndexingHierarchies returns them.
	 */
	public S_HierarchyDimensionality createIndexingHierarchiesDimensionality()
		{
		S_HierarchyDimensionality dimensionality = new S_HierarchyDimensionality();

		List<OlapHierarchy> indexingHierarchies = createIndexingHierarchies();
		for (OlapHierarchy indexingHierarchy : indexingHierarchies)
			dimensionality.addHierarchy(indexingHierarchy.getTupleDimensionalityIndex());

		return dimensionality;
		}

	public boolean isIndexedBy(OlapHierarchy hierarchy)
		{
		OlapDimension dimension = hierarchy.getDimension();
		// Needs initLazyVariables to have run. Unlike containsDimension, it has no fallback to the
		// facts definition.
		return dimensionality.isIn(dimension);
		}

	@Override
	public String toString()
		{
		return getName();
		}
	}
