/*
 * Represents a function call with no arguments. It keeps only the function and reports an argument
 * count of 0. Any argument lookup fails, and a visitor sees only the call itself.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

/** function instr with no argument term */
public class OlapNoArgFunctionCallInstr extends OlapFunctionCallInstr {

  private final OlapFunction function;

  public OlapNoArgFunctionCallInstr(OlapInstrLocationRange range, OlapFunctionCallInstr.Notation notation,
      OlapFunction function) {
    super(range, notation, function.getName());
    this.function = function;
  }

  @Override
  public String typeForError() {
    return "FUNCTION CALL";
  }

  @Override
  public boolean isSubCubeXyz() {
    return function.isSubCubeXyz();
  }

  @Override
  public int getArgCount() {
    return 0;
  }

  /**
   * Throws for every position, including 0, since the call has no arguments.
   */
  @Override
  public OlapInstr getArg(int pos) {
    throw new CdProgrammingException("Missing argument [" + pos + "]");
  }

  @Override
  protected OlapFunction resolveFunction(IOlapPrepareContext context) {
    return function;
  }

  /**
   * The result of visit is ignored because there are no children to descend into.
   */
  @Override
  public void accept(OlapInstrVisitor v) {
    v.visit(this);
  }

}
