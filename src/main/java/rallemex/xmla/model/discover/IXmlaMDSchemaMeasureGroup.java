/*
 * Describes one row of the MDSCHEMA_MEASUREGROUPS rowset with four annotated getters, and only
 * MEASUREGROUP_NAME among them is RESTRICTABLE. Unlike the neighbouring rowsets, its type
 * annotation gives no sortedBy list.
 */
package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;

@XmlaAnDiscoverType(
    name="MDSCHEMA_MEASUREGROUPS", guid="E1625EBF-FA96-42FD-BEA6-DB90ADAFD96B"
)
public interface IXmlaMDSchemaMeasureGroup extends IXmlaMDBaseSchema {
  @XmlaAnDef(pos=00, name="MEASUREGROUP_NAME",  restriction=XmlaAnRestriction.RESTRICTABLE)
  public String getMeasureGroupName();
  @XmlaAnDef(pos=01, name="DESCRIPTION")
  public String getDescription();
  /**
   * IS_WRITE_ENABLED is a primitive boolean, so it always has a value.
   */
  @XmlaAnDef(pos=02, name="IS_WRITE_ENABLED",   type=CdXmlaSchemaType.DBTYPE_BOOL)
  public boolean getIsWriteEnabled();
  @XmlaAnDef(pos=03, name="MEASUREGROUP_CAPTION")
  public String getMeasureGroupCaption();
}
