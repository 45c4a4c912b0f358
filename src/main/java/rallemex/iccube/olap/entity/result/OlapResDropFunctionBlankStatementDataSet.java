/*
 * Result of a drop function statement. The function name given to the constructor is the only
 * extra state, and script output shows it after the fixed "drop function" label.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;

public class OlapResDropFunctionBlankStatementDataSet extends OlapResCommandStatementDataSet
{
  private final String functionName;


  public OlapResDropFunctionBlankStatementDataSet(String schemaName, String mdx, String functionName)
  {
    super(schemaName, mdx);
    this.functionName = functionName;
  }


  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon)
  {
    return new OlapResScriptInfo("drop function", functionName);
  }
}
