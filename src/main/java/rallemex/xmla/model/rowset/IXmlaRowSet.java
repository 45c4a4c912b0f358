/*
 * Tabular result with a title row and data rows. For a blank set, isBlank is true and reading rows
 * may throw.
 */
package rallemex.xmla.model.rowset;

import rallemex.xmla.model.common.IXmlaDataSet;

public interface IXmlaRowSet extends IXmlaDataSet {

	@Override
	boolean isBlank();

	IXmlaRowSetDataRow getTitle();

	int getRowCount();

	Iterable<? extends IXmlaRowSetDataRow> getRows();

}
