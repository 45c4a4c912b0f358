/*
 * Joins several per-page TidyColumns end to end into one logical column. The positions array holds
 * cumulative end offsets, and get uses a binary search on it to find the page that holds a global
 * index and the local offset inside that page. Name, type and caption come from the first page.
 */
package rallemex.iccube.olap.entity.scalar.tidy;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.iccube.pub.olap.ITidyColumn;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class TidyColumnPaginated implements ITidyColumn {
	private final List<TidyColumn> tidyColumns;
	private final int[] positions;
	/**
	 * Total row count across all pages, equal to the last cumulative offset.
	 */
	private final int size;
	
	public TidyColumnPaginated(List<TidyColumn> tidyColumns) {
		positions = new int[tidyColumns.size()];
		this.tidyColumns = tidyColumns;
		
		// positions[i] holds the cumulative (exclusive) end offset of page i
		int startPos = 0;
		for (int i = 0; i < tidyColumns.size(); i++) {
			TidyColumn tidyColumn = tidyColumns.get(i);
			startPos += tidyColumn.size();
			positions[i] = startPos;
		}
		size = startPos;
	}
	
	@Override
	public int size() {
		return size;
	}
	
	@Override
	public Comparable get(int index) {
		Objects.checkIndex(index, size);
		
		// With page sizes 3, 0 and 2, positions is [3,3,5]; index 1 gives insertion point 0, so
		// page 0 at offset 1; index 3 matches a stored end, so the search steps forward past pages
		// ending at 3 and lands on page 2 at offset 0.
		int i = Arrays.binarySearch(positions, index);
		// An exact match means the index is the first row after that page, so move to the next
		// page; otherwise decode the insertion point.
		i = i >= 0 ? i + 1 : -i - 1;
		// skip pages that end at or before the index (e.g. empty pages)
		while (positions[i] <= index) {
			i++;
		}
		
		// The start offset of page i is the end offset of the page before it.
		int startPos = i == 0 ? 0 : positions[i - 1];
		return tidyColumns.get(i).get(index - startPos);
	}
	
	@Override
	public OlapScalarEntityTidyType getType() {
		// Read from the first page; TidyTable builds this class only from pages that share one
		// measure group definition.
		return tidyColumns.get(0).getType();
	}
	
	@Override
	public String getName() {
		return tidyColumns.get(0).getName();
	}
	
	@Override
	public String getCaption() {
		return tidyColumns.get(0).getCaption();
	}
}
