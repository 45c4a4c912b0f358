/*
 * Evaluation context for setting up category members within a select statement. The constructor
 * keeps the select statement context and reads the underlying cube and the calculated member
 * manager from it. Evaluation is always static with STATIC tuple visibility. Forking for parallel
 * lambda processing builds a new instance from the same statement context.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.cmember.OlapSelectCalculatedMemberManager;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapCreateCategoryMemberEvaluationContext extends OlapEvaluationContext {

	private final OlapCube								cube;
	/**
	 * Kept so callers can reach the select statement, and so a fork can be built from it.
	 */
	private final OlapSelectStatementExecutionContext	selectStatementExecutionContext;
	private final OlapSelectCalculatedMemberManager		selectCalcMemberManager;

	public OlapCreateCategoryMemberEvaluationContext(
			OlapSelectStatementExecutionContext statementExecutionContext) {
		super(statementExecutionContext, false);
		
		cube = statementExecutionContext.getCube().getUnderlying();
		selectStatementExecutionContext = statementExecutionContext;
		// Read once here, so every call to the getter on this instance returns the same manager.
		selectCalcMemberManager = statementExecutionContext.getCalcMemberManager();
	}

	@Override
	public String getUsage() {
		return "category member setup";
	}

	@Override
	public OlapCube getCube() {
		return cube;
	}

	public OlapSelectStatementExecutionContext getSelectStatementExecutionContext() {
		return selectStatementExecutionContext;
	}

	public OlapSelectCalculatedMemberManager getSelectCalcMemberManager() {
		return selectCalcMemberManager;
	}

	@Override
	public boolean isStatic() {
		return true;
	}

	@Override
	public GFEvalTupleVisibility getEvalTupleVisibility() {
		return GFEvalTupleVisibility.STATIC;
	}

	@Override
	protected OlapEvaluationContext doForkForParallelLambdaProcessing() {
		// The fork does not copy fields; it rebuilds cube and manager from the stored statement
		// context, so it sees whatever the statement context returns at fork time.
		return new OlapCreateCategoryMemberEvaluationContext(selectStatementExecutionContext);
	}
}
