/*
 * Records the outcome of a create-function command, keeping the function name so script results
 * can report it under the fixed label create function.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;

public class OlapResCreateFunctionBlankStatementDataSet extends OlapResCommandStatementDataSet
{
	private final String functionName;

	public OlapResCreateFunctionBlankStatementDataSet(String schemaName,
													  String mdx,
													  String functionName)
	{
		// The schema name and MDX go to the command base; only the function name is kept here.
		super(schemaName, mdx);
		this.functionName = functionName;
	}

	// ---------------------------------------------------------------------------

	@Override
	public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon)
	{
		// Pairs the fixed label with the stored function name; the babylon service is not used
		// here.
		return new OlapResScriptInfo("create function", functionName);
	}

	// ---------------------------------------------------------------------------
}
