/*
 * Builds a tidy table from a map of fact pages to selected row numbers, with one column per named
 * measure of the first page. With a single page each column is a TidyColumn; with several pages it
 * is a TidyColumnPaginated that joins the per-page columns in the map's entry order. Columns are
 * stored by measure name, and the list of names is captured once at the end of construction.
 */
package rallemex.iccube.olap.entity.scalar.tidy;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.pub.olap.ITidyColumn;
import rallemex.iccube.pub.olap.ITidyTable;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class TidyTable implements ITidyTable {
	/**
	 * Keyed by measure name; a repeated name keeps the last column, and iteration follows the hash
	 * map's order, not measure order.
	 */
	private final Map<String, ITidyColumn> columns = new ConcurrentHashMap<>();
	private final ArrayList<String> columnNames;
	
	public TidyTable(Map<N_FactPage, IntArrayList> tidyTablePages) {
		// An empty page map makes get throw NoSuchElementException; the first page decides the
		// measures and the fact index i used on every page.
		N_FactPage firstPage = tidyTablePages.keySet().stream().findFirst().get();
		int size = firstPage.getNumberOfFacts();
		for (int i = 0; i < size; i++) {
			String measureName = firstPage.getFactMeasureNames(i);
			// Facts without a measure name are skipped, so there can be fewer columns than facts.
			if (measureName != null) {
				ITidyColumn tidyColumn = createTidyColumn(measureName, tidyTablePages, firstPage, i);
				columns.put(measureName, tidyColumn);
			}
		}
		// A snapshot taken after all columns are added; getColumnNames returns this same list
		// instance on every call.
		columnNames = new ArrayList<>(columns.keySet());
	}
	
	@NotNull
	private static ITidyColumn createTidyColumn(String columnName, Map<N_FactPage, IntArrayList> tidyTablePages, N_FactPage firstPage, int i) {
		if (tidyTablePages.size() == 1) {
			return new TidyColumn(columnName, firstPage.getFacts(i), tidyTablePages.get(firstPage));
		} else {
			List<TidyColumn> tidyColumns = tidyTablePages.entrySet().stream().map((entry) -> {
				N_FactPage page = entry.getKey();
				// Pages from a different measure group definition, compared by identity, are
				// rejected because index i would point at a different measure.
				if (page.getMeasureGroupDef() != firstPage.getMeasureGroupDef()) {
					throw new CdShouldNotBeHereProgrammingException();
				}
				// The order of the pages in the map's entries sets the row order of the joined
				// column.
				return new TidyColumn(columnName, page.getFacts(i), entry.getValue());
			}).toList();
			
			return new TidyColumnPaginated(tidyColumns);
		}
	}
	
	@Override
	public int getColumnSize() {
		return columns.size();
	}
	
	@Override
	public ArrayList<String> getColumnNames() {
		return columnNames;
	}
	
	@Override
	public ITidyColumn getColumn(String columnName) {
		return columns.get(columnName);
	}
	
	@Override
	public Stream<Map.Entry<String, ITidyColumn>> stream() {
		return columns.entrySet().stream();
	}
}
