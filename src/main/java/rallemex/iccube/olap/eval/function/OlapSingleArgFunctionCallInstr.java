/*
 * Represents a function call with exactly one argument. The constructor makes the argument a child
 * of the call. Position 0 is the only valid lookup, and visitors descend into the argument only
 * when visit returns true for the call.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

/** function instr with one operand term */
public class OlapSingleArgFunctionCallInstr extends OlapFunctionCallInstr {

  private final OlapFunction function;
  /**
   * Protected and not final, so subclasses can read it directly. It is set only through setupArg.
   */
  protected OlapInstr arg;

  public OlapSingleArgFunctionCallInstr(OlapInstrLocationRange range, OlapFunctionCallInstr.Notation notation,
      OlapFunction function, OlapInstr arg) {
    super(range, notation, function.getName());
    this.function = function;
    setupArg(arg);
  }

  @Override
  public String typeForError() {
    return "FUNCTION CALL";
  }

  @Override
  public boolean isSubCubeXyz() {
    return function.isSubCubeXyz();
  }

  /**
   * Stores the argument and points its parent back at this call. Outer-call lookups such as the
   * limit preparation rely on that parent link.
   */
  private void setupArg(OlapInstr instr) {
    arg = instr;
    arg.setParent(this);
  }

  @Override
  public int getArgCount() {
    return 1;
  }

  @Override
  public OlapInstr getArg(int pos) {
    // Only position 0 exists. getArg(1) or getArg(-1) throws.
    if (pos != 0) {
      throw new CdProgrammingException("Missing argument [" + pos + "]");
    }
    return arg;
  }

  @Override
  protected OlapFunction resolveFunction(IOlapPrepareContext context) {
    return function;
  }

  @Override
  public void accept(OlapInstrVisitor v) {
    // The argument is visited only when visit returns true for this call.
    if (v.visit(this)) {
      arg.accept(v);
    }
  }

}
