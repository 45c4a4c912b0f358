/*
 * Result of a define default member statement. The superclass keeps schema and MDX, and this class
 * adds the name that script output shows next to a fixed label.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;

public class OlapResDefineDefaultMemberBlankStatementDataSet extends OlapResCommandStatementDataSet
{
  private final String name;

  public OlapResDefineDefaultMemberBlankStatementDataSet(String schemaName, String mdx, String name)
  {
    super(schemaName, mdx);
    this.name = name;
  }


  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon)
  {
    return new OlapResScriptInfo("define default member", name);
  }
}
