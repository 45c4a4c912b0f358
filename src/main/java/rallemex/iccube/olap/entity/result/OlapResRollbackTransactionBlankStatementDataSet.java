/*
 * Result of a rollback transaction statement. Unlike the create and drop results, it extends the
 * blank superclass directly, and its script output has an empty details part.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;

public class OlapResRollbackTransactionBlankStatementDataSet extends OlapResBlankStatementDataSet
{
  public OlapResRollbackTransactionBlankStatementDataSet(String schemaName, String mdx)
  {
    super(schemaName, mdx);
  }


  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon)
  {
    return new OlapResScriptInfo("rollback transaction", "");
  }
}
