/*
 * Base for per-tuple value evaluators used in set processing; creating any subclass records one
 * set-evaluator creation in the statement's evaluation statistics, and subclasses supply getValue
 * for each tuple and onFinally for cleanup.
 */
package rallemex.iccube.olap.eval.execinstr.gf.executors.lambda;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.select.statistics.OlapMdxStatementEvalStatistics;

public abstract class GFSetEvaluator {
	protected final GFContext context;

	public GFSetEvaluator(GFContext context) {
		this.context = context;
		// Notify
		OlapMdxStatementExecutionContext sContext = context.getStatementExecutionContext();
		OlapMdxStatementEvalStatistics stats = sContext.getEvalStatistics();
		// Runs in the base constructor, so every subclass instance is counted exactly once at
		// creation.
		stats.onSetEvaluatorCreated();
	} // GFSetEvaluator

	/**
	 * Called when set evaluation ends, to let a subclass release what it holds.
	 */
	public abstract void onFinally();

	public abstract OlapScalarEntity getValue(OlapTuple iTuple);
} // GFSetEvaluator
