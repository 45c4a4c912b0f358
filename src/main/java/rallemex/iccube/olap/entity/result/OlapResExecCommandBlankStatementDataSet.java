/*
 * Result of an ic3run command statement. Beside schema and MDX it keeps an info text that script
 * output shows under a fixed label.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;

public class OlapResExecCommandBlankStatementDataSet extends OlapResCommandStatementDataSet
{
  private final String info;

  public OlapResExecCommandBlankStatementDataSet(String schemaName, String mdx, String info)
  {
    super(schemaName, mdx);
    this.info = info;
  }


  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon)
  {
    return new OlapResScriptInfo("ic3run command", info);
  }
}
