/*
 * Describes one row of the MDSCHEMA_MEASURES rowset through getters tagged with column metadata,
 * using the same annotation scheme as the level rowset. Rows sort by catalog, schema and cube
 * names and then by MEASURE_NAME. The RESTRICTABLE columns are the two measure names and
 * MEASUREGROUP_NAME. CUBE_SOURCE and MEASURE_VISIBILITY are marked RESTRICTION_ONLY.
 */
package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaCubeSource;
import rallemex.xmla.model.types.XmlaMeasureAggregator;
import rallemex.xmla.model.types.XmlaPropertyVisibility;

/**
 * The trailing comma after MEASURE_NAME is legal in a Java array initializer and adds no empty
 * entry.
 */
@XmlaAnDiscoverType(
    name="MDSCHEMA_MEASURES", guid="C8B522DC-5CF3-11CE-ADE5-00AA0044773D",
    sortedBy={
      "CATALOG_NAME", "SCHEMA_NAME", "CUBE_NAME", "MEASURE_NAME",
    }
)
public interface IXmlaMDSchemaMeasure extends IXmlaMDBaseSchema {
  @XmlaAnDef(pos=00, name="MEASURE_NAME",             restriction=XmlaAnRestriction.RESTRICTABLE)
  public String getMeasureName();
  @XmlaAnDef(pos=01, name="MEASURE_UNIQUE_NAME",      restriction=XmlaAnRestriction.RESTRICTABLE)
  public String getMeasureUniqueName();
  @XmlaAnDef(pos=02, name="MEASURE_CAPTION")
  public String getMeasureCaption();
  @XmlaAnDef(pos=03, name="MEASURE_GUID",             type=CdXmlaSchemaType.DBTYPE_GUID)
  public String getMeasureGuid();
  @XmlaAnDef(pos=04, name="MEASURE_AGGREGATOR",       type=CdXmlaSchemaType.DBTYPE_I4)
  public XmlaMeasureAggregator getMeasureAggregator();
  // DATA_TYPE is declared DBTYPE_UI2 but returns a CdXmlaSchemaType constant rather than a number.
  @XmlaAnDef(pos=05, name="DATA_TYPE",                type=CdXmlaSchemaType.DBTYPE_UI2)
  public CdXmlaSchemaType getDataType();       
  // NUMERIC_PRECISION and NUMERIC_SCALE use the wrapper types Integer and Short, so unlike the
  // primitive getters they can return null. A UI2 value up to 65535 fits in Integer, and the I2
  // scale fits Short's signed range of -32768 to 32767.
  @XmlaAnDef(pos=06, name="NUMERIC_PRECISION",        type=CdXmlaSchemaType.DBTYPE_UI2)
  public Integer getNumericPrecision();
  @XmlaAnDef(pos=07, name="NUMERIC_SCALE",            type=CdXmlaSchemaType.DBTYPE_I2)
  public Short getNumericScale();
  // From pos 8 on the leading zero is dropped, since 08 is not a legal octal literal.
  @XmlaAnDef(pos=8, name="MEASURE_UNITS")
  public String getMeasureUnits();
  @XmlaAnDef(pos=9, name="DESCRIPTION")
  public String getDescription();
  @XmlaAnDef(pos=10, name="EXPRESSION")
  public String getExpression();
  @XmlaAnDef(pos=11, name="MEASURE_IS_VISIBLE",       type=CdXmlaSchemaType.DBTYPE_BOOL)
  public boolean getMeasureIsVisible();
  // LEVELS_LIST has no declared type and is returned as a single String rather than a collection.
  @XmlaAnDef(pos=12, name="LEVELS_LIST")
  public String getLevelsList();
  @XmlaAnDef(pos=13, name="MEASURE_NAME_SQL_COLUMN_NAME")
  public String getMeasureNameSqlColumnName();
  @XmlaAnDef(pos=14, name="MEASURE_UNQUALIFIED_CAPTION")
  public String getMeasureUnqualifiedCaption();
  @XmlaAnDef(pos=15, name="MEASUREGROUP_NAME",        restriction=XmlaAnRestriction.RESTRICTABLE)
  public String getMeasureGroupName();
  @XmlaAnDef(pos=16, name="MEASURE_DISPLAY_FOLDER")
  public String getMeasureDisplayFolder();
  @XmlaAnDef(pos=17, name="DEFAULT_FORMAT_STRING")
  public String getDefaultFormatString();
  @XmlaAnDef(pos=18, name="CUBE_SOURCE",              type=CdXmlaSchemaType.DBTYPE_UI2, restriction=XmlaAnRestriction.RESTRICTION_ONLY)
  public XmlaCubeSource getCubeSource();
  @XmlaAnDef(pos=19, name="MEASURE_VISIBILITY",       type=CdXmlaSchemaType.DBTYPE_UI2, restriction=XmlaAnRestriction.RESTRICTION_ONLY)
  public XmlaPropertyVisibility getMeasureVisibility();
}
