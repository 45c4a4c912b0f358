/*
 * Result of a create set statement, holding only the set name beside the schema and MDX kept by
 * the command superclass.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;

public class OlapResCreateSetBlankStatementDataSet extends OlapResCommandStatementDataSet
{
  private final String name;

  public OlapResCreateSetBlankStatementDataSet(String schemaName, String mdx, String name)
  {
    super(schemaName, mdx);
    this.name = name;
  }


  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon)
  {
    // The babylon argument goes unused and the label is fixed.
    return new OlapResScriptInfo("create set", name);
  }
}
