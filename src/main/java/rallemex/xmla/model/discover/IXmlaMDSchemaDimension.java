/*
 * Binds each getter of a dimension row bean to an MDSCHEMA_DIMENSIONS column by name and position
 * (0 to 15), plus the data type and restriction kind where they are set. The last two columns are
 * marked RESTRICTION_ONLY, whereas the cube rowset marks its CUBE_SOURCE as RESTRICTABLE.
 */
package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaCubeSource;
import rallemex.xmla.model.types.XmlaDimensionType;
import rallemex.xmla.model.types.XmlaDimensionUniqueSettings;
import rallemex.xmla.model.types.XmlaPropertyVisibility;

/**
 * Declares the MDSCHEMA_DIMENSIONS rowset: one row per dimension of a cube, sorted down to
 * DIMENSION_NAME. The master unique name is written as DIMENSION_MASTER_NAME, as the bean writes it.
 */
@XmlaAnDiscoverType(
		name = "MDSCHEMA_DIMENSIONS",
		guid = "C8B522D9-5CF3-11CE-ADE5-00AA0044773D",
		sortedBy = {"CATALOG_NAME", "SCHEMA_NAME", "CUBE_NAME", "DIMENSION_NAME"}
)
public interface IXmlaMDSchemaDimension extends IXmlaMDBaseSchema {

	// DIMENSION_NAME and DIMENSION_UNIQUE_NAME are the only restrictable columns; the two
	// restriction-only ones come at the end.
	@XmlaAnDef(name = "DIMENSION_NAME", pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getDimensionName();

	@XmlaAnDef(name = "DIMENSION_UNIQUE_NAME", pos = 1, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getDimensionUniqueName();

	@XmlaAnDef(name = "DIMENSION_GUID", pos = 2, type = CdXmlaSchemaType.DBTYPE_GUID)
	String getDimensionGuid();

	@XmlaAnDef(name = "DIMENSION_CAPTION", pos = 3)
	String getDimensionCaption();

	// Declared unsigned (DBTYPE_UI4) though a Java int is signed, so a negative value would not
	// fit the column type; DIMENSION_CARDINALITY below is typed the same way.
	@XmlaAnDef(name = "DIMENSION_ORDINAL", pos = 4, type = CdXmlaSchemaType.DBTYPE_UI4)
	int getDimensionOrdinal();

	// The enum is declared as a two-byte signed integer (DBTYPE_I2).
	@XmlaAnDef(name = "DIMENSION_TYPE", pos = 5, type = CdXmlaSchemaType.DBTYPE_I2)
	XmlaDimensionType getDimensionType();

	@XmlaAnDef(name = "DIMENSION_CARDINALITY", pos = 6, type = CdXmlaSchemaType.DBTYPE_UI4)
	int getDimensionCardinality();

	@XmlaAnDef(name = "DEFAULT_HIERARCHY", pos = 7)
	String getDefaultHierarchy();

	@XmlaAnDef(name = "DESCRIPTION", pos = 8)
	String getDescription();

	@XmlaAnDef(name = "IS_VIRTUAL", pos = 9, type = CdXmlaSchemaType.DBTYPE_BOOL)
	boolean getIsVirtual();

	@XmlaAnDef(name = "IS_READWRITE", pos = 10, type = CdXmlaSchemaType.DBTYPE_BOOL)
	boolean getIsReadWrite();

	// Typed as an enum here, whereas the hierarchy rowset declares the same column as a plain int;
	// both use DBTYPE_I4.
	@XmlaAnDef(name = "DIMENSION_UNIQUE_SETTINGS", pos = 11, type = CdXmlaSchemaType.DBTYPE_I4)
	XmlaDimensionUniqueSettings getDimensionUniqueSettings();

	// The column name comes from the annotation, not from the getter, so renaming the getter
	// leaves DIMENSION_MASTER_NAME as written.
	@XmlaAnDef(name = "DIMENSION_MASTER_NAME", pos = 12)
	String getDimensionMasterUniqueName();

	@XmlaAnDef(name = "DIMENSION_IS_VISIBLE", pos = 13, type = CdXmlaSchemaType.DBTYPE_BOOL)
	boolean getDimensionIsVisible();

	@XmlaAnDef(name = "CUBE_SOURCE", pos = 14, type = CdXmlaSchemaType.DBTYPE_UI2, restriction = XmlaAnRestriction.RESTRICTION_ONLY)
	XmlaCubeSource getCubeSource();

	@XmlaAnDef(name = "DIMENSION_VISIBILITY", pos = 15, type = CdXmlaSchemaType.DBTYPE_UI2, restriction = XmlaAnRestriction.RESTRICTION_ONLY)
	XmlaPropertyVisibility getDimensionVisibility();
}
