/*
 * Prepared instruction for a binary operator applied to a left and a right operand. isScalar
 * decides from the operator's flags and, where needed, from both operands. buildGFTree re-runs the
 * operand scalar checks with a fresh type context to decide which operand trees are built for
 * value evaluation. It then picks an OR, AND or generic binary node by operator name.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFBinaryOperatorAndNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFBinaryOperatorNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFBinaryOperatorOrNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.operator.binary.OlapBaseBinaryOperator;
import rallemex.iccube.olap.eval.operator.binary.OlapBinaryOperator;
import rallemex.iccube.olap.eval.operator.binary.OlapBinaryOperatorCallInstr;
import rallemex.iccube.olap.eval.operator.common.OlapOperatorName;

public class OlapBinaryOperatorPreparedInstr extends OlapPreparedInstr {
  private final OlapBinaryOperator operator;
  private final OlapPreparedInstr left;
  private final OlapPreparedInstr right;

  public OlapBinaryOperatorPreparedInstr (OlapBinaryOperatorCallInstr instr,
      OlapBinaryOperator operator, OlapPreparedInstr left, OlapPreparedInstr right) {
    super (instr);
    this.operator = operator;
    this.left = left;
    this.right = right;
  }

  @Override
  public boolean isScalar (OlapPreparedInstrTypeContext ctxt) {
    if (operator.isAlwaysScalar()) {
      return true;
    }
    if (operator.isPossiblyScalar()) {
      boolean isLeftToValue = left.isScalar(ctxt);
      boolean isRightToValue = right.isScalar(ctxt);
      return (isLeftToValue && isRightToValue);
    }
    return false;
  }

  @Override
  public GFNode buildGFTree (GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // Both operands default to no value evaluation; only an OlapBaseBinaryOperator with two scalar
    // operands can switch them on.
    boolean markedForValueEvaluationL = false;
    boolean markedForValueEvaluationR = false;
    if (operator instanceof OlapBaseBinaryOperator) {
      // A new OlapPreparedInstrTypeContext is used here, so this check does not share state with
      // any caller's type context.
      var ctxt = new OlapPreparedInstrTypeContext();
      boolean isLeftToValue = left.isScalar(ctxt);
      boolean isRightToValue = right.isScalar(ctxt);
      if (isLeftToValue && isRightToValue) {
        // A null literal operand stays unmarked even when both sides are scalar; e.g. for x + NULL
        // only the left operand is marked.
        if (!left.isNullLiteral()) {
          markedForValueEvaluationL = true;
        }
        if (!right.isNullLiteral()) {
          markedForValueEvaluationR = true;
        }
      }
    }
    GFNode leftT = left.buildGFTree(context, markedForValueEvaluationL);
    GFNode rightT = right.buildGFTree(context, markedForValueEvaluationR);
    OlapOperatorName op = operator.getName();
    // OR and AND get their own node types; every other operator name falls through to
    // GFBinaryOperatorNode.
    if (op == OlapOperatorName.OR) {
      return new GFBinaryOperatorOrNode (markedForValueEvaluation, instr, operator, leftT, rightT);
    } else if (op == OlapOperatorName.AND) {
      return new GFBinaryOperatorAndNode (markedForValueEvaluation, instr, operator, leftT, rightT);
    }
    return new GFBinaryOperatorNode (markedForValueEvaluation, instr, operator, leftT, rightT);
  }
}
