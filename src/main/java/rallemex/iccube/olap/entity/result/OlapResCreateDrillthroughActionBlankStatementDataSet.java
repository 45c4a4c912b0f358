/*
 * Records the outcome of a create-drillthrough-action command, keeping the action name so script
 * results can report it under the fixed label create drillthrough action.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;

public class OlapResCreateDrillthroughActionBlankStatementDataSet extends OlapResCommandStatementDataSet
{
	private final String name; // action name

	public OlapResCreateDrillthroughActionBlankStatementDataSet(String schemaName,
																String mdx,
																String name)
	{
		// The schema name and MDX go to the command base; only the name is kept here.
		super(schemaName, mdx);
		this.name = name;
	}

	// ---------------------------------------------------------------------------

	@Override
	public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon)
	{
		// Pairs the fixed label with the stored action name; the babylon service is not used here.
		return new OlapResScriptInfo("create drillthrough action", name);
	}

	// ---------------------------------------------------------------------------
}
