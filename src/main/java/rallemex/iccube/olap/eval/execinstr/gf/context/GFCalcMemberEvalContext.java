/*
 * Decorates another graph context while a calculated member's formula is evaluated. It shares that
 * context's evaluation state through the super constructor. It keeps the decorated context for
 * reading its current node and instruction and for forking.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

/**
 * An evaluation context evaluating a calculated member.
 */
public class GFCalcMemberEvalContext extends GFContext {

  private final GFContext decorated;

  public GFCalcMemberEvalContext(GFContext decorated) {
    super(decorated);

    this.decorated = decorated;
  }

  @Override
  protected boolean isCalcMemberContext() {
    return true;
  }

  @Override
  public GFCalcMemberEvalContext asCalcMemberEvalContext() {
    // Both stacks are emptied and then seeded with only the decorated context's top entries.
    // Evaluation inside the calculated member therefore starts from the caller's current position,
    // without the caller's older history.
    clearCurrentNode();
    clearCurrentInstruction();

    pushCurrentNode(decorated.peekCurrentNode());
    pushCurrentInstruction(decorated.peekCurrentInstruction());

    return this;
  }

  public GFNode getOrCreateCalcMemberFormulaNode(OlapCalculatedMember calcMember) {
    final OlapMdxStatementExecutionContext sContext = getStatementExecutionContext();
    // The formula node is obtained from the statement execution context, which is given this
    // context to build it in.
    final GFNode formulaNode = sContext.getOrCreateCalcMemberFormulaNode(this, calcMember);
    return formulaNode;
  }

  @Override
  public GFContext forkForParallelLambdaProcessing() {
    // Forks the decorated context first and then wraps the fork, so the parallel copy keeps the
    // calculated-member behaviour. For that reason the hook below is not expected to be reached.
    return new GFCalcMemberEvalContext(decorated.forkForParallelLambdaProcessing());
  }

  @Override
  protected GFContext doForkForParallelLambdaProcessing(OlapEvaluationContext evalContextF) {
    throw new RuntimeException(
        "internal error: inconsistent parallel lambda processing ( " + getClass() + " )");
  }
}
