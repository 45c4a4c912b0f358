/*
 * Shared base for the partition managers of one measure group, holding the engine, the measure
 * group manager and its name. Subclasses decide how partitions are looked up and stored. They pass
 * a partition to the protected helpers here, which turn it into its fact page reference and
 * forward the request to the engine. createClusterPartition registers a new partition for backup
 * before creating it on the engine. addFactRows resolves the partitions of a batch before sending
 * the rows to the engine.
 */
package rallemex.iccube.cluster.master.local.facts;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderLoadEntityContext;
import rallemex.iccube.builder.OlapBuilderUnloadPartitionsContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.iccube.builder.model.builders.facts.tasks.N_FactPageBatchInfo;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cluster.node.engine.N_OlapEngine;
import rallemex.iccube.cluster.shared.facts.S_FactPageRef;
import rallemex.iccube.cluster.shared.schema.S_BuildFactContextRef;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextRef;
import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.cluster.shared.schema.S_SchemaRef;
import rallemex.iccube.enums.OlapPartitioningType;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.schema.OlapSchemaDumpIndexHierarchies;
import rallemex.iccube.olap.schema.OlapSchemaInformationForTests;
import rallemex.iccube.olap.schema.OlapSchemaPartitionInformation;
import rallemex.iccube.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.iccube.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.iccube.olap.schema.stats.OlapStatsContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class M_FactsLocalPartitions {
	protected final N_OlapEngine engine;
	protected final M_FactsLocalMeasureGroupManager measureGroup;
	protected final String name;

	public M_FactsLocalPartitions(N_OlapEngine engine, M_FactsLocalMeasureGroupManager measureGroup) {
		this.engine = engine;
		this.measureGroup = measureGroup;
		// Read once from the measure group at construction. It is used in error messages and, in
		// the no-partition manager, as the partition's stats name.
		this.name = measureGroup.getName();
	}

	public abstract OlapPartitioningType getPartitioningType();

	public abstract boolean isTablePartitioned();

	public abstract boolean isLevelPartitioned();

	/**
	 * Implementations append to the list passed in and return that same list.
	 */
	public abstract List<OlapSchemaPartitionInformation> listPartitions(List<OlapSchemaPartitionInformation> partitions, String cube, String measureGroup);

	protected void listPartition(
			List<OlapSchemaPartitionInformation> partitions, M_FactsLocalPartition partition,
			String cube, String measureGroup,
			OlapSchemaPartitionInformation.Kind kind
	) {
		// Adds exactly one entry per call, using the partition's stats name, and appends to the
		// caller's list.
		partitions.add(new OlapSchemaPartitionInformation(cube, measureGroup, partition.getNameForStats(), kind));
	}

	public abstract void getInformationForPerformanceTests(OlapSchemaInformationForTests info, S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef);

	protected void getInformationForPerformanceTests(OlapSchemaInformationForTests info, S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, M_FactsLocalPartition partition) {
		S_FactPageRef partitionRef = partition.getFactsPageRef();
		engine.getInformationForPerformanceTests(info, schemaRef, cubeRef, measureGroupRef, partitionRef);
	}

	public abstract void dumpIndex(FileOutputStream out, OlapSchemaDumpIndexHierarchies hierarchies, S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef) throws IOException;

	protected void dumpIndex(FileOutputStream out, OlapSchemaDumpIndexHierarchies hierarchies, S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, M_FactsLocalPartition partition) throws IOException {
		S_FactPageRef partitionRef = partition.getFactsPageRef();
		engine.dumpIndex(out, hierarchies, schemaRef, cubeRef, measureGroupRef, partitionRef);
	}

	public abstract void createStats(
			OlapStatsContext context, S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
			OlapFactsLevelsBitmapsStats statsPerLevel, List<OlapFactsPartitionStats> partitionsStats, Set<OlapDimension> dimensions__
	);

	protected void createStats(
			OlapStatsContext context, S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
			OlapFactsLevelsBitmapsStats statsPerLevel, List<OlapFactsPartitionStats> partitionsStats,
			M_FactsLocalPartition partition, Set<OlapDimension> dimensions__
	) {
		S_FactPageRef partitionRef = partition.getFactsPageRef();
		engine.createPartitionStats(context, schemaRef, cubeRef, measureGroupRef, partitionRef, statsPerLevel, partitionsStats, dimensions__);
	}

	public abstract void createIncrLoadStats(S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, List<OlapFactsPartitionStats> partitionsStats);

	protected void createIncrLoadStats(S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, List<OlapFactsPartitionStats> partitionsStats,
	                                   M_FactsLocalPartition partition) {
		S_FactPageRef partitionRef = partition.getFactsPageRef();
		engine.createIncrLoadPartitionStats(schemaRef, cubeRef, measureGroupRef, partitionRef, partitionsStats);
	}

	public abstract void onTableRowsProcessingCompleted(OlapBuilderContext context, S_MeasureGroupRef clusterMeasureGroupRef,
									  				    IOlapBuilderTablePartitionKey tablePartitionKey);
	/**
	 * The keyless overload is the one the no-partition manager uses to report completion; the
	 * keyed overload carries the table partition key.
	 */
	public abstract void onTableRowsProcessingCompleted(OlapBuilderContext context, S_MeasureGroupRef clusterMeasureGroupRef);

	public abstract M_FactsLocalPartition createEmptyPartition(OlapBuilderFactContext context, @Nullable IOlapBuilderTablePartitionKey tablePartitionKey);
	public abstract M_FactsLocalPartition getOrCreatePartition(OlapBuilderFactContext context, @Nullable IOlapBuilderTablePartitionKey tablePartitionKey);

	protected void createClusterPartition(OlapBuilderFactContext context, M_FactsLocalPartition partition, boolean empty) {
		// register the partition for backup
		context.setupPartitionForBackup(measureGroup, partition);

		// create partition on the cluster engine
		S_BuildSchemaContextRef buildContextRef = context.getClusterBuildContextRef();
		S_BuildFactContextRef buildFactContextRef = context.getClusterContextRef();
		S_FactPageRef factPageRef = partition.getFactsPageRef();
		// Read after setupPartitionForBackup has run, so the engine gets whatever ID the partition
		// holds at this point. That is the restored ID for a restored partition, and otherwise -1
		// unless registration set one.
		int backupID = partition.getBackupID();
		String nameForStats = partition.getNameForStats();
		// The empty flag is passed through unchanged: createEmptyPartition passes true, while
		// getOrCreatePartition and restore pass false.
		engine.createPartition(buildContextRef, buildFactContextRef, factPageRef, empty, backupID, nameForStats);
	}

	public abstract void restorePartition(OlapBuilderFactContext context, int backupID, String nameForStats, OlapBuilderInputType keyInputType, String keyValue);

	public abstract boolean adoptPartitions(OlapBuilderLoadEntityContext context, OlapBuilderContext bContext,
											S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
	                                        M_FactsLocalPartitions loadedPartitions);

    public abstract boolean unloadPartitions(OlapBuilderUnloadPartitionsContext context, S_SchemaRef schemaRef, S_CubeRef cubeRef,
											 S_MeasureGroupRef measureGroupRef, List<String> partitionKeys);

	public abstract void clearOnIncrLoadFullReload(OlapBuilderContext context, S_SchemaRef schemaRef, S_CubeRef cubeRef,
												   S_MeasureGroupRef measureGroupRef);

	public void addFactRows(OlapBuilderFactContext context, N_FactPageBatchInfo info) {
		S_BuildSchemaContextRef buildContextRef = context.getClusterBuildContextRef();
		S_BuildFactContextRef contextRef = context.getClusterContextRef();

		// resolve partitions of the fact rows
		info.resolvePartitions(context, this);

		engine.addFactRows(buildContextRef, contextRef, info);
	}
}
