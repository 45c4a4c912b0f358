/*
 * Result of a drop calculated member statement. The constructor stores the name, and
 * asScriptResultInfo reports it under a fixed label without using the babylon service.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;

public class OlapResDropCalcMemberBlankStatementDataSet extends OlapResCommandStatementDataSet
{
  private final String name;

  public OlapResDropCalcMemberBlankStatementDataSet(String schemaName, String mdx, String name)
  {
    super(schemaName, mdx);
    this.name = name;
  }


  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon)
  {
    return new OlapResScriptInfo("drop calculated member", name);
  }
}
