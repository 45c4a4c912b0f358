/*
 * Keeps only counts of unresolved rows, not the rows themselves, so the rows are treated as
 * ignored. A row reported with no partition raises a single counter, and a row with a partition
 * raises that partition's entry in a map. Both counts feed getRowCount, while getActualRowsCount
 * stays zero. save writes the counter and then each partition's type name, string value and count,
 * and restore reads them back in that same order. unloadPartitions and unloadMeasureGroup drop
 * counts, and reportTo sends the manager one ignoring notice per table or partition instead of one
 * per row.
 */
package rallemex.iccube.olap.goodies.unresolverows;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderLoadEntityContext;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderBackupTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalMeasureGroupManager;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

class OlapIgnoredUnresolvedRows extends OlapUnresolvedRows {

	/**
	 * Per-partition counts, keyed by partition key; a key appears only after at least one row was
	 * reported for it or it was restored.
	 */
	private final Map<IOlapBuilderTablePartitionKey, Integer> partitionRowCounts = new HashMap<IOlapBuilderTablePartitionKey, Integer>();
	/**
	 * Count of rows reported without a partition key, kept apart from the map because a null key
	 * is routed here.
	 */
	private int noPartitionRowCount;

	OlapIgnoredUnresolvedRows() {
		this(0, Collections.<IOlapBuilderTablePartitionKey, Integer>emptyMap());
	}

	/**
	 * Copies the given counts into this instance's own map, so later changes to the argument map
	 * do not reach it; the OlapInMemoryUnresolvedRows conversion uses this.
	 */
	OlapIgnoredUnresolvedRows(int noPartitionRowCount, Map<IOlapBuilderTablePartitionKey, Integer> partitionRowCounts) {
		this.noPartitionRowCount = noPartitionRowCount;
		this.partitionRowCounts.putAll(partitionRowCounts);
	}

	/**
	 * Cached in a static field, so the first instance measured fixes the value for every instance;
	 * it only reads the object's own fields, not the map contents, and -1 marks it as not yet
	 * computed.
	 */
	private static long SHALLOW_SIZE_OF = -1;
	public long sizeOf() {
		return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
	}

	@Override
	int getRowCount() {
		int size = noPartitionRowCount;
		for (Integer rowCount : partitionRowCounts.values()) {
			size += rowCount;
		}
		return size;
	}

	@Override
	int getActualRowsCount() {
		// Returning 0 here, while getRowCount reports the full total, is what separates ignored
		// rows from rows actually held.
		return 0; // don't count ignored rows
	}

	@Override
	void reportUnresolvedRow(@Nullable IOlapBuilderTablePartitionKey partition, IOlapBuilderTableRow row) {
		if (partition == null) {
			noPartitionRowCount++;
			return;
		}
		Integer rowCount = partitionRowCounts.get(partition);
		if (rowCount == null) {
			rowCount = 0;
		}
		partitionRowCounts.put(partition, rowCount + 1);
	}

	/**
	 * Layout is int unpartitioned count, int entry count, then per entry the column type name and
	 * string value as UTF, followed by an int count; restore must read in exactly this order.
	 */
	public void save(DataOutputStream out) throws IOException {
		out.writeInt(noPartitionRowCount);
		out.writeInt(partitionRowCounts.size());
		for (Map.Entry<IOlapBuilderTablePartitionKey, Integer> entry : partitionRowCounts.entrySet()) {
			IOlapBuilderTablePartitionKey partition = entry.getKey(); Integer rowCount = entry.getValue();
			out.writeUTF(partition.getColumnType().name());
			out.writeUTF(partition.getStrValue());
			out.writeInt(rowCount);
		}
	}

	/**
	 * Entries are merged into the current map with put, so a restored key replaces any count
	 * already held for an equal key rather than adding to it.
	 */
	public void restore(DataInputStream in) throws IOException {
		noPartitionRowCount = in.readInt();
		int count = in.readInt();
		for (int ii = 0; ii < count; ii++) {
			OlapBuilderInputType keyInputType = OlapBuilderInputType.valueOf(in.readUTF());
			String keyValue = in.readUTF();
			// Rebuilds the key from its type and string value only; this must match the keys
			// reported later for get and remove to find the entry.
			IOlapBuilderTablePartitionKey partition = new OlapBuilderBackupTablePartitionKey(keyInputType, keyValue);
			int rowCount = in.readInt();
			partitionRowCounts.put(partition, rowCount);
		}
	}

	public void unloadMeasureGroup(OlapCube cube, OlapFactMeasureGroupBaseManager measureGroup) {
		OlapLoggers.SCHEMA.debug("[u-rows] schema [" + cube.getSchemaName() + "] cube [" + cube.getNameX() + "]"
				+ " facts [" + measureGroup.getMeasureGroupName() + "]"
				+ " unloading all (ignored)");
		// Clears both the partition counts and the unpartitioned counter, so getRowCount returns 0
		// afterwards.
		partitionRowCounts.clear();
		noPartitionRowCount = 0;
	}

