/*
 * Maps each getter of a hierarchy row bean to one of the 25 MDSCHEMA_HIERARCHIES columns, numbered
 * by pos from 0 to 24, with an explicit data type where the annotation sets one. Four columns are
 * restrictable: the dimension unique name, the hierarchy name, the hierarchy unique name and the
 * origin. The last two columns are restriction-only.
 */
package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaCubeSource;
import rallemex.xmla.model.types.XmlaDimensionType;
import rallemex.xmla.model.types.XmlaHierarchyStructure;
import rallemex.xmla.model.types.XmlaInstanceSelection;
import rallemex.xmla.model.types.XmlaPropertyOrigin;
import rallemex.xmla.model.types.XmlaPropertyVisibility;

/**
 * Declares the MDSCHEMA_HIERARCHIES rowset: one row per hierarchy, sorted down to HIERARCHY_NAME.
 */
@XmlaAnDiscoverType(
		name = "MDSCHEMA_HIERARCHIES",
		guid = "C8B522DA-5CF3-11CE-ADE5-00AA0044773D",
		sortedBy = {"CATALOG_NAME", "SCHEMA_NAME", "CUBE_NAME", "DIMENSION_UNIQUE_NAME", "HIERARCHY_NAME"}
)
public interface IXmlaMDSchemaHierarchy extends IXmlaMDBaseSchema {

	// Comes first in the sort order after the catalog, schema and cube names, ahead of
	// HIERARCHY_NAME.
	@XmlaAnDef(name = "DIMENSION_UNIQUE_NAME", pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getDimensionUniqueName();

	@XmlaAnDef(name = "HIERARCHY_NAME", pos = 1, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getHierarchyName();

	// Also restrictable, like HIERARCHY_NAME, though only the plain name takes part in the sort
	// order.
	@XmlaAnDef(name = "HIERARCHY_UNIQUE_NAME", pos = 2, restriction = XmlaAnRestriction.RESTRICTABLE)
	String getHierarchyUniqueName();

	@XmlaAnDef(name = "HIERARCHY_GUID", pos = 3, type = CdXmlaSchemaType.DBTYPE_GUID)
	String getHierarchyGuid();

	@XmlaAnDef(name = "HIERARCHY_CAPTION", pos = 4)
	String getHierarchyCaption();

	@XmlaAnDef(name = "DIMENSION_TYPE", pos = 5, type = CdXmlaSchemaType.DBTYPE_I2)
	XmlaDimensionType getDimensionType();

	// DBTYPE_UI4 is unsigned, so a negative int would not fit the column type; HIERARCHY_ORDINAL
	// below is typed the same way.
	@XmlaAnDef(name = "HIERARCHY_CARDINALITY", pos = 6, type = CdXmlaSchemaType.DBTYPE_UI4)
	int getHierarchyCardinality();

	@XmlaAnDef(name = "DEFAULT_MEMBER", pos = 7)
	String getDefaultMember();

	@XmlaAnDef(name = "ALL_MEMBER", pos = 8)
	String getAllMember();

	@XmlaAnDef(name = "DESCRIPTION", pos = 9)
	String getDescription();

	// The enum is written as a two-byte signed integer (DBTYPE_I2), like DIMENSION_TYPE.
	@XmlaAnDef(name = "STRUCTURE", pos = 10, type = CdXmlaSchemaType.DBTYPE_I2)
	XmlaHierarchyStructure getStructure();

	@XmlaAnDef(name = "IS_VIRTUAL", pos = 11, type = CdXmlaSchemaType.DBTYPE_BOOL)
	boolean getIsVirtual();

	@XmlaAnDef(name = "IS_READWRITE", pos = 12, type = CdXmlaSchemaType.DBTYPE_BOOL)
	boolean getIsReadwrite();

	// A plain int here, where the dimension rowset types the same column with an enum.
	@XmlaAnDef(name = "DIMENSION_UNIQUE_SETTINGS", pos = 13, type = CdXmlaSchemaType.DBTYPE_I4)
	int getDimensionUniqueSettings();

	// Named DIMENSION_MASTER_UNIQUE_NAME here, while the dimension rowset writes
	// DIMENSION_MASTER_NAME for a getter of the same name.
	@XmlaAnDef(name = "DIMENSION_MASTER_UNIQUE_NAME", pos = 14)
	String getDimensionMasterUniqueName();

	@XmlaAnDef(name = "DIMENSION_IS_VISIBLE", pos = 15, type = CdXmlaSchemaType.DBTYPE_BOOL)
	boolean getDimensionIsVisible();

	@XmlaAnDef(name = "HIERARCHY_ORDINAL", pos = 16, type = CdXmlaSchemaType.DBTYPE_UI4)
	int getHierarchyOrdinal();

	@XmlaAnDef(name = "DIMENSION_IS_SHARED", pos = 17, type = CdXmlaSchemaType.DBTYPE_BOOL)
	boolean getDimensionIsShared();

	@XmlaAnDef(name = "HIERARCHY_IS_VISIBLE", pos = 18, type = CdXmlaSchemaType.DBTYPE_BOOL)
	boolean getHierarchyIsVisible();

	// The only enum column here marked RESTRICTABLE; it is declared as an unsigned two-byte
	// integer (DBTYPE_UI2).
	@XmlaAnDef(name = "HIERARCHY_ORIGIN", pos = 19, type = CdXmlaSchemaType.DBTYPE_UI2, restriction = XmlaAnRestriction.RESTRICTABLE)
	XmlaPropertyOrigin getHierarchyOrigin();

	@XmlaAnDef(name = "HIERARCHY_DISPLAY_FOLDER", pos = 20)
	String getHierarchyDisplayFolder();

	@XmlaAnDef(name = "INSTANCE_SELECTION", pos = 21, type = CdXmlaSchemaType.DBTYPE_UI2)
	XmlaInstanceSelection getInstanceSelection();

	// Boxed, so the column is left out when no grouping behavior is set.
	@XmlaAnDef(name = "GROUPING_BEHAVIOR", pos = 22, type = CdXmlaSchemaType.DBTYPE_I2)
	Integer getGroupingBehavior();

	// Marked RESTRICTION_ONLY, as in the dimension rowset, whereas the cube rowset marks
	// CUBE_SOURCE as restrictable.
	@XmlaAnDef(name = "CUBE_SOURCE", pos = 23, type = CdXmlaSchemaType.DBTYPE_UI2, restriction = XmlaAnRestriction.RESTRICTION_ONLY)
	XmlaCubeSource getCubeSource();

	@XmlaAnDef(name = "HIERARCHY_VISIBILITY", pos = 24, type = CdXmlaSchemaType.DBTYPE_UI2, restriction = XmlaAnRestriction.RESTRICTION_ONLY)
	XmlaPropertyVisibility getHierarchyVisibility();
}
