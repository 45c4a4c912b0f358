/*
 * Evaluation context used while setting up calculated members for a statement that selects from a
 * cube. The constructor takes the underlying cube and the calculated member manager from the
 * statement context and stores the global flag. Unique-name resolution is delegated to the
 * statement context. Evaluation is always static, with STATIC tuple visibility.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.cmember.OlapSelectCalculatedMemberManager;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFEvalTupleVisibility;

import org.jetbrains.annotations.Nullable;

@CdThreadSupport(CdThreadSupportLevel.THREAD_COMPATIBLE)
public class OlapCreateCalcMemberEvaluationContext extends OlapEvaluationContext {

	private final OlapCube						cube;
	private final OlapSelectCalculatedMemberManager	selectCalcMemberManager;
	private final boolean						isGlobalContext;

	public OlapCreateCalcMemberEvaluationContext(
			OlapMdxStatementWithCubeSelectExecutionContext statementExecutionContext,
			boolean isGlobalContext) {
		// The second argument sits where the constrained context passes isInSubQuery(), so this
		// context is never marked as being in a subquery.
		super(statementExecutionContext, false);
		
		// getCube returns this underlying cube, not the statement's own cube object.
		cube = statementExecutionContext.getCube().getUnderlying();
		selectCalcMemberManager = statementExecutionContext.getCalcMemberManager();
		this.isGlobalContext = isGlobalContext;
	}

	@Override
	public String getUsage() {
		return "calculated member setup";
	}

	@Override
	public OlapCube getCube() {
		return cube;
	}

	public OlapSelectCalculatedMemberManager getSelectCalcMemberManager() {
		return selectCalcMemberManager;
	}

	@Nullable
	public String definedCalcMemberUniqueName(MdxIdentifierExpression mdxIdentifier, boolean isNameWithCube) {
		// May return null, as annotated. The result comes directly from the statement execution
		// context.
		return statementExecutionContext.definedCalcMemberUniqueName(mdxIdentifier, isNameWithCube);
	}

	@Override
	public boolean isStatic() {
		// Always static, unlike the constrained context, which follows the context it wraps.
		return true;
	}

	@Override
	public GFEvalTupleVisibility getEvalTupleVisibility() {
		return GFEvalTupleVisibility.STATIC;
	}

	public boolean isGlobalContext() {
		return isGlobalContext;
	}
}
