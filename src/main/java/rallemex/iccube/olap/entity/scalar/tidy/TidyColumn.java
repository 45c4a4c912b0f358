/*
 * Presents one measure column of a single fact page as a tidy column limited to selected rows.
 * Position n in the column maps to the n-th entry of rowIds, and the value is read from the fact
 * column at that row id.
 */
package rallemex.iccube.olap.entity.scalar.tidy;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.pub.olap.ITidyColumn;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class TidyColumn implements ITidyColumn {
	private final String columnName;
	/**
	 * A null column means every row reads as true and the column type is LOGICAL.
	 */
	@Nullable
	private final OlapScalarEntityFactColumn<?> column;
	private final IntArrayList rowIds;
	
	public TidyColumn(String columnName, @Nullable OlapScalarEntityFactColumn<?> column, IntArrayList rowIds) {
		this.columnName = columnName;
		this.column = column;
		this.rowIds = rowIds;
	}
	
	@Override
	public int size() {
		return rowIds.size();
	}
	
	@Override
	public OlapScalarEntityTidyType getType() {
		return column == null ? OlapScalarEntityTidyType.LOGICAL : column.getTidyEntityType();
	}
	
	@Override
	public String getName() {
		return columnName;
	}
	
	@Override
	public String getCaption() {
		return getName();
	}
	
	@Override
	public Comparable get(int index) {
		// The bounds check runs before the null-column shortcut, so an out-of-range index throws
		// in both cases.
		Objects.checkIndex(index, rowIds.size());
		if (column == null)
			return true;
		
		int rowId = rowIds.getInt(index);
		// For rowIds [5, 9], get(1) reads row 9; a null fact gives null.
		return column.isNullFact(rowId) ? null : column.getValueAsObject(rowId);
	}
}
