/*
 * Result of a drop measure statement. Schema and MDX go to the command superclass, and the name is
 * echoed in script output without using the babylon service.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;

public class OlapResDropMeasureBlankStatementDataSet extends OlapResCommandStatementDataSet
{
  private final String name;

  public OlapResDropMeasureBlankStatementDataSet(String schemaName, String mdx, String name)
  {
    super(schemaName, mdx);
    this.name = name;
  }


  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon)
  {
    return new OlapResScriptInfo("drop measure", name);
  }
}
