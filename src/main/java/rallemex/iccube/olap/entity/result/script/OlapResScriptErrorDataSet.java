/*
 * Script result that stands for a failed script: isError always reports true, and getError hands
 * back the exception given at construction.
 */
package rallemex.iccube.olap.entity.result.script;

import rallemex.common.exception.ICdException;

public class OlapResScriptErrorDataSet extends OlapResScriptDataSet {
  private final ICdException error;

  public OlapResScriptErrorDataSet(String name, String schemaName, ICdException error) {
    super(name, schemaName);
    this.error = error;
  }

  @Override
  public boolean isError() {
    return true;
  }

  @Override
  public ICdException getError() {
    return error;
  }
}
