/*
 * Result of a drop action statement. Script output pairs the fixed "drop action" label with the
 * name passed to the constructor, while schema and MDX stay with the superclass.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;

public class OlapResDropActionBlankStatementDataSet extends OlapResCommandStatementDataSet
{
  private final String name;

  public OlapResDropActionBlankStatementDataSet(String schemaName, String mdx, String name)
  {
    super(schemaName, mdx);
    this.name = name;
  }


  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon)
  {
    return new OlapResScriptInfo("drop action", name);
  }
}
