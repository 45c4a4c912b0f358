/*
 * Empty rowset that reports isBlank true and a count of zero, and throws on any attempt to read
 * its title or rows.
 */
package rallemex.xmla.model.rowset;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;

public class XmlaBlankRowSet extends XmlaAbstractRowSet {

	@Override
	public boolean isBlank() {
		return true;
	}

	@Override
	public IXmlaRowSetDataRow getTitle() {
		throw new CdShouldNotBeHereProgrammingException("internal error: blank rowset not serialized this way!");
	}

	/**
	 * Overrides the inherited count, because that one iterates getRows, which throws here.
	 */
	@Override
	public int getRowCount() {
		return 0;
	}

	@Override
	public Iterable<? extends IXmlaRowSetDataRow> getRows() {
		throw new CdShouldNotBeHereProgrammingException("internal error: blank rowset not serialized this way!");
	}

}
