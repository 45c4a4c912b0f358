package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.locale.CdLanguageIdentifier;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaCubeSource;
import rallemex.xmla.model.types.XmlaPropertyCardinality;
import rallemex.xmla.model.types.XmlaPropertyContentType;
import rallemex.xmla.model.types.XmlaPropertyOrigin;
import rallemex.xmla.model.types.XmlaPropertyType;
import rallemex.xmla.model.types.XmlaPropertyVisibility;

/**
 * Property schemas give information about the member properties defined in the database.
 * 
 * The MDSCHEMA_PROPERTIES schema rowset has several column restrictions. These column restrictions increase the complexity of the rowset, but they reduce the number of rows transferred from server to client, which can significantly improve performance. Some providers require a column restriction on MDSCHEMA_PROPERTIES to return a rowset. Additionally, certain column restrictions are required for the rowset to return any rows.
 * 
 * Defined in the OLE DB specification
 */
@XmlaAnDiscoverType(name = "MDSCHEMA_PROPERTIES", guid = "C8B522DD-5CF3-11CE-ADE5-00AA0044773D", restrictionOrder = { "CATALOG_NAME", "SCHEMA_NAME", "CUBE_NAME", "DIMENSION_UNIQUE_NAME", "HIERARCHY_UNIQUE_NAME", "LEVEL_UNIQUE_NAME", "MEMBER_UNIQUE_NAME", "PROPERTY_NAME", "PROPERTY_TYPE", "PROPERTY_CONTENT_TYPE", "PROPERTY_ORIGIN", "CUBE_SOURCE", "PROPERTY_VISIBILITY" })
public interface IXmlaMDSchemaProperty extends IXmlaMDBaseSchema {
	/**
	 * Unique name of a dimension. Restricts the rowset by dimension.
	 */
	@XmlaAnDef(name = "DIMENSION_UNIQUE_NAME", pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
	public String getDimensionUniqueName();

	/**
	 * Unique name of a hierarchy. Restricts the rowset by hierarchy.
	 */
	@XmlaAnDef(name = "HIERARCHY_UNIQUE_NAME", pos = 1, restriction = XmlaAnRestriction.RESTRICTABLE)
	public String getHierarchyUniqueName();

	/**
	 * Unique name of a level. Restricts the rowset by level.
	 */
	@XmlaAnDef(name = "LEVEL_UNIQUE_NAME", pos = 2, restriction = XmlaAnRestriction.RESTRICTABLE)
	public String getLevelUniqueName();

	/**
	 * Unique name of a member. Restricts the rowset by member.
	 */
	@XmlaAnDef(name = "MEMBER_UNIQUE_NAME", pos = 3, restriction = XmlaAnRestriction.RESTRICTABLE)
	public String getMemberUniqueName();

	/**
	 * Type of the property. One of:
	 * 
	 * MDPROP_MEMBER = 1 Property applies to every member of some dimension in the
	 * schema.
	 * 
	 * MDPROP_CELL = 2 Property applies to every cell in the cube data space.
	 * 
	 * MDPROP_SERVER = 3 Property applies to the entire server.
	 */
	@XmlaAnDef(name = "PROPERTY_TYPE", pos = 4, type = CdXmlaSchemaType.DBTYPE_I2, restriction = XmlaAnRestriction.RESTRICTABLE)
	public XmlaPropertyType getPropertyType();

	/**
	 * Case-sensitive name of the property.
	 */
	@XmlaAnDef(name = "PROPERTY_NAME", pos = 5, restriction = XmlaAnRestriction.RESTRICTABLE)
	public String getPropertyName();

	/**
	 * Localized caption of the property, if one exists; otherwise, the PROPERTY_NAME
	 * column value. Cannot be restricted.
	 */
	@XmlaAnDef(name = "PROPERTY_CAPTION", pos = 6)
	public String getPropertyCaption();

	/**
	 * Data type of the property, based on actual back-end data source specifics such
	 * as ADO/ADOMD. Cannot be restricted.
	 */
	@XmlaAnDef(name = "DATA_TYPE", pos = 7, type = CdXmlaSchemaType.DBTYPE_UI2)
	public CdXmlaSchemaType getDataType();

	/**
	 * Inapplicable to OLAP. NULL is returned.
	 */
	@XmlaAnDef(name = "CHARACTER_MAXIMUM_LENGTH", pos = 8, type = CdXmlaSchemaType.DBTYPE_UI4)
	public Integer getCharacterMaximumLength();

	/**
	 * Inapplicable to OLAP. NULL is returned.
	 */
	@XmlaAnDef(name = "CHARACTER_OCTET_LENGTH", pos = 9, type = CdXmlaSchemaType.DBTYPE_UI4)
	public Integer getCharacterOctetLength();

	/**
	 * Return Category: Optional
	 */
	@XmlaAnDef(name = "NUMERIC_PRECISION", pos = 10, type = CdXmlaSchemaType.DBTYPE_UI2)
	public Integer getNumericPrecision();

	/**
	 * Return Category: Optional
	 */
	@XmlaAnDef(name = "NUMERIC_SCALE", pos = 11, type = CdXmlaSchemaType.DBTYPE_I2)
	public Short getNumericScale();

	/**
	 * Return Category: Optional
	 */
	@XmlaAnDef(name = "DESCRIPTION", pos = 12)
	public String getDescription();

	/**
	 * Return Category: Optional
	 */
	@XmlaAnDef(name = "PROPERTY_CONTENT_TYPE", pos = 13, type = CdXmlaSchemaType.DBTYPE_I2, restriction = XmlaAnRestriction.RESTRICTABLE)
	public XmlaPropertyContentType getPropertyContentType();

	/**
	 * Return Category: Optional
	 */
	@XmlaAnDef(name = "SQL_COLUMN_NAME", pos = 14)
	public String getSqlColumnName();

	/**
	 * LANGUAGE_ID of the language for this level, if the column is language specific.
	 * If not, the column is NULL. At the provider's discretion, the LANGUAGE column
	 * can return current ISO locale string. 
	 */
	@XmlaAnDef(name = "LANGUAGE", pos = 15, type = CdXmlaSchemaType.DBTYPE_UI2)
	public CdLanguageIdentifier getLanguage();

	/**
	 * Type of the member property. One of:
	 * 
	 * MDPROP_MEMBER_BY_SYSTEM = 0x01: Property is defined and returned by the
	 * provider automatically for internal use. Example: MDPROP_MEMBER_DISPLAY_NAME
	 * 
	 * MDPROP_MEMBER_BY_USER = 0x02: Property is defined by the cube structure, but
	 * the client must explicitly request the property for return. Example: A custom
	 * language ID member property.
	 */
	@XmlaAnDef(name = "PROPERTY_ORIGIN", pos = 16, type = CdXmlaSchemaType.DBTYPE_UI2, restriction = XmlaAnRestriction.RESTRICTABLE)
	public XmlaPropertyOrigin getPropertyOrigin();

	/**
	 * Return Category: Optional
	 */
	@XmlaAnDef(name = "PROPERTY_ATTRIBUTE_HIERARCHY_NAME", pos = 17)
	public String getPropertyAttributeHierarchyName();

	/**
	 * Return Category: Optional
	 */
	@XmlaAnDef(name = "PROPERTY_CARDINALITY", pos = 18)
	public XmlaPropertyCardinality getPropertyCardinality();

	/**
	 * Mime type, used to interpret the member property value if the property type is
	 * MDPROP_MEMBER_BY_USER.
	 */
	@XmlaAnDef(name = "MIME_TYPE", pos = 19)
	public String getMimeType();

	/**
	 * Return Category: Optional
	 */
	@XmlaAnDef(name = "PROPERTY_IS_VISIBLE", pos = 20, type = CdXmlaSchemaType.DBTYPE_BOOL)
	public Boolean getPropertyIsVisible();

	/**
	 * The type of cube to be included in the rowset. One of:
	 * 
	 * 1 (Base cubes only)
	 * 
	 * 2 (Virtual cubes only)
	 * 
	 * 3 (Base and virtual cubes)
	 * 
	 * If CUBE_SOURCE is omitted, the value 3 is assumed.
	 */
	@XmlaAnDef(name = "CUBE_SOURCE", pos = 21, type = CdXmlaSchemaType.DBTYPE_UI2, restriction = XmlaAnRestriction.RESTRICTION_ONLY)
	public XmlaCubeSource getCubeSource();

	/**
	 * One of:
	 * 
	 * 0 (Non-visible)
	 * 
	 * 1 (Visible)
	 * 
	 * 2 (Both non-visible and visible)
	 * 
	 * If PROPERTY_VISIBILITY is omitted, the value 2 is assumed.
	 */
	@XmlaAnDef(name = "PROPERTY_VISIBILITY", pos = 22, type = CdXmlaSchemaType.DBTYPE_UI2, restriction = XmlaAnRestriction.RESTRICTION_ONLY)
	public XmlaPropertyVisibility getPropertyVisibility();
}
