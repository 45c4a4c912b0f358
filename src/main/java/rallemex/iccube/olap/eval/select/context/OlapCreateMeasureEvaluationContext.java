/*
 * Evaluation context used while setting up measures for a statement that selects from a cube. It
 * captures the underlying cube and the calculated member manager from the statement context. It
 * creates a GF context specific to measure creation, bound to this instance. Evaluation is always
 * static with STATIC tuple visibility.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.cmember.OlapSelectCalculatedMemberManager;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCreateMeasureEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapCreateMeasureEvaluationContext extends OlapEvaluationContext {

	private final OlapCube								cube;
	private final OlapSelectCalculatedMemberManager		selectCalcMemberManager;

	public OlapCreateMeasureEvaluationContext(
			OlapMdxStatementWithCubeSelectExecutionContext statementExecutionContext) {
		super(statementExecutionContext, false);
		
		cube = statementExecutionContext.getCube().getUnderlying();
		selectCalcMemberManager = statementExecutionContext.getCalcMemberManager();
	}

	@Override
	public String getUsage() {
		return "measure setup";
	}

	@Override
	public OlapCube getCube() {
		return cube;
	}

	@Override
	public GFContext createGFContext() {
		// Each call builds a new GF context bound to this evaluation context.
		return new GFCreateMeasureEvalContext(this);
	}

	@Override
	public boolean isStatic() {
		return true;
	}

	@Override
	public GFEvalTupleVisibility getEvalTupleVisibility() {
		return GFEvalTupleVisibility.STATIC;
	}

	public OlapSelectCalculatedMemberManager getSelectMeasureManager() {
		// Returns the calculated member manager under a measure-oriented name; it is the same
		// object read in the constructor.
		return selectCalcMemberManager;
	}
}
