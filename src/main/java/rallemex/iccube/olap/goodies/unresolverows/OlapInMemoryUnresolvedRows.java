/*
 * Keeps the unresolved rows themselves in buffer tables: one table for rows without a partition
 * and one lazily created table per partition key. reportUnresolvedRow routes each row by key, and
 * getRowCount and getActualRowsCount both count all held rows. save writes the unpartitioned rows
 * first and then each partition key followed by its rows. restore reads them back through
 * reportUnresolvedRow, so the tables are rebuilt the same way as during a load. reportTo replays
 * the held rows one by one into the manager, while asIgnoredUnresolvedRows collapses them into
 * counts in an OlapIgnoredUnresolvedRows.
 */
package rallemex.iccube.olap.goodies.unresolverows;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderLoadEntityContext;
import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferDataTable;
import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferDataTableRow;
import rallemex.iccube.builder.datasource.jdbc.OlapBuilderBackupTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.offline.common.OlapBuilderOfflineSerializer;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

class OlapInMemoryUnresolvedRows extends OlapUnresolvedRows {

	private final IOlapBuilderTabularDataDef tabularData;

	/**
	 * Buffer for rows reported without a partition; it is created once and only emptied, never
	 * replaced, so references handed out by getTable stay valid.
	 */
	private final OlapBuilderBufferDataTable table;
	/**
	 * Per-partition buffers, created on the first row for a key.
	 */
	private final Map<IOlapBuilderTablePartitionKey, OlapBuilderBufferDataTable> pTables = new HashMap<IOlapBuilderTablePartitionKey, OlapBuilderBufferDataTable>();

	OlapInMemoryUnresolvedRows(IOlapBuilderTabularDataDef tabularData) {
		this.tabularData = tabularData;
		// The unpartitioned table is built from all columns, while partition tables built in
		// reportUnresolvedRow use only the selected columns.
		table = new OlapBuilderBufferDataTable(tabularData.getId(), tabularData.getName() + " (unresolved rows)",
				tabularData.getAllColumns());
		// check for programming errors... table must have its columns setup
		List<IOlapBuilderDataColumnDef> columns = table.getSelectedColumns();
		// Fails the construction if any column has no index (-1), since rows could not be placed
		// in such a table.
		for (IOlapBuilderDataColumnDef column : columns) {
			if (column.getIndex() == -1) {
				throw new RuntimeException("internal error: table columns not setup [" + table.getName() + "]");
			}
		}
	}

	public long sizeOf() {
		// Sums the unpartitioned table and every partition table.
		long sizeOf = table.sizeOf();
		for (OlapBuilderBufferDataTable pTable : pTables.values()) {
			sizeOf += pTable.sizeOf();
		}
		return sizeOf;
	}

	public OlapBuilderBufferDataTable getTable() {
		return table;
	}

	@Override
	int getRowCount() {
		// Counts the rows held in the unpartitioned table plus every partition table, e.g. 4
		// unpartitioned rows and partitions of 2 and 3 give 9.
		int size = table.size();
		for (OlapBuilderBufferDataTable pTable : pTables.values()) {
			size += pTable.size();
		}
		return size;
	}

	@Override
	int getActualRowsCount() {
		// Same total as getRowCount, because every counted row is actually held in memory here.
		int size = table.size();
		for (OlapBuilderBufferDataTable pTable : pTables.values()) {
			size += pTable.size();
		}
		return size;
	}

	@Override
	void reportUnresolvedRow(@Nullable IOlapBuilderTablePartitionKey partition, IOlapBuilderTableRow row) {
		if (partition == null) {
			table.addRow(row);
			return;
		}
		OlapBuilderBufferDataTable pTable = pTables.get(partition);
		// The partition table's id and name add the partition name to the tabular data's own, so
		// each partition gets a distinct label.
		if (pTable == null) {
			pTable = new OlapBuilderBufferDataTable(tabularData.getId() + "(" + partition.getName() + ")",
					tabularData.getName() + " (unresolved rows)" + " (" + partition.getName() + ")",
					tabularData.getSelectedColumns());
			pTables.put(partition, pTable);
		}
		pTable.addRow(row);
	}

	/**
	 * Both accessors return the live table and map, not copies, so changes made by the caller
	 * affect this instance.
	 */
	OlapBuilderBufferDataTable asTableForIncrLoadProcessing() {
		return table;
	}
	Map<IOlapBuilderTablePartitionKey, OlapBuilderBufferDataTable> asPartitionTablesForIncrLoadProcessing() {
		return pTables;
	}

