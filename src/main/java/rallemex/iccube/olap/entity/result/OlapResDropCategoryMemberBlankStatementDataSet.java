/*
 * Result of a drop category member statement, storing the name that asScriptResultInfo returns
 * beside the fixed label. Schema and MDX belong to the superclass.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;

public class OlapResDropCategoryMemberBlankStatementDataSet extends OlapResCommandStatementDataSet
{
  private final String name;

  public OlapResDropCategoryMemberBlankStatementDataSet(String schemaName, String mdx, String name)
  {
    super(schemaName, mdx);
    this.name = name;
  }


  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon)
  {
    return new OlapResScriptInfo("drop category member", name);
  }
}
