/*
 * Declares the DBSCHEMA_TABLES rowset in the same way: ten getters, each an XmlaAnDef column at
 * positions 0 to 9, under an XmlaAnDiscoverType that gives the rowset name, GUID and sort order.
 */
package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;

import java.sql.Timestamp;

/**
 * sortedBy begins with TABLE_TYPE, which sits at pos 3, so the sort order differs from the column
 * order. Each name in it matches an XmlaAnDef name declared below.
 */
@XmlaAnDiscoverType(
		name = "DBSCHEMA_TABLES",
		guid = "C8B52229-5CF3-11CE-ADE5-00AA0044773D",
		sortedBy = {"TABLE_TYPE", "TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME"}
)
public interface IXmlaDBSchemaTables extends IXmlaDiscover {

	@XmlaAnDef(name = "TABLE_CATALOG", pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getTableCatalog();

	@XmlaAnDef(name = "TABLE_SCHEMA", pos = 1, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getTableSchema();

	@XmlaAnDef(name = "TABLE_NAME", pos = 2, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getTableName();

	@XmlaAnDef(name = "TABLE_TYPE", pos = 3, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getTableType();

	@XmlaAnDef(name = "TABLE_GUID", pos = 4, type = CdXmlaSchemaType.DBTYPE_GUID)
	String getTableGuid();

	@XmlaAnDef(name = "DESCRIPTION", pos = 5)
	String getDescription();

	@XmlaAnDef(name = "TABLE_PROPID", pos = 6, type = CdXmlaSchemaType.DBTYPE_UI4)
	int getTablePropId();

	@XmlaAnDef(name = "DATE_CREATED", pos = 7, type = CdXmlaSchemaType.DBTYPE_DBTIMESTAMP)
	Timestamp getDateCreated();

	@XmlaAnDef(name = "DATE_MODIFIED", pos = 8, type = CdXmlaSchemaType.DBTYPE_DBTIMESTAMP)
	Timestamp getDateModified();

	// TABLE_OLAP_TYPE is placed last but is restrictable, like the four leading name columns at
	// positions 0 to 3.
	@XmlaAnDef(name = "TABLE_OLAP_TYPE", pos = 9, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getTableOlapType();
}