	OlapIgnoredUnresolvedRows asIgnoredUnresolvedRows() {
		// Keeps only sizes, e.g. 4 unpartitioned rows and partition P with 2 rows become an
		// ignored instance holding 4 and {P=2}; the row data is not carried over.
		int noPartitionRowCount = table.size();
		Map<IOlapBuilderTablePartitionKey, Integer> partitionRowCounts = new HashMap<IOlapBuilderTablePartitionKey, Integer>();
		for (Map.Entry<IOlapBuilderTablePartitionKey, OlapBuilderBufferDataTable> entry : pTables.entrySet()) {
			IOlapBuilderTablePartitionKey pKey = entry.getKey(); OlapBuilderBufferDataTable pTable = entry.getValue();
			partitionRowCounts.put(pKey, pTable.size());
		}
		return new OlapIgnoredUnresolvedRows(noPartitionRowCount, partitionRowCounts);
	}

	public void save(DataOutputStream out) throws IOException {
		// Layout is the unpartitioned rows block, an int partition count, then per partition its
		// key and its rows block; restore reads in this same order.
		saveRows(out, this.table);
		out.writeInt(pTables.size());
		for (Map.Entry<IOlapBuilderTablePartitionKey, OlapBuilderBufferDataTable> entry : pTables.entrySet()) {
			IOlapBuilderTablePartitionKey partition = entry.getKey(); OlapBuilderBufferDataTable table = entry.getValue();
			savePartition(out, partition);
			saveRows(out, table);
		}
	}
	private void saveRows(DataOutputStream out, OlapBuilderBufferDataTable table) throws IOException {
		List<OlapBuilderBufferDataTableRow> rows = table.getData();
		// A rows block is an int row count, then per row an int value count followed by each value
		// written by the serializer chosen for that value's runtime type.
		out.writeInt(rows.size());
		for (OlapBuilderBufferDataTableRow row : rows) {
			Comparable[] values = row.getValues();
			out.writeInt(values.length);
			for (int vv = 0; vv < values.length; vv++) {
				Comparable value = values[vv];
				OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForNativeValue(value);
				serializer.write(out, value);
			}
		}
	}
	/**
	 * Only the column type name and string value are stored, so a restored key is rebuilt as a
	 * backup partition key from these two fields.
	 */
	private void savePartition(DataOutputStream out, IOlapBuilderTablePartitionKey partition) throws IOException {
		out.writeUTF(partition.getColumnType().name());
		out.writeUTF(partition.getStrValue());
	}

	public void restore(DataInputStream in) throws IOException {
		// Passing null routes the first block into the unpartitioned table via
		// reportUnresolvedRow.
		restoreRows(in, null);
		int count = in.readInt();
		for (int ii = 0; ii < count; ii++) {
			IOlapBuilderTablePartitionKey partition = restorePartition(in);
			restoreRows(in, partition);
		}
	}

	private IOlapBuilderTablePartitionKey restorePartition(DataInputStream in) throws IOException {
		OlapBuilderInputType keyInputType = OlapBuilderInputType.valueOf(in.readUTF());
		String keyValue = in.readUTF();
		return new OlapBuilderBackupTablePartitionKey(keyInputType, keyValue);
	}

	private void restoreRows(DataInputStream in, @Nullable IOlapBuilderTablePartitionKey partition) throws IOException {
		int rowCount = in.readInt();
		for (int ii = 0; ii < rowCount; ii++) {
			int valuesLen = in.readInt();
			Comparable[] values = new Comparable[valuesLen];
			for (int vv = 0; vv < values.length; vv++) {
				// Each value is read after a one-byte type tag that selects the serializer.
				int type = in.readByte();
				OlapBuilderOfflineSerializer.Serializer serializer = OlapBuilderOfflineSerializer.getSerializerForType(type);
				values[vv] = serializer.read(in);
			}
			OlapBuilderBufferDataTableRow row = new OlapBuilderBufferDataTableRow(values);
			// Going through reportUnresolvedRow recreates missing partition tables and appends to
			// existing ones, so restoring into a non-empty instance adds rows rather than
			// replacing them.
			reportUnresolvedRow(partition, row);
		}
	}

	public void unloadMeasureGroup(OlapCube cube, OlapFactMeasureGroupBaseManager measureGroup) {
		OlapLoggers.SCHEMA.debug("[u-rows] schema [" + cube.getSchemaName() + "] cube [" + cube.getNameX() + "]"
				+ " facts [" + measureGroup.getMeasureGroupName() + "]"
				+ " unloading all (kept)");
		// Drops every partition table and empties the unpartitioned one, so both row counts become
		// 0.
		pTables.clear();
		table.clearData();
	}

