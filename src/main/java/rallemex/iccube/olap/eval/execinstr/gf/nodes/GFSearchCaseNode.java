/*
 * Evaluates a searched CASE. Each WHEN condition is tested in declaration order, and the THEN node
 * of the first true one is executed; later conditions are not evaluated. If none matches, the ELSE
 * node runs when present; otherwise the result is the null entity singleton. Non-empty behavior is
 * derived from the same branches and ELSE node through the operator helper.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorOperator;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import org.jetbrains.annotations.Nullable;

public class GFSearchCaseNode extends GFCaseNode
	{
	public GFSearchCaseNode(boolean markedForValueEvaluation, OlapInstr instr, WhenThen[] whenThens, @Nullable GFNode caseElse)
		{
		super(markedForValueEvaluation, instr, whenThens, caseElse);
		}

	@Override
	public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException
		{
		return S_NonEmptyBehaviorOperator.searchCase(context, whenThens, caseElse);
		}

	@Override
	protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator)
		{
		// Order matters: when two conditions are true, only the earlier THEN is returned.
		for( GFCaseNode.WhenThen whenThen : whenThens )
			{
			if( evalCondition(context, evaluator, whenThen.when) )
				{
				OlapEntity res = whenThen.then.execute(context, evaluator);
				return res;
				}
			}

		if( caseElse != null )
			{
			OlapEntity res = caseElse.execute(context, evaluator);
			return res;
			}

		// With no ELSE and no match, the result is MDX null rather than an error.
		return OlapNullEntity.INSTANCE;
		}

	@Override
	public String toStringForDebugger()
		{
		return "SEARCH";
		}

	}
