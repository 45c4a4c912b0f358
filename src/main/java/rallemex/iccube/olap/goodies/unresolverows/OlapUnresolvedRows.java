/*
 * Common contract for holding the unresolved rows of one tabular source. It exposes a total count
 * and a count of rows actually held, takes each unresolved row with an optional partition key, and
 * hands its contents to an OlapUnresolvedRowsManager through reportTo.
 */
package rallemex.iccube.olap.goodies.unresolverows;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderLoadEntityContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalMeasureGroupManager;
import rallemex.iccube.olap.cube.OlapCube;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

abstract class OlapUnresolvedRows {

	/**
	 * Every row reported, including ones not kept.
	 */
	abstract int getRowCount();

	/**
	 * Only rows actually held; may be lower than getRowCount.
	 */
	abstract int getActualRowsCount();

	/**
	 * A null partition means the row belongs to the unpartitioned part.
	 */
	abstract void reportUnresolvedRow(@Nullable IOlapBuilderTablePartitionKey partition, IOlapBuilderTableRow row);

	/**
	 * A null tablePartitionKey selects the unpartitioned rows.
	 */
	abstract void reportTo(OlapBuilderLoadEntityContext context, OlapBuilderContext bContext, Logger schemaLogger,
	                       OlapCube cube, M_FactsLocalMeasureGroupManager measureGroup,
	                       @Nullable IOlapBuilderTablePartitionKey tablePartitionKey, OlapUnresolvedRowsManager uRows);
}
