/*
 * Declares the DBSCHEMA_CATALOGS rowset as a typed interface. Every getter stands for one column,
 * and its XmlaAnDef gives the column name, a position from 0 to 12 in declaration order and, where
 * needed, a schema type or restriction flag. The type-level XmlaAnDiscoverType holds the rowset
 * name, its GUID and CATALOG_NAME as the sort column. Extending the marker IXmlaDiscover types it
 * as a discovered schema.
 */
package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;

import java.sql.Timestamp;

@XmlaAnDiscoverType(
		name = "DBSCHEMA_CATALOGS",
		guid = "C8B52211-5CF3-11CE-ADE5-00AA0044773D",
		sortedBy = {"CATALOG_NAME"}
)
public interface IXmlaDBSchemaCatalogs extends IXmlaDiscover {

	@XmlaAnDef(name = "CATALOG_NAME", pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getCatalogName();

	@XmlaAnDef(name = "DESCRIPTION", pos = 1)
	String getDescription();

	@XmlaAnDef(name = "ROLES", pos = 2)
	String getRoles();

	@XmlaAnDef(name = "DATE_MODIFIED", pos = 3, type = CdXmlaSchemaType.DBTYPE_DBTIMESTAMP)
	Timestamp getDateModified();

	@XmlaAnDef(name = "COMPATIBILITY_LEVEL", pos = 4, type = CdXmlaSchemaType.DBTYPE_I4)
	int getCompatibilityLevel();

	@XmlaAnDef(name = "TYPE", pos = 5, type = CdXmlaSchemaType.DBTYPE_I4)
	int getType();

	@XmlaAnDef(name = "VERSION", pos = 6, type = CdXmlaSchemaType.DBTYPE_I4)
	Integer getVersion();

	@XmlaAnDef(name = "DATABASE_ID", pos = 7)
	String getDataBaseId();

	@XmlaAnDef(name = "DATE_QUERIED", pos = 8, type = CdXmlaSchemaType.DBTYPE_DBTIMESTAMP)
	Timestamp getDateQueried();

	@XmlaAnDef(name = "CURRENTLY_USED", pos = 9, type = CdXmlaSchemaType.DBTYPE_BOOL)
	boolean getCurrentlyUsed();

	@XmlaAnDef(name = "POPULARITY", pos = 10, type = CdXmlaSchemaType.DBTYPE_R4)
	Float getPopularity();

	@XmlaAnDef(name = "WEIGHTEDPOPULARITY", pos = 11, type = CdXmlaSchemaType.DBTYPE_R8)
	Double getWeightedPopularity();

	@XmlaAnDef(name = "CLIENTCACHEREFRESHPOLICY", pos = 12, type = CdXmlaSchemaType.DBTYPE_UI4)
	Integer getClientCacheRefreshPolicy();
}
