/*
 * Exposes a column-stored table cache through the IOlapCachedTable interface, handing nearly every
 * call to the wrapped OlapBuilderTableCache. Row access and streaming produce row wrappers created
 * with this wrapper and a row number. filter and firstMatching fetch, or have the cache build, an
 * index keyed by the given column names and query it with the matching values. Writes (set,
 * replace, fill, sort) go to the cache, which drops the indexes they affect. All state lives in
 * the shared cache, so a row number read before a sort points at different data afterwards.
 */
package rallemex.iccube.builder.model.impl.view.javascript.tablecache;

import rallemex.common.collection.CdSingleItemList;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.pub.view.IOlapCachedRowList;
import rallemex.iccube.pub.view.IOlapCachedTable;
import rallemex.iccube.pub.view.IOlapCachedTableRow;
import rallemex.iccube.pub.view.IOlapColumnDef;
import rallemex.iccube.pub.view.IOlapDataTableDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderCacheTableWrapper implements IOlapCachedTable {
	final OlapBuilderTableCache tableCache;

	public OlapBuilderCacheTableWrapper(OlapBuilderTableCache tableCache) {
		this.tableCache = tableCache;
	}

	@Override
	public OlapBuilderCacheRowWrapper row(int rowNumber) {
		// The row number is checked against the current row count; out-of-range numbers raise a
		// plain RuntimeException, e.g. row(5) on a 5-row table fails with "[5] - 5".
		if (rowNumber >= 0 && rowNumber < count())
			return new OlapBuilderCacheRowWrapper(this, rowNumber);
		throw new RuntimeException("IndexOutOfBoundsException [" + rowNumber + "] - " + count());
	}

	@Override
	public int count() {
		return tableCache.size();
	}

	@Nullable
	@Override
	public Object sum(String columnName) {
		return tableCache.aggregate(columnName, OlapAggregationType.SUM);
	}

	@Override
	public int countNotNull(String columnName) {
		// The COUNT aggregate comes back as an Object and is narrowed to int here.
		return ((Number) tableCache.aggregate(columnName, OlapAggregationType.COUNT)).intValue();
	}

	@Nullable
	@Override
	public Object min(String columnName) {
		return tableCache.aggregate(columnName, OlapAggregationType.MIN);
	}

	@Nullable
	@Override
	public Object max(String columnName) {
		return tableCache.aggregate(columnName, OlapAggregationType.MAX);
	}

	@Override
	public Object[] distinct(String columnName) {
		return tableCache.distinct(columnName);
	}

	@Override
	public Object[][] distinct(String[] columnNames) {
		return tableCache.distinct(columnNames);
	}

	@Override
	public Object aggregate(String columnName, String aggregationType) {
		// aggregationType must be an exact OlapAggregationType constant name such as "SUM"; any
		// other string makes valueOf throw IllegalArgumentException.
		return tableCache.aggregate(columnName, OlapAggregationType.valueOf(aggregationType));
	}

	@Override
	public ArrayList<String> columns() {
		return tableCache.columns();
	}

	@Override
	public Stream<OlapBuilderCacheRowWrapper> stream() {
		return tableCache.stream(this);
	}

	@Override
	public IOlapCachedTable groupBy(String[] groupByColumns, String[] aggregationColumns, String[] aggregationTypes) {
		return tableCache.groupBy(groupByColumns, aggregationColumns, aggregationTypes);
	}

	@Override
	public IOlapCachedRowList filter(String columnName, Object value) {
		// The one-element name list is the index key, so this shares its index with
		// distinct(columnName) and groupBy on that same column.
		final OlapBuilderTableCacheIndex index = tableCache.getIndex(new String[] { columnName });
		// The single value is wrapped as a one-item list so it lines up with the index's
		// one-column key.
		return new OlapBuilderCacheRowListWrapper(this, index, index.rows(new CdSingleItemList<Object>(value)));
	}

	@Override
	public IOlapCachedRowList filter(String[] columnName, Object[] values) {
		final OlapBuilderTableCacheIndex index = tableCache.getIndex(columnName);
		// values must follow the order of columnName; the ordered name list is the index key, so
		// ["a","b"] and ["b","a"] build separate indexes.
		return new OlapBuilderCacheRowListWrapper(this, index, index.rows(Arrays.asList(values)));
	}

	@Override
	public IOlapCachedTableRow firstMatching(String columnName, Object value) {
		final OlapBuilderTableCacheIndex index = tableCache.getIndex(new String[] { columnName });
		final IOlapCachedTableRow bestRow = index.firstMatching(this, new CdSingleItemList<Object>(value));
		return bestRow;
	}

	@Override
	public IOlapCachedTableRow firstMatching(String[] columnName, Object[] values) {
		final OlapBuilderTableCacheIndex index = tableCache.getIndex(columnName);
		final IOlapCachedTableRow bestRow = index.firstMatching(this, Arrays.asList(values));
		return bestRow;
	}

	@Override
	public Comparable get(int rowId, String columnName) {
		// The name is resolved to a position on each call by a linear scan, and an unknown name
		// throws.
		return tableCache.getValue(rowId, tableCache.getExistingColumnIndex(columnName));
	}

	@Override
	public void set(int rowId, String columnName, Comparable newValue) {
		// The cache bounds-checks the row and then drops every index whose key includes this
		// column.
		tableCache.setValue(rowId, tableCache.getExistingColumnIndex(columnName), newValue);
	}

	@Override
	public void replace(String columnName, Comparable lookupValue, Comparable newValue) {
		tableCache.replace(columnName, lookupValue, newValue);
	}

	@Override
	public void fillMissingPrev(String columnName) {
		tableCache.fillMissingPrevious(columnName);
	}

	@Override
	public void fillMissingNext(String columnName) {
		tableCache.fillMissingNext(columnName);
	}

	@Override
	public void sortAsc(String... columnName) {
		// 1 keeps the comparator's order and -1 reverses it, for both values and null placement.
		tableCache.sort(columnName, 1);
	}

	@Override
	public void sortDesc(String... columnName) {
		tableCache.sort(columnName, -1);
	}

	public IOlapDataTableDef getTableDef() {
		return tableCache.getTableDef();
	}

	public List<? extends IOlapColumnDef> getColumns() {
		// Hands out the cache's own column definition list, not a copy.
		return tableCache.selectedColumns;
	}

	public IOlapColumnDef getColumn(String columnName) {
		return tableCache.getExistingColumn(columnName);
	}

}
