/*
 * Evaluation context for defining a default member. It does not borrow a cube from the statement.
 * Instead it creates its own factless cube from the instruction location range, a fixed name
 * prefix and the statement's schema. It always reports static evaluation with STATIC tuple
 * visibility.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapFactlessCube;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapDefineDefaultMemberEvaluationContext extends OlapEvaluationContext {

	private final OlapCube		cube;

	public OlapDefineDefaultMemberEvaluationContext(
			OlapInstrLocationRange locationRange,
			OlapDefineDefaultMemberStatementExecutionContext statementExecutionContext) {
		super(statementExecutionContext, false);
		
		// A new factless cube is created for each context instance, so two instances never share a
		// cube.
		cube = new OlapFactlessCube(locationRange, "define-default-member-", statementExecutionContext.getSchema());
	}

	@Override
	public String getUsage() {
		return "define default member";
	}

	@Override
	public OlapCube getCube() {
		return cube;
	}

	@Override
	public boolean isStatic() {
		return true;
	}

	@Override
	public GFEvalTupleVisibility getEvalTupleVisibility() {
		return GFEvalTupleVisibility.STATIC;
	}
}
