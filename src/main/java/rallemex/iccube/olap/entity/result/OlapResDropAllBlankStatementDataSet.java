/*
 * Result of a drop-all statement, built from schema and MDX alone.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;

public class OlapResDropAllBlankStatementDataSet extends OlapResCommandStatementDataSet
{
  public OlapResDropAllBlankStatementDataSet(String schemaName, String mdx)
  {
    super(schemaName, mdx);
  }


  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon)
  {
    // There is no target name here, so the details part is an empty string.
    return new OlapResScriptInfo("drop *", "");
  }
}
