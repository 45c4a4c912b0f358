/*
 * One row of values, each paired by the same index with an XML element name.
 */
package rallemex.xmla.model.rowset;

import rallemex.xmla.model.mddataset.IXmlaPropertyValue;

public interface IXmlaRowSetDataRow {

	int size();

	IXmlaPropertyValue get(int index);

	String getXmlElementName(int index);

}
