/*
 * Describes one row of the MDSCHEMA_MEASUREGROUP_DIMENSIONS rowset, pairing a measure group with a
 * dimension through annotated getters. Rows sort by catalog, schema, cube, measure group and then
 * dimension. Both MEASUREGROUP_NAME and DIMENSION_UNIQUE_NAME are RESTRICTABLE.
 */
package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaPropertyCardinality;
import rallemex.xmla.model.types.XmlaPropertyVisibility;

@XmlaAnDiscoverType(
    name="MDSCHEMA_MEASUREGROUP_DIMENSIONS", guid="A07CCD33-8148-11D0-87BB-00C04FC33942",
    sortedBy={
      "CATALOG_NAME", "SCHEMA_NAME", "CUBE_NAME", "MEASUREGROUP_NAME", "DIMENSION_UNIQUE_NAME",
    }
)
public interface IXmlaMDSchemaMeasureGroupDimension extends IXmlaMDBaseSchema {
  @XmlaAnDef(pos=00, name="MEASUREGROUP_NAME",              restriction=XmlaAnRestriction.RESTRICTABLE)
  public String getMeasureGroupName();
  // The two cardinality columns carry no type attribute and return XmlaPropertyCardinality values.
  @XmlaAnDef(pos=01, name="MEASUREGROUP_CARDINALITY")
  public XmlaPropertyCardinality getMeasureGroupCardinality();
  @XmlaAnDef(pos=02, name="DIMENSION_UNIQUE_NAME",          restriction=XmlaAnRestriction.RESTRICTABLE)
  public String getDimensionUniqueName();
  @XmlaAnDef(pos=03, name="DIMENSION_CARDINALITY")
  public XmlaPropertyCardinality getDimensionCardinality();
  @XmlaAnDef(pos=04, name="DIMENSION_IS_VISIBLE",           type=CdXmlaSchemaType.DBTYPE_BOOL)
  public boolean getDimensionIsVisible();
  @XmlaAnDef(pos=05, name="DIMENSION_IS_FACT_DIMENSION",    type=CdXmlaSchemaType.DBTYPE_BOOL)
  public boolean getDimensionIsFactDimension();
  // DIMENSION_PATH is the only column in these rowsets typed DBTYPE_HCHAPTER and naming a chapter,
  // MeasureGroupDimension, yet its getter returns a plain String.
  @XmlaAnDef(pos=06, name="DIMENSION_PATH",                 type=CdXmlaSchemaType.DBTYPE_HCHAPTER, chapter="MeasureGroupDimension")
  public String getDimensionPath();
  @XmlaAnDef(pos=07, name="DIMENSION_GRANULARITY")
  public String getDimensionGranularity();
  // DIMENSION_VISIBILITY is RESTRICTION_ONLY. Its pos is written 8 rather than 08, which would not
  // compile as an octal literal.
  @XmlaAnDef(pos=8, name="DIMENSION_VISIBILITY",            type=CdXmlaSchemaType.DBTYPE_UI2, restriction=XmlaAnRestriction.RESTRICTION_ONLY)
  public XmlaPropertyVisibility getDimensionVisibility();
}
