/*
 * Result of a drop set statement, keeping the name so that script output can report it next to a
 * fixed label.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;

public class OlapResDropSetBlankStatementDataSet extends OlapResCommandStatementDataSet
{
  private final String name;

  public OlapResDropSetBlankStatementDataSet(String schemaName, String mdx, String name)
  {
    super(schemaName, mdx);
    this.name = name;
  }


  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon)
  {
    return new OlapResScriptInfo("drop set", name);
  }
}