	public boolean unloadPartitions(OlapRegularCube cube, OlapFactMeasureGroupBaseManager measureGroup, @Nullable List<String> partitionKeys) {
		boolean unloaded = false;
		// A non-null list removes only matching partition tables; a null list empties only the
		// unpartitioned table and keeps every partition.
		if (partitionKeys != null) {
			List<IOlapBuilderTablePartitionKey> pKeys = getKeys(partitionKeys);
			for (IOlapBuilderTablePartitionKey pKey : pKeys) {
				// Removing the map entry discards that partition's rows entirely; the else branch
				// is reached only when the list names a key that was already removed earlier in
				// this loop.
				if (pTables.remove(pKey) != null) {
					OlapLoggers.SCHEMA.debug("[u-rows] schema [" + cube.getSchemaName() + "] cube [" + cube.getNameX() + "]"
							+ " facts [" + measureGroup.getMeasureGroupName() + "]"
							+ " unloading partitions [" + pKey.getName() + "]");
					unloaded = true;
				} else {
					OlapLoggers.SCHEMA.debug("[u-rows] schema [" + cube.getSchemaName() + "] cube [" + cube.getNameX() + "]"
							+ " facts [" + measureGroup.getMeasureGroupName() + "]"
							+ " unloading partitions [" + pKey.getName() + "]"
							+ " (IGNORED)");
				}
			}
		} else {
			OlapLoggers.SCHEMA.debug("[u-rows] schema [" + cube.getSchemaName() + "] cube [" + cube.getNameX() + "]"
					+ " facts [" + measureGroup.getMeasureGroupName() + "]"
					+ " unloading table");
			// Returns true only if rows were actually cleared, so an already empty table leaves
			// the result false.
			if (table.size() > 0) {
				table.clearData();
				unloaded = true;
			}
		}
		return unloaded;
	}

	@Override
	void reportTo(OlapBuilderLoadEntityContext context, OlapBuilderContext bContext, Logger schemaLogger,
	              OlapCube cube, M_FactsLocalMeasureGroupManager measureGroup,
	              @Nullable IOlapBuilderTablePartitionKey tablePartitionKey, OlapUnresolvedRowsManager uRows) {
		if (tablePartitionKey != null) {
			// A partition with no table logs zero rows and returns without reporting anything.
			OlapBuilderBufferDataTable pTable = pTables.get(tablePartitionKey);
			if (pTable == null) {
				if (schemaLogger.isInfoEnabled()) {
					schemaLogger.info("[u-rows] " + context.commandForLogsAndErrors()
							+ " facts manager adopting (table) partition [" + tablePartitionKey.getName() + "] u-rows [0]");
				}
				return;
			}
			List<OlapBuilderBufferDataTableRow> pTableRows = pTable.getData();
			if (schemaLogger.isInfoEnabled()) {
				schemaLogger.info("[u-rows] " + context.commandForLogsAndErrors()
						+ " facts manager adopting (table) partition [" + tablePartitionKey.getName() + "] u-rows [" + pTableRows.size() + "]");
			}
			// Each held row is forwarded individually with its partition key, so the manager
			// processes these rows again.
			for (OlapBuilderBufferDataTableRow pTableRow : pTableRows) {
				uRows.reportUnresolvedRow(bContext, cube, measureGroup.getFactsDefinition(), tabularData, tablePartitionKey, pTableRow);
			}
		} else {
			List<OlapBuilderBufferDataTableRow> tableRows = table.getData();
			if (schemaLogger.isInfoEnabled()) {
				schemaLogger.info("[u-rows] " + context.commandForLogsAndErrors()
						+ " facts manager adopting table u-rows [" + tableRows.size() + "]");
			}
			// Unpartitioned rows are forwarded with a null key.
			for (OlapBuilderBufferDataTableRow pTableRow : tableRows) {
				uRows.reportUnresolvedRow(bContext, cube, measureGroup.getFactsDefinition(), tabularData, null, pTableRow);
			}
		}
	}

	/**
	 * Matches stored keys by their string value, so a name shared by keys of different column
	 * types selects all of them.
	 */
	private List<IOlapBuilderTablePartitionKey> getKeys(List<String> partitionKeys) {
		Set<IOlapBuilderTablePartitionKey> pTableKeys = pTables.keySet();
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
