/*
 * Records the outcome of a create-category-member command, keeping the member name so script
 * results can report it under the fixed label create category member.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;

public class OlapResCreateCategoryMemberBlankStatementDataSet extends OlapResCommandStatementDataSet
{
	/**
	 * Name passed in by the caller.
	 */
	private final String name;

	public OlapResCreateCategoryMemberBlankStatementDataSet(String schemaName,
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
		return new OlapResScriptInfo("create category member", name);
	}

	// ---------------------------------------------------------------------------
}
