/*
 * Derives getRowCount by iterating getRows, so each count costs one full pass over the rows.
 */
package rallemex.xmla.model.rowset;

public abstract class XmlaAbstractRowSet implements IXmlaRowSet {

	@Override
	public int getRowCount() {
		int count = 0;
		for (IXmlaRowSetDataRow ignored : getRows()) {
			count++;
		}
		return count;
	}

}
