/*
 * Result of a create measure statement that runs no query. Schema and MDX go to the command
 * superclass, and script output reports the stored name under a fixed label.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;

public class OlapResCreateMeasureBlankStatementDataSet extends OlapResCommandStatementDataSet
{
  private final String name;

  public OlapResCreateMeasureBlankStatementDataSet(String schemaName, String mdx, String name)
  {
    super(schemaName, mdx);
    this.name = name;
  }


  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon)
  {
    return new OlapResScriptInfo("create measure", name);
  }
}
