/*
 * Result of a drop category hierarchy statement. It hands schema and MDX to the command superclass
 * and keeps only a name to show in script output.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;

public class OlapResDropCategoryHierarchyBlankStatementDataSet extends OlapResCommandStatementDataSet
{
  private final String name;

  public OlapResDropCategoryHierarchyBlankStatementDataSet(String schemaName, String mdx, String name)
  {
    super(schemaName, mdx);
    this.name = name;
  }


  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon)
  {
    return new OlapResScriptInfo("drop category hierarchy", name);
  }
}
