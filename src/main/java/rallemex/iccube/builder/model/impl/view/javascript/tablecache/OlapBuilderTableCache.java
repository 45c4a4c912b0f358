/*
 * Stores a table column by column, one fact column per selected column definition, appended row by
 * row through onNewRow and read by row number and column position. Lookups on column lists go
 * through indexes built lazily and kept in indexMap, keyed by the ordered list of column names. A
 * write to a column removes the indexes whose key includes it, and sorting drops them all. Writes,
 * index creation and sorting synchronize on one LOCK object. String and array columns are held as
 * comparable string-typed columns, and other types use their type's own scalar column.
 */
package rallemex.iccube.builder.model.impl.view.javascript.tablecache;

import rallemex.common.collection.CdArrays;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.enums.OlapFactRowAggregationType;
import rallemex.iccube.olap.facts.column.aggregator.OlapFactColumnCountRowsAggregator;
import rallemex.iccube.olap.facts.column.columns.OlapComparableEntityFactColumn;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.memlist.OlapFactPaginatedListFactory;
import rallemex.iccube.pub.view.IOlapCachedTable;
import rallemex.iccube.pub.view.IOlapColumnDef;
import rallemex.iccube.pub.view.IOlapDataTableDef;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderTableCache {
	/**
	 * Static, so every cache instance and every column it creates shares this one factory.
	 */
	private static final OlapFactPaginatedListFactory factory = new OlapFactPaginatedListFactory(15);
	/**
	 * A concurrent map, so getIndex can read without LOCK while creation re-checks under LOCK.
	 */
	final Map<List<String>, OlapBuilderTableCacheIndex> indexMap = new ConcurrentHashMap<>();
	final List<IOlapBuilderDataColumnDef> selectedColumns;
	/**
	 * Runs parallel to selectedColumns: entry i holds the data for definition i, and all entries
	 * grow together as rows are added.
	 */
	final ArrayList<OlapScalarEntityFactColumn> values;
	private final OlapBuilderContext context;
	private final String name;
	private final Object LOCK = new Object();
	private final IOlapDataTableDef tableCache;

	public OlapBuilderTableCache(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
		this.context = context;
		tableCache = new TableDef();
		selectedColumns = tabularData.getSelectedColumns();
		values = new ArrayList<>(selectedColumns.size());
		for (int i = 0; i < selectedColumns.size(); i++) {
			final IOlapBuilderDataColumnDef columnDef = selectedColumns.get(i);
			// Columns are created in definition order, so a position i is valid for both lists.
			final OlapScalarEntityFactColumn dataCol = createColumn(columnDef);
			values.add(dataCol);
		}
		this.name = tabularData.getName();
	}

	/**
	 * Takes already-filled columns as they are; the lists are kept, not copied, and must match in
	 * length and order.
	 */
	OlapBuilderTableCache(OlapBuilderContext context, List<IOlapBuilderDataColumnDef> columns, ArrayList<OlapScalarEntityFactColumn> values, String name) {
		this.context = context;
		this.selectedColumns = columns;
		this.values = values;
		this.name = name;
		tableCache = new TableDef();
	}

	OlapBuilderContext context() {
		return context;
	}

	OlapScalarEntityFactColumn createColumn(IOlapBuilderDataColumnDef columnDef) {
		// Array columns are stored with the string input type whatever their element type.
		if (columnDef.getType().isString() || columnDef.isArray()) {
			return new OlapComparableEntityFactColumn(factory, null, OlapBuilderInputType.STRING);
		}
		return columnDef.getType().createScalarEntityFactColumn(factory, null);
	}

	public String getTableName() {
		return name;
	}

	public void onNewRow(int rowNb, IOlapBuilderTableRow data) {
		for (int i = 0; i < selectedColumns.size(); i++) {
			final OlapScalarEntityFactColumn factColumn = values.get(i);
			final IOlapBuilderDataColumnDef columnDef = selectedColumns.get(i);
			// Each call appends one value to the end of every column, so call order sets the row
			// positions.
			factColumn.addNewValue(data.getJavaNativeDataValue(columnDef));
		}
	}

	public void trimToSize() {
		for (OlapScalarEntityFactColumn value : values) {
			value.trimToSize();
		}
	}

	OlapScalarEntityFactColumn getDataColumn(int colIdx) {
		return values.get(colIdx);
	}

	/**
	 * Names are matched by exact equals in a linear scan; if names repeat, the first wins.
	 */
	int getExistingColumnIndex(String columnName) {
		final int idx = getColumnIndex(columnName);
		if (idx < 0) {
			throw new RuntimeException("Could not find column '" + columnName + "' in table '" + getTableName() + "'");
		}
		return idx;
	}

	private int getColumnIndex(String columnName) {
		for (int i = 0; i < selectedColumns.size(); i++) {
			final IOlapBuilderDataColumnDef columnDef = selectedColumns.get(i);
			if (columnDef.getName().equals(columnName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Membership is tested by equals on the list, and the definition's own index is then taken as
	 * its position.
	 */
	public int getExistingColumnIndex(IOlapColumnDef columnDef) {
		if (!selectedColumns.contains(columnDef)) {
			throw new RuntimeException("Column '" + columnDef + "' does not belong to table '" + getTableName() + "'");
		}
		return columnDef.getIndex();
	}

	public IOlapBuilderDataColumnDef getExistingColumn(String columnName) {
		for (int i = 0; i < selectedColumns.size(); i++) {
			final IOlapBuilderDataColumnDef columnDef = selectedColumns.get(i);
			if (columnDef.getName().equals(columnName)) {
				return columnDef;
			}
		}
		throw new RuntimeException("Could not find column '" + columnName + "' in table '" + getTableName() + "'");
	}

	public int size() {
		// The row count comes from the first column; a table with no columns reports 0 rows.
		return values.isEmpty() ? 0 : values.get(0).size();
	}

	@Nullable
	public Comparable getValue(int rowNumber, int columnIdx) {
		final OlapScalarEntityFactColumn colValues = values.get(columnIdx);
		if (rowNumber >= 0 && rowNumber < colValues.size()) {
			return colValues.getValueAsObject(rowNumber);
		}
		throw new RuntimeException("IndexOutOfBoundsException [" + rowNumber + "] - " + colValues.size());
	}

	public void setValue(int rowNumber, int columnIdx, Comparable newValue) {
		synchronized (LOCK) {
			final OlapScalarEntityFactColumn colValues = values.get(columnIdx);
			if (rowNumber < 0 || rowNumber >= colValues.size()) {
				throw new RuntimeException("IndexOutOfBoundsException [" + rowNumber + "] - " + colValues.size());
			}
			values.get(columnIdx).setValueAt(rowNumber, newValue, OlapFactRowAggregationType.UPDATE_ON_CELL);
			// Any index keyed on this column now holds stale rows, so it is removed and rebuilt on
			// next use.
			clearCache(selectedColumns.get(columnIdx).getName());
		}
	}

	synchronized private void clearCache(String columnName) {
		synchronized (LOCK) {
			// Only keys that contain the column are removed, e.g. after writing "b" the indexes
			// for ["b"] and ["a","b"] go while ["a"] stays.
			indexMap.keySet().stream().filter(key -> key.contains(columnName)).forEach(indexMap::remove);
		}
	}

	public OlapBuilderTableCacheIndex getIndex(String[] columnNames) {
		final List<String> key = Arrays.asList(columnNames);
		// Fast path without locking; a miss falls through to the locked creation.
		final OlapBuilderTableCacheIndex index = indexMap.get(key);
		if (index != null)
			return index;
		return createIndex(key);
	}

	private OlapBuilderTableCacheIndex createIndex(List<String> columnNames) {
		synchronized (LOCK) {
			// Re-checked under LOCK so that two threads missing at once build only one index.
			OlapBuilderTableCacheIndex index = indexMap.get(columnNames);
			if (index != null)
				return index;
			index = new OlapBuilderTableCacheIndex(this, columnNames);
			indexMap.put(columnNames, index);
			return index;
		}
	}

	@Nullable
	public Object aggregate(String columnName, OlapAggregationType type) {
		final OlapScalarEntityFactColumn dataColumn = values.get(getExistingColumnIndex(columnName));
		final OlapScalarEntityFactColumn.Aggregator aggregator = getAggregator(type, dataColumn);
		// Aggregates the whole column, rows 0 to size.
		dataColumn.aggregateRange(aggregator, 0, dataColumn.size());
		return aggregator.asScalarEntity().asValue();
	}

	public Object aggregate(String columnName, OlapAggregationType type, IntArrayList rowId) {
		final OlapScalarEntityFactColumn dataColumn = values.get(getExistingColumnIndex(columnName));
		final OlapScalarEntityFactColumn.Aggregator aggregator = getAggregator(type, dataColumn);
		// Aggregates only the listed rows; elements() is the backing array, and size() bounds how
		// much of it is read.
		dataColumn.aggregatePoints(aggregator, rowId.elements(), rowId.size());
		return aggregator.asScalarEntity().asValue();
	}

	public Object aggregate(String columnName, OlapAggregationType type, int rowId) {
		final OlapScalarEntityFactColumn dataColumn = values.get(getExistingColumnIndex(columnName));
		final OlapScalarEntityFactColumn.Aggregator aggregator = getAggregator(type, dataColumn);
		// A one-row range, so the result is that row's value under the given aggregation.
		dataColumn.aggregateRange(aggregator, rowId, rowId + 1);
		return aggregator.asScalarEntity().asValue();
	}

	private OlapScalarEntityFactColumn.Aggregator getAggregator(OlapAggregationType type, final OlapScalarEntityFactColumn dataColumn) {
		// COUNT always uses the row-count aggregator whatever the column type; other types come
		// from the column itself.
		return type == OlapAggregationType.COUNT ? new OlapFactColumnCountRowsAggregator() : dataColumn.createAggregator(type);
	}

	public Object[] distinct(String columnName) {
		// Reuses the one-column index and returns entry 0 of its distinct result.
		return getIndex(new String[] {columnName}).distinct()[0];
	}

	public Object[][] distinct(String[] columnNames) {
		return getIndex(columnNames).distinct();
	}

	public Stream<OlapBuilderCacheRowWrapper> stream(OlapBuilderCacheTableWrapper tableWrapper) {
		final Iterator<OlapBuilderCacheRowWrapper> iterable = new Iterator<OlapBuilderCacheRowWrapper>() {
			// Starts before the first row; hasNext, not next, moves the cursor.
			int currRowIdx = -1;

			@Override
			public boolean hasNext() {
				final int size = size();
				// hasNext both tests and advances, so it must run exactly once before each next.
				// With 2 rows: -1→0 true, 0→1 true, 1→2 false. The cursor then stays at 2 and
				// later calls return false without moving. Size is re-read each call, so rows
				// appended mid-stream are included.
				return (currRowIdx < size) && (++currRowIdx < size);
			}

			@Override
			public OlapBuilderCacheRowWrapper next() {
				return new OlapBuilderCacheRowWrapper(tableWrapper, currRowIdx);
			}
		};
		// A sequential stream with no declared characteristics or size.
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterable, 0), false);
	}

	/**
	 * Returns the nearest earlier row holding a non-null value, or -1, e.g. [x, null, null] with
	 * rowNumber 2 gives 0.
	 */
	public int getPrevRowNotNull(int rowNumber, String columnName) {
		final OlapScalarEntityFactColumn dataColumn = values.get(getExistingColumnIndex(columnName));
		for (int i = rowNumber - 1; i >= 0; i--) {
			if (dataColumn.getValueAsObject(i) != null) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Mirror of getPrevRowNotNull, scanning forward to the column end.
	 */
	public int getNextRowNotNull(int rowNumber, String columnName) {
		final OlapScalarEntityFactColumn dataColumn = values.get(getExistingColumnIndex(columnName));
		for (int i = rowNumber + 1; i < dataColumn.size(); i++) {
			if (dataColumn.getValueAsObject(i) != null) {
				return i;
			}
		}
		return -1;
	}

	public void replace(String columnName, @Nullable Comparable lookupValue, @Nullable Comparable newValue) {
		synchronized (LOCK) {
			boolean replaced = false;
			final OlapScalarEntityFactColumn dataColumn = values.get(getExistingColumnIndex(columnName));
			for (int i = 0; i < dataColumn.size(); i++) {
				final Comparable comparable = dataColumn.getValueAsObject(i);
				// A null lookup matches only null cells; otherwise lookupValue.equals decides, so
				// an Integer 1 does not match a Long 1.
				if ((lookupValue == null && comparable == null) || (lookupValue != null && lookupValue.equals(comparable))) {
					dataColumn.setValueAt(i, newValue, OlapFactRowAggregationType.UPDATE_ON_CELL);
					replaced = true;
				}
			}
			// Indexes are cleared only when at least one cell changed.
			if (replaced)
				clearCache(columnName);
		}
	}

	/**
	 * Forward fill: each null takes the last non-null value above it, e.g. [null, 3, null, 5,
	 * null] becomes [null, 3, 3, 5, 5]. It returns false because the leading null had nothing to
	 * copy.
	 */
	public boolean fillMissingPrevious(String columnName) {
		synchronized (LOCK) {
			final OlapScalarEntityFactColumn dataColumn = values.get(getExistingColumnIndex(columnName));
			Comparable currentNotNullValue = null;
			boolean filledAllNull = true;
			for (int i = 0; i < dataColumn.size(); i++) {
				final Comparable comparable = dataColumn.getValueAsObject(i);
				if (isMissing(comparable)) {
					if (currentNotNullValue != null) {
						dataColumn.setValueAt(i, currentNotNullValue, OlapFactRowAggregationType.UPDATE_ON_CELL);
					} else {
						filledAllNull = false;
					}
				}
				// comparable holds the value read before any fill, so a filled cell leaves the
				// carried value unchanged.
				currentNotNullValue = comparable == null ? currentNotNullValue : comparable;
			}
			// Indexes on the column are cleared even when nothing was filled.
			clearCache(columnName);
			return filledAllNull;
		}
	}

	/**
	 * Backward fill: each null takes the nearest non-null value below it, e.g. [null, 3, null]
	 * becomes [3, 3, null] and returns false.
	 */
	public boolean fillMissingNext(String columnName) {
		synchronized (LOCK) {
			final OlapScalarEntityFactColumn dataColumn = values.get(getExistingColumnIndex(columnName));
			Comparable currentNotNullValue = null;
			boolean filledAllNull = true;
			for (int i = dataColumn.size() - 1; i >= 0; i--) {
				final Comparable comparable = dataColumn.getValueAsObject(i);
				if (isMissing(comparable)) {
					if (currentNotNullValue != null) {
						dataColumn.setValueAt(i, currentNotNullValue, OlapFactRowAggregationType.UPDATE_ON_CELL);
					} else {
						filledAllNull = false;
					}
				}
				currentNotNullValue = comparable == null ? currentNotNullValue : comparable;
			}
			clearCache(columnName);
			return filledAllNull;
		}
	}

	private boolean isMissing(Comparable comparable) {
		return comparable == null;
	}

	public ArrayList<String> columns() {
		final ArrayList<String> cols = new ArrayList<>();
		for (IOlapBuilderDataColumnDef columnDef : selectedColumns) {
			cols.add(columnDef.getName());
		}
		return cols;
	}

	public void sort(String[] columnName, int orderDirection) {
		synchronized (LOCK) {
			// Names are turned into positions; their order gives the sort priority.
			final List<Integer> columns2Compare = Arrays.stream(columnName).map(this::getColumnIndex).collect(Collectors.toList());
			final ArrayList<Integer> rowId = new ArrayList<>();
			for (int i = 0; i < size(); i++) {
				rowId.add(i);
			}
			// Sorts row numbers, not data. ArrayList.sort is stable, so rows that compare equal
			// keep their relative order.
			rowId.sort((o1, o2) ->
							orderDirection * getIntegerComparator(columns2Compare, o1, o2)
			);
			// rebuild every column in the sorted row order
			for (int i = 0; i < values.size(); i++) {
				final OlapScalarEntityFactColumn column = values.get(i);
				// Each new column comes from the same definition and is filled by old positions,
				// e.g. rowId [2, 0, 1] makes new row 0 from old row 2.
				final OlapScalarEntityFactColumn newColumn = createColumn(selectedColumns.get(i));
				for (Integer newRowPos : rowId) {
					newColumn.addNewValue(column.getValueAsObject(newRowPos));
				}
				values.set(i, newColumn);
			}
			// Every row position moved, so all indexes are dropped.
			indexMap.clear();
		}
	}

	@NotNull
	private int getIntegerComparator(List<Integer> columns2Compare, int o1, int o2) {
		for (Integer colId : columns2Compare) {
			final Comparable v1 = values.get(colId).getValueAsObject(o1);
			final Comparable v2 = values.get(colId).getValueAsObject(o2);
			// The same reference, including both null, counts as equal and moves on to the next
			// column.
			if (v1 == v2) {
				continue;
			}
			// Nulls come before non-nulls ascending; the direction multiplier puts them last when
			// descending.
			if (v1 == null) {
				return -1;
			}
			if (v2 == null) {
				return 1;
			}
			final int cv = v1.compareTo(v2);
			if (cv != 0)
				return cv;
		}
		return 0;
	}

	public IOlapCachedTable groupBy(String[] groupByColumns, String[] aggregationColumns, String[] aggregationTypes) {
		// A column may not be both a group key and an aggregated column.
		for (int i = 0; i < aggregationColumns.length; i++) {
			final String aggregationColumn = aggregationColumns[i];
			if (CdArrays.contains(aggregationColumn, groupByColumns))
				throw new RuntimeException("GroupBy has the same column on the aggregated columns list " + aggregationColumn);
		}
		// Grouping uses the same cached index that filter uses for these columns.
		final OlapBuilderTableCacheIndex index = getIndex(groupByColumns);
		return index.groupBy(groupByColumns, aggregationColumns, aggregationTypes);
	}

	public IOlapDataTableDef getTableDef() {
		return tableCache;
	}

	/**
	 * A view whose name and columns are read live from the enclosing cache on each call.
	 */
	private class TableDef implements IOlapDataTableDef {
		@Override
		public String getName() {
			return getTableName();
		}

		@Override
		public List<? extends IOlapColumnDef> getColumns() {
			return selectedColumns;
		}
	}

	/**
	 * Returns the same monitor that guards writes, index creation and sorting.
	 */
	public Object getLock() {
		return LOCK;
	}

}
