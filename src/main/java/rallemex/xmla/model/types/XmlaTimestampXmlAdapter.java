/*
 * Converts java.sql.Timestamp to and from XML text by delegating both ways to XmlaTypeConverter as
 * DBTYPE_DBTIMESTAMP, sharing its format.
 */
package rallemex.xmla.model.types;

import rallemex.common.lang.CdXmlaSchemaType;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.sql.Timestamp;

public class XmlaTimestampXmlAdapter extends XmlAdapter<String, Timestamp> {
	@Override
	public Timestamp unmarshal(String str) {
		return (Timestamp) XmlaTypeConverter.fromString(CdXmlaSchemaType.DBTYPE_DBTIMESTAMP, str);
	}

	@Override
	public String marshal(Timestamp timestamp) {
		if(timestamp == null) {
			return null;
		}
		return XmlaTypeConverter.toString(CdXmlaSchemaType.DBTYPE_DBTIMESTAMP, timestamp);
	}
}
