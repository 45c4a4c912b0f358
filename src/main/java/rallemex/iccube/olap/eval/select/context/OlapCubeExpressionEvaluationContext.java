/*
 * Expression evaluation context bound to a statement that selects from a cube. It builds a
 * cube-expression GF context over itself. For parallel lambda processing it forks a new instance
 * from the parent's statement execution context.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCubeExprEvalContext;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapCubeExpressionEvaluationContext extends OlapExpressionEvaluationContext {

	private final OlapCube								cube;

	public OlapCubeExpressionEvaluationContext(
			OlapMdxStatementWithCubeSelectExecutionContext scontext) {
		super(scontext);
		// Keeps the statement's cube as returned, without taking its underlying cube as the setup
		// contexts do.
		cube = scontext.getCube();
	}

	@Override
	public String getUsage() {
		return "cube-expression";
	}

	@Override
	public OlapCube getCube() {
		return cube;
	}

	@Override
	public GFContext createGFContext() {
		return new GFCubeExprEvalContext(this);
	}

	@Override
	protected OlapEvaluationContext doForkForParallelLambdaProcessing() {
		// The fork casts the parent's statementExecutionContext back to the type this constructor
		// requires.
		return new OlapCubeExpressionEvaluationContext((OlapMdxStatementWithCubeSelectExecutionContext) statementExecutionContext);
	}
}
