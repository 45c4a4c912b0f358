/*
 * Describes one row of the MDSCHEMA_MEMBERS rowset through getters tagged with column metadata,
 * plus three methods outside that scheme. Besides sortedBy, the type annotation gives a
 * restrictionOrder list that names thirteen columns. The properties getter is tagged XmlaAnDefs
 * instead of XmlaAnDef and returns an XmlaMDSchemaMemberProperties bean, while clearProperties and
 * getRank carry no annotation. Every String column except MEMBER_GUID states DBTYPE_WSTR
 * explicitly, where the other rowsets leave the type out.
 */
package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDefs;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaMemberProperties;
import rallemex.xmla.model.types.XmlaCubeSource;
import rallemex.xmla.model.types.XmlaMemberType;
import rallemex.xmla.model.types.XmlaScope;
import rallemex.xmla.model.types.XmlaTreeOp;

/**
 * The sort keys run from the catalog down to LEVEL_NUMBER and then MEMBER_ORDINAL, which is not
 * itself restrictable. restrictionOrder lists the ten restrictable or restriction-only columns
 * declared here, behind CATALOG_NAME, SCHEMA_NAME and CUBE_NAME. It departs from pos order for
 * MEMBER_TYPE (pos 7) and MEMBER_CAPTION (pos 9) by placing MEMBER_CAPTION first. When a
 * restriction is added, this list has to be kept in step.
 */
@XmlaAnDiscoverType(
    name="MDSCHEMA_MEMBERS", guid="C8B522DE-5CF3-11CE-ADE5-00AA0044773D",
    sortedBy={
      "CATALOG_NAME", "SCHEMA_NAME", "CUBE_NAME",
      "DIMENSION_UNIQUE_NAME", "HIERARCHY_UNIQUE_NAME", "LEVEL_UNIQUE_NAME", "LEVEL_NUMBER", "MEMBER_ORDINAL"
    },
    restrictionOrder = {
      "CATALOG_NAME", "SCHEMA_NAME", "CUBE_NAME", "DIMENSION_UNIQUE_NAME",
      "HIERARCHY_UNIQUE_NAME", "LEVEL_UNIQUE_NAME", "LEVEL_NUMBER",
      "MEMBER_NAME", "MEMBER_UNIQUE_NAME",
      "MEMBER_CAPTION", "MEMBER_TYPE", "TREE_OP", "CUBE_SOURCE"
    }
)
public interface IXmlaMDSchemaMember extends IXmlaMDBaseSchema {
  @XmlaAnDef(pos=00, name="DIMENSION_UNIQUE_NAME",  type=CdXmlaSchemaType.DBTYPE_WSTR, restriction=XmlaAnRestriction.RESTRICTABLE)
  public String getDimensionUniqueName();
  @XmlaAnDef(pos=01, name="HIERARCHY_UNIQUE_NAME",  type=CdXmlaSchemaType.DBTYPE_WSTR, restriction=XmlaAnRestriction.RESTRICTABLE)
  public String getHierarchyUniqueName();
  @XmlaAnDef(pos=02, name="LEVEL_UNIQUE_NAME",      type=CdXmlaSchemaType.DBTYPE_WSTR, restriction=XmlaAnRestriction.RESTRICTABLE)
  public String getLevelUniqueName();
  // LEVEL_NUMBER is RESTRICTABLE here, while in the level rowset it is not.
  @XmlaAnDef(pos=03, name="LEVEL_NUMBER",           type=CdXmlaSchemaType.DBTYPE_UI4,  restriction=XmlaAnRestriction.RESTRICTABLE)
  public int getLevelNumber();
  @XmlaAnDef(pos=04, name="MEMBER_ORDINAL",         type=CdXmlaSchemaType.DBTYPE_UI4)
  public int getMemberOrdinal();
  @XmlaAnDef(pos=05, name="MEMBER_NAME",            type=CdXmlaSchemaType.DBTYPE_WSTR, restriction=XmlaAnRestriction.RESTRICTABLE)
  public String getMemberName();
  @XmlaAnDef(pos=06, name="MEMBER_UNIQUE_NAME",     type=CdXmlaSchemaType.DBTYPE_WSTR, restriction=XmlaAnRestriction.RESTRICTABLE)
  public String getMemberUniqueName();
  @XmlaAnDef(pos=07, name="MEMBER_TYPE",            type=CdXmlaSchemaType.DBTYPE_I4, restriction=XmlaAnRestriction.RESTRICTABLE)
  public XmlaMemberType getMemberType();
  @XmlaAnDef(pos=8, name="MEMBER_GUID",             type=CdXmlaSchemaType.DBTYPE_GUID)
  public String getMemberGuid();
  @XmlaAnDef(pos=9, name="MEMBER_CAPTION",          type=CdXmlaSchemaType.DBTYPE_WSTR, restriction=XmlaAnRestriction.RESTRICTABLE)
  public String getMemberCaption();
  // CHILDREN_CARDINALITY, PARENT_LEVEL and PARENT_COUNT are primitive ints, so each always has a
  // value.
  @XmlaAnDef(pos=10, name="CHILDREN_CARDINALITY",   type=CdXmlaSchemaType.DBTYPE_UI4)
  public int getChildrenCardinality();
  @XmlaAnDef(pos=11, name="PARENT_LEVEL",           type=CdXmlaSchemaType.DBTYPE_UI4)
  public int getParentLevel();
  @XmlaAnDef(pos=12, name="PARENT_UNIQUE_NAME",     type=CdXmlaSchemaType.DBTYPE_WSTR)
  public String getParentUniqueName();
  @XmlaAnDef(pos=13, name="PARENT_COUNT",           type=CdXmlaSchemaType.DBTYPE_UI4)
  public int getParentCount();
  @XmlaAnDef(pos=14, name="DESCRIPTION",            type=CdXmlaSchemaType.DBTYPE_WSTR)
  public String getDescription();
  @XmlaAnDef(pos=15, name="EXPRESSION",             type=CdXmlaSchemaType.DBTYPE_WSTR)
  public String getExpression();
  @XmlaAnDef(pos=16, name="MEMBER_KEY",             type=CdXmlaSchemaType.DBTYPE_WSTR)
  public String getMemberKey();
  @XmlaAnDef(pos=17, name="IS_PLACEHOLDERMEMBER",   type=CdXmlaSchemaType.DBTYPE_BOOL)
  public boolean getIsPlaceholderMember();
  @XmlaAnDef(pos=18, name="IS_DATAMEMBER",          type=CdXmlaSchemaType.DBTYPE_BOOL)
  public boolean getIsDataMember();
  @XmlaAnDef(pos=19, name="SCOPE",                  type=CdXmlaSchemaType.DBTYPE_I4)
  public XmlaScope getScope();
  // TREE_OP and CUBE_SOURCE are RESTRICTION_ONLY, and both appear last in restrictionOrder.
  @XmlaAnDef(pos=20, name="TREE_OP",                type=CdXmlaSchemaType.DBTYPE_I4, restriction=XmlaAnRestriction.RESTRICTION_ONLY)
  public XmlaTreeOp getTreeOp();
  @XmlaAnDef(pos=21, name="CUBE_SOURCE",            type=CdXmlaSchemaType.DBTYPE_UI2, restriction=XmlaAnRestriction.RESTRICTION_ONLY)
  public XmlaCubeSource getCubeSource();
  @XmlaAnDefs
  public XmlaMDSchemaMemberProperties getProperties();
  public void clearProperties();
  // getRank returns the raw Comparable type, so no type argument is checked at compile time.
  public Comparable getRank();
}
