/*
 * Minimal evaluation context for looking up a category member anchor. It exposes the underlying
 * cube of the statement's cube and a fixed usage label.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.cube.OlapCube;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapLookupCategoryMemberAnchorEvaluationContext extends OlapEvaluationContext {
	private final OlapCube cube;
	
	public OlapLookupCategoryMemberAnchorEvaluationContext(
		OlapMdxStatementExecutionContext vcontext
	) {
		super(vcontext, false);
		this.cube = vcontext.getCube().getUnderlying();
	}

	@Override
	public String getUsage() {
		return "category member anchor lookup";
	}

	@Override
	public OlapCube getCube() {
		return cube;
	}
}
