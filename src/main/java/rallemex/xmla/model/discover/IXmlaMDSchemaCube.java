/*
 * Maps each getter of a cube row bean to one MDSCHEMA_CUBES column through its annotation. The
 * annotation gives the column name, its place in the row (pos 0 to 14), an explicit data type
 * where the annotation default does not apply, and whether the column is restrictable.
 */
package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaCubeSource;
import rallemex.xmla.model.types.XmlaCubeType;

import java.sql.Timestamp;

/**
 * Declares the MDSCHEMA_CUBES rowset: one row per cube, sorted by catalog, schema and cube name.
 */
@XmlaAnDiscoverType(
		name = "MDSCHEMA_CUBES",
		guid = "C8B522D8-5CF3-11CE-ADE5-00AA0044773D",
		sortedBy = {"CATALOG_NAME", "SCHEMA_NAME", "CUBE_NAME"}
)
public interface IXmlaMDSchemaCube extends IXmlaMDBaseSchema {

	// One of three columns here marked restrictable, with BASE_CUBE_NAME and CUBE_SOURCE.
	@XmlaAnDef(name = "CUBE_TYPE", pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
	XmlaCubeType getCubeType();

	// Held as a String but declared DBTYPE_GUID.
	@XmlaAnDef(name = "CUBE_GUID", pos = 1, type = CdXmlaSchemaType.DBTYPE_GUID)
	String getCubeGuid();

	// A java.sql.Timestamp written as DBTYPE_DBTIMESTAMP; the two other update times below are
	// typed the same way.
	@XmlaAnDef(name = "CREATED_ON", pos = 2, type = CdXmlaSchemaType.DBTYPE_DBTIMESTAMP)
	Timestamp getCreatedOn();

	@XmlaAnDef(name = "LAST_SCHEMA_UPDATE", pos = 3, type = CdXmlaSchemaType.DBTYPE_DBTIMESTAMP)
	Timestamp getLastSchemaUpdate();

	@XmlaAnDef(name = "SCHEMA_UPDATED_BY", pos = 4)
	String getSchemaUpdatedBy();

	@XmlaAnDef(name = "LAST_DATA_UPDATE", pos = 5, type = CdXmlaSchemaType.DBTYPE_DBTIMESTAMP)
	Timestamp getLastDataUpdate();

	@XmlaAnDef(name = "DATA_UPDATED_BY", pos = 6)
	String getDataUpdatedBy();

	@XmlaAnDef(name = "DESCRIPTION", pos = 7)
	String getDescription();

	// Primitive booleans, so these four flags always have a value, unlike a boxed getter that can
	// return null.
	@XmlaAnDef(name = "IS_DRILLTHROUGH_ENABLED", pos = 8, type = CdXmlaSchemaType.DBTYPE_BOOL)
	boolean getIsDrillthroughEnabled();

	@XmlaAnDef(name = "IS_LINKABLE", pos = 9, type = CdXmlaSchemaType.DBTYPE_BOOL)
	boolean getIsLinkable();

	@XmlaAnDef(name = "IS_WRITE_ENABLED", pos = 10, type = CdXmlaSchemaType.DBTYPE_BOOL)
	boolean getIsWriteEnabled();

	@XmlaAnDef(name = "IS_SQL_ENABLED", pos = 11, type = CdXmlaSchemaType.DBTYPE_BOOL)
	boolean getIsSqlEnabled();

	@XmlaAnDef(name = "CUBE_CAPTION", pos = 12)
	String getCubeCaption();

	@XmlaAnDef(name = "BASE_CUBE_NAME", pos = 13, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getBaseCubeName();

	// Declared DBTYPE_UI2, an unsigned two-byte integer, while the getter returns an
	// XmlaCubeSource.
	@XmlaAnDef(name = "CUBE_SOURCE", pos = 14, type = CdXmlaSchemaType.DBTYPE_UI2, restriction = XmlaAnRestriction.RESTRICTABLE)
	XmlaCubeSource getCubeSource();
}
