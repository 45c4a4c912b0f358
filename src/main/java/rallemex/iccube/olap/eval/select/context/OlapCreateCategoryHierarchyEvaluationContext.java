/*
 * Evaluation context for setting up a category hierarchy on a statement that selects from a cube.
 * It holds the underlying cube taken from the statement context. It always reports static
 * evaluation with STATIC tuple visibility and is never marked as being in a subquery.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapCreateCategoryHierarchyEvaluationContext extends OlapEvaluationContext {

	private final OlapCube						cube;

	public OlapCreateCategoryHierarchyEvaluationContext(
			OlapMdxStatementWithCubeSelectExecutionContext statementExecutionContext) {
		super(statementExecutionContext, false);
		
		// Stores the underlying cube, which getCube then returns.
		cube = statementExecutionContext.getCube().getUnderlying();
	}

	@Override
	public String getUsage() {
		return "category hierarchy setup";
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
