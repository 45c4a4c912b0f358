/*
 * Describes one row of the MDSCHEMA_LEVELS rowset as a set of getters, with no logic of its own.
 * The type-level annotation names the rowset, its GUID and its sort keys. Each getter's XmlaAnDef
 * supplies the column name, a pos index, an optional declared column type and, for some columns, a
 * restriction kind. The sortedBy list ends with LEVEL_NUMBER, after the catalog, schema, cube,
 * dimension and hierarchy keys.
 */
package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaCubeSource;
import rallemex.xmla.model.types.XmlaCustomRollupSettings;
import rallemex.xmla.model.types.XmlaLevelOrigin;
import rallemex.xmla.model.types.XmlaLevelType;
import rallemex.xmla.model.types.XmlaLevelUniqueSetting;
import rallemex.xmla.model.types.XmlaPropertyVisibility;

/**
 * Sort keys are column names, not getter names, so renaming a column in an XmlaAnDef means
 * updating this list too. The first three keys are not declared in this interface.
 */
@XmlaAnDiscoverType(
    name="MDSCHEMA_LEVELS", guid="C8B522DB-5CF3-11CE-ADE5-00AA0044773D",
    sortedBy={
      "CATALOG_NAME", "SCHEMA_NAME", "CUBE_NAME", "DIMENSION_UNIQUE_NAME", "HIERARCHY_UNIQUE_NAME", "LEVEL_NUMBER"
    }
)
public interface IXmlaMDSchemaLevel extends IXmlaMDBaseSchema {
  // The pos values 00 to 07 are octal literals in Java, equal to decimal 0 to 7. From 8 on the
  // leading zero is dropped, because 08 and 09 are not legal octal literals and would not compile.
  // Here pos runs from 0 through 23 with no gaps.
  @XmlaAnDef(pos=00, name="DIMENSION_UNIQUE_NAME",    restriction=XmlaAnRestriction.RESTRICTABLE)
  public String getDimensionUniqueName();
  @XmlaAnDef(pos=01, name="HIERARCHY_UNIQUE_NAME",    restriction=XmlaAnRestriction.RESTRICTABLE)
  public String getHierarchyUniqueName();
  @XmlaAnDef(pos=02, name="LEVEL_NAME",               restriction=XmlaAnRestriction.RESTRICTABLE)
  public String getLevelName();
  @XmlaAnDef(pos=03, name="LEVEL_UNIQUE_NAME",        restriction=XmlaAnRestriction.RESTRICTABLE)
  public String getLevelUniqueName();
  // LEVEL_GUID is declared DBTYPE_GUID but is returned as a String.
  @XmlaAnDef(pos=04, name="LEVEL_GUID",               type=CdXmlaSchemaType.DBTYPE_GUID)
  public String getLevelGuid();
  @XmlaAnDef(pos=05, name="LEVEL_CAPTION")
  public String getLevelCaption();
  // LEVEL_NUMBER is a primitive int, so it can never be null, and it is also the last sort key.
  @XmlaAnDef(pos=06, name="LEVEL_NUMBER",             type=CdXmlaSchemaType.DBTYPE_UI4)
  public int getLevelNumber();                      
  @XmlaAnDef(pos=07, name="LEVEL_CARDINALITY",        type=CdXmlaSchemaType.DBTYPE_UI4)
  public int getLevelCardinality();                 
  // LEVEL_TYPE, CUSTOM_ROLLUP_SETTINGS and LEVEL_UNIQUE_SETTINGS are declared DBTYPE_I4 but their
  // getters return enum types.
  @XmlaAnDef(pos=8, name="LEVEL_TYPE",                type=CdXmlaSchemaType.DBTYPE_I4)
  public XmlaLevelType getLevelType();
  @XmlaAnDef(pos=9, name="DESCRIPTION")
  public String getDescription();                       
  @XmlaAnDef(pos=10, name="CUSTOM_ROLLUP_SETTINGS",   type=CdXmlaSchemaType.DBTYPE_I4)
  public XmlaCustomRollupSettings getCustomRollupSettings();
  @XmlaAnDef(pos=11, name="LEVEL_UNIQUE_SETTINGS",    type=CdXmlaSchemaType.DBTYPE_I4)
  public XmlaLevelUniqueSetting getLevelUniqueSettings();
  @XmlaAnDef(pos=12, name="LEVEL_IS_VISIBLE",         type=CdXmlaSchemaType.DBTYPE_BOOL)
  public boolean getLevelIsVisible();
  @XmlaAnDef(pos=13, name="LEVEL_ORDERING_PROPERTY")
  public String getLevelOrderingProperty();
  // LEVEL_DBTYPE uses CdXmlaSchemaType as its value type, the same enum that supplies each
  // annotation's type attribute.
  @XmlaAnDef(pos=14, name="LEVEL_DBTYPE",             type=CdXmlaSchemaType.DBTYPE_I4)
  public CdXmlaSchemaType getLevelDbtype();
  @XmlaAnDef(pos=15, name="LEVEL_MASTER_UNIQUE_NAME")
  public String getLevelMasterUniqueName();
  @XmlaAnDef(pos=16, name="LEVEL_NAME_SQL_COLUMN_NAME")
  public String getLevelNameSqlColumnName();
  @XmlaAnDef(pos=17, name="LEVEL_KEY_SQL_COLUMN_NAME")
  public String getLevelKeySqlColumnName();
  @XmlaAnDef(pos=18, name="LEVEL_UNIQUE_NAME_SQL_COLUMN_NAME")
  public String getLevelUniqueNameSqlColumnName();
  @XmlaAnDef(pos=19, name="LEVEL_ATTRIBUTE_HIERARCHY_NAME")
  public String getLevelAttributeHierarchyName();
  // DBTYPE_UI2 spans 0 to 65535, which fits in a Java int without losing the sign.
  @XmlaAnDef(pos=20, name="LEVEL_KEY_CARDINALITY",    type=CdXmlaSchemaType.DBTYPE_UI2)
  public int getLevelKeyCardinality();
  // LEVEL_ORIGIN is the only RESTRICTABLE column here after the four name columns at pos 0 to 3.
  @XmlaAnDef(pos=21, name="LEVEL_ORIGIN",             type=CdXmlaSchemaType.DBTYPE_UI2, restriction=XmlaAnRestriction.RESTRICTABLE)
  public XmlaLevelOrigin getLevelOrigin();
  // CUBE_SOURCE and LEVEL_VISIBILITY are marked RESTRICTION_ONLY rather than RESTRICTABLE, unlike
  // the name columns and LEVEL_ORIGIN.
  @XmlaAnDef(pos=22, name="CUBE_SOURCE",              type=CdXmlaSchemaType.DBTYPE_UI2, restriction=XmlaAnRestriction.RESTRICTION_ONLY)
  public XmlaCubeSource getCubeSource();
  @XmlaAnDef(pos=23, name="LEVEL_VISIBILITY",         type=CdXmlaSchemaType.DBTYPE_UI2, restriction=XmlaAnRestriction.RESTRICTION_ONLY)
  public XmlaPropertyVisibility getLevelVisibility();
}
