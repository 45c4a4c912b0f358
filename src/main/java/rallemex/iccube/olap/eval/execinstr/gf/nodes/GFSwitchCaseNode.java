/*
 * Evaluates a simple CASE input WHEN ... THEN ... ELSE expression. The input is evaluated once and
 * reduced to a scalar where possible. Each WHEN is then evaluated and reduced the same way, in
 * order, and the first one the MDX equality operator finds equal selects its THEN branch, so later
 * WHENs are never evaluated. With no match, the ELSE branch is returned, or the MDX null entity
 * when there is no ELSE.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorOperator;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.operator.binary.ops.comparison.OlapEqualOperator;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFSwitchCaseNode extends GFCaseNode {

  private final GFNode caseInput;

  public GFSwitchCaseNode(boolean markedForValueEvaluation, OlapInstr instr,
      GFNode caseInput, WhenThen[] whenThens, @Nullable GFNode caseElse) {
    super(markedForValueEvaluation, instr, whenThens, caseElse);
    this.caseInput = caseInput;
  }

  @Override
  public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context) throws OlapNonEmptyBehaviorException {
    return S_NonEmptyBehaviorOperator.switchCase(context, caseInput, whenThens, caseElse);
  }

  @Override
  public void forEachNode(Consumer<GFNode> consumer) {
    // caseInput is held only by this subclass, so it is visited after the nodes the parent
    // traversal covers.
    super.forEachNode(consumer);
    caseInput.forEachNode(consumer);
  }

  @Override
  protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator) {
    OlapEntity input = asScalar(context, evaluator, caseInput);
    for (WhenThen whenThen : whenThens) {
      OlapEntity when = asScalar(context, evaluator, whenThen.when);
      if (equal(context, evaluator, input, when)) {
        OlapEntity res = whenThen.then.execute(context, evaluator);
        return res;
      }
    }
    if (caseElse != null) {
      OlapEntity res = caseElse.execute(context, evaluator);
      return res;
    }
    return OlapNullEntity.INSTANCE;
  }

  /**
   * Turns a node's result into something to compare. MDX nulls and scalars are returned as they
   * are. Other entities are converted with toValue when that conversion applies, and anything else
   * is returned unchanged.
   */
  private static OlapEntity asScalar(GFContext context, GFTupleEvaluator cache, GFNode node) {
    OlapEntity res = node.execute(context, cache);
    if (res.isMdxNull()) {
      return res;
    }
    if (res instanceof OlapScalarEntity) {
      return res;
    }
    if (res.isToValueApplicable(context, cache)) {
      return res.toValue(context, cache);
    }
    return res;
  }

  private static boolean equal(GFContext context, GFTupleEvaluator evaluator, OlapEntity input, OlapEntity when) {
    // Comparison goes through the MDX equality operator, so its rules for nulls and mixed types
    // decide a match. Its result is cast to OlapBooleanEntity and then unwrapped.
    OlapBooleanEntity equal = (OlapBooleanEntity) OlapEqualOperator.INSTANCE.execute(context, evaluator, input, when);
    return equal.value();
  }

  @Override
  public String toStringForDebugger() {
    return "CASE";
  }

}
