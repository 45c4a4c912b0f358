/*
 * Records the outcome of a create-calculated-member command, keeping the member name so script
 * results can report it under the fixed label create calculated member.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;

public class OlapResCreateCalcMemberBlankStatementDataSet extends OlapResCommandStatementDataSet
{
	/**
	 * Name passed in by the caller.
	 */
	private final String name;

	public OlapResCreateCalcMemberBlankStatementDataSet(String schemaName,
														String mdx,
														String name)
	{
		super(schemaName, mdx);
		this.name = name;
	}

	// ---------------------------------------------------------------------------

	@Override
	public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon)
	{
		// Pairs the fixed label with the stored name; the babylon service is not used here.
		return new OlapResScriptInfo("create calculated member", name);
	}

	// ---------------------------------------------------------------------------
}
