/*
 * Result of an MDX statement that failed. It wraps the error and answers true to isError. The
 * error's message feeds the message getter, and the error itself feeds the log line and script
 * output.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.ICdException;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;

import java.util.Map;

import org.apache.log4j.Logger;

public class OlapResErrorMdxStatementDataSet extends OlapResStatementDataSet<Map<String, String>>
{
  private final ICdException error;


  public OlapResErrorMdxStatementDataSet(String schemaName, String mdx, ICdException error)
  {
    super(schemaName, mdx);
    this.error = error;
  }


  @Override
  public boolean isError()
  {
    return true;
  }


  @Override
  public String getErrorMessage()
  {
    return error.getMessage();
  }


  @Override
  public ICdException getException()
  {
    return error;
  }


  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon)
  {
    // The statement kind is unknown here, so the label is "?" and the details are the error
    // rendered as a message through the babylon service.
    return new OlapResScriptInfo("?", error.getError().asMessage(babylon));
  }


  @Override
  public void log(Logger logger, long requestId)
  {
    logger.info(("MDX " + requestId) + " error: " + error);
  }


  @Override
  public String toString()
  {
    return "SELECT-RESULT:ERROR";
  }
}