	public boolean unloadPartitions(OlapRegularCube cube, OlapFactMeasureGroupBaseManager measureGroup, @Nullable List<String> partitionKeys) {
		boolean unloaded = false;
		// A non-null list removes only the named partitions; a null list clears only the
		// unpartitioned counter and leaves partition counts in place.
		if (partitionKeys != null) {
			List<IOlapBuilderTablePartitionKey> pKeys = getKeys(partitionKeys);
			for (IOlapBuilderTablePartitionKey pKey : pKeys) {
				// A name that matched no stored key never reaches this loop, because getKeys only
				// returns keys that are present; the else branch covers a key removed earlier in
				// the same loop when the list repeats a name.
				if (partitionRowCounts.remove(pKey) != null) {
					OlapLoggers.SCHEMA.debug("[u-rows] schema [" + cube.getSchemaName() + "] cube [" + cube.getNameX() + "]"
							+ " facts [" + measureGroup.getMeasureGroupName() + "]"
							+ " unloading (ignored) partitions [" + pKey.getName() + "]");
					unloaded = true;
				} else {
					OlapLoggers.SCHEMA.debug("[u-rows] schema [" + cube.getSchemaName() + "] cube [" + cube.getNameX() + "]"
							+ " facts [" + measureGroup.getMeasureGroupName() + "]"
							+ " unloading (ignored) partitions [" + pKey.getName() + "]"
							+ " (IGNORED)");
				}
			}
		} else {
			OlapLoggers.SCHEMA.debug("[u-rows] schema [" + cube.getSchemaName() + "] cube [" + cube.getNameX() + "]"
					+ " facts [" + measureGroup.getMeasureGroupName() + "]"
					+ " unloading (ignored) table");
			// Reports true only when there was something to clear, e.g. a counter of 0 leaves the
			// method returning false.
			if (noPartitionRowCount > 0) {
				noPartitionRowCount = 0;
				unloaded = true;
			}
		}
		return unloaded;
	}

	@Override
	void reportTo(OlapBuilderLoadEntityContext context, OlapBuilderContext bContext, Logger schemaLogger,
	              OlapCube cube, M_FactsLocalMeasureGroupManager measureGroup,
	              @Nullable IOlapBuilderTablePartitionKey tablePartitionKey, OlapUnresolvedRowsManager uRows) {
		// For a partition with no recorded count, the method logs zero and returns without
		// notifying the manager.
		if (tablePartitionKey != null) {
			Integer rowCount = partitionRowCounts.get(tablePartitionKey);
			if (rowCount == null) {
				if (schemaLogger.isInfoEnabled()) {
					schemaLogger.info("[u-rows] " + context.commandForLogsAndErrors()
							+ " facts manager adopting (table) (ignored) partition [" + tablePartitionKey.getName() + "] u-rows [0]");
				}
				return;
			}
			if (schemaLogger.isInfoEnabled()) {
				schemaLogger.info("[u-rows] " + context.commandForLogsAndErrors()
						+ " facts manager adopting (table) (ignored) partition [" + tablePartitionKey.getName() + "] u-rows [" + rowCount + "]");
			}
			// One call per partition, no matter how many rows were counted, since no row data is
			// kept to forward.
			uRows.reportCubesUnresolvedRowForIgnoring(cube, measureGroup.getFactsDefinition(), tablePartitionKey);
		} else {
			if (schemaLogger.isInfoEnabled()) {
				schemaLogger.info("[u-rows] " + context.commandForLogsAndErrors()
						+ " facts manager adopting (ignored) table u-rows [" + noPartitionRowCount + "]");
			}
			// Called even when the unpartitioned count is 0, unlike the partition branch, which
			// returns early on a missing entry.
			uRows.reportCubesUnresolvedRowForIgnoring(cube, measureGroup.getFactsDefinition(), null);
		}
	}

	/**
	 * Matches the given strings against each stored key's string value, not against the key
	 * objects, so a partition is found by its value alone; a name matching several keys of
	 * different types adds each of them.
	 */
	private List<IOlapBuilderTablePartitionKey> getKeys(List<String> partitionKeys) {
		Set<IOlapBuilderTablePartitionKey> pTableKeys = partitionRowCounts.keySet();
		List<IOlapBuilderTablePartitionKey> pKeys = new ArrayList<IOlapBuilderTablePartitionKey>();
		for (String partitionKey : partitionKeys) {
			for (IOlapBuilderTablePartitionKey pTableKey : pTableKeys) {
				if (pTableKey.getStrValue().equals(partitionKey)) {
					pKeys.add(pTableKey);
				}
			}
		}
		return pKeys;
	}
}
