/*
 * Prepares a conditional with a condition and two branches and builds a GFIifNode from them. The
 * condition is always built as a value, while each branch takes the caller's value-evaluation
 * flag.
 */
package rallemex.iccube.olap.eval.execinstr;

import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFIifNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.scase.OlapIifInstr;

public class OlapIifPreparedInstr
    extends OlapConditionalPreparedInstr<OlapIifInstr> {

  /**
   * Condition and both branches are set at construction and only read afterwards.
   */
  private final OlapPreparedInstr condition;
  private final OlapPreparedInstr then;
  private final OlapPreparedInstr otherwise;

  public OlapIifPreparedInstr(
      OlapIifInstr instr,
      OlapPreparedInstr condition,
      OlapPreparedInstr then,
      OlapPreparedInstr otherwise) {
    super(instr);

    this.condition = condition;
    this.then = then;
    this.otherwise = otherwise;
  }

  @Override
  public boolean isScalar(OlapPreparedInstrTypeContext ctxt) {
    // Scalar only when both branches are, e.g. a scalar then with a non-scalar otherwise gives
    // false; the condition is not consulted.
    boolean isThenToValue = this.then.isScalar(ctxt);
    boolean isOtherwiseToValue = this.otherwise.isScalar(ctxt);

    return isThenToValue && isOtherwiseToValue;
  }

  @Override
  public GFNode buildGFTree(
      GFNodeBuildContext context,
      boolean markedForValueEvaluation) {
    // Built with true, since its value is needed to choose a branch.
    GFNode conditionGF = this.condition.buildGFTree(context, true);
    // Both branches are built here before the node exists, so neither is skipped based on the
    // condition.
    GFNode thenGF = this.then.buildGFTree(context, markedForValueEvaluation);
    GFNode otherwiseGF = this.otherwise.buildGFTree(context, markedForValueEvaluation);

    return new GFIifNode(
        markedForValueEvaluation,
        this.instr,
        conditionGF,
        thenGF,
        otherwiseGF);
  }
}
