/*
 * Pairs a unary operator with its prepared operand and turns both into a unary-operator graph
 * node, building the operand subtree first. Whether the result is scalar is taken entirely from
 * the operand.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFUnaryOperatorNode;
import rallemex.iccube.olap.eval.operator.unary.OlapUnaryOperator;
import rallemex.iccube.olap.eval.operator.unary.OlapUnaryOperatorCallInstr;

public class OlapUnaryOperatorPreparedInstr extends OlapPreparedInstr {

  private final OlapUnaryOperator operator;
  private final OlapPreparedInstr operand;

  public OlapUnaryOperatorPreparedInstr(
      OlapUnaryOperatorCallInstr instr, OlapUnaryOperator operator, OlapPreparedInstr operand) {
    super(instr);

    this.operator = operator;
    this.operand = operand;
  }

  @Override
  public boolean isScalar(OlapPreparedInstrTypeContext ctxt) {
    // The operator is not consulted: a scalar operand makes this instruction scalar, and a
    // non-scalar one does not.
    final boolean scalar = operand.isScalar(ctxt);

    return scalar;
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    // The operand subtree receives the same value-evaluation mark as the node that wraps it.
    final GFNode operandT = operand.buildGFTree(context, markedForValueEvaluation);

    return new GFUnaryOperatorNode(markedForValueEvaluation, instr, operator, operandT);
  }
}
