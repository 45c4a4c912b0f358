/*
 * Represents a function call holding any number of argument instructions. Each argument is made a
 * child of the call, and visitors walk into every argument in order. Arguments are reached by
 * position, and the function is fixed when the call is built.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

/** function instr with several arguments terms */
public class OlapMultiArgFunctionCallInstr extends OlapFunctionCallInstr {

  private final OlapFunction function;
  private final OlapInstr[] args;

  /**
   * Sets this call as the parent of every argument, which lets an argument later find its
   * enclosing call. The given array is kept as is.
   */
  public OlapMultiArgFunctionCallInstr(OlapInstrLocationRange range, OlapFunctionCallInstr.Notation notation,
      OlapFunction function, OlapInstr... args) {
    super(range, notation, function.getName());
    this.function = function;
    this.args = args;
    for (OlapInstr arg : args) {
      arg.setParent(this);
    }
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
  public void accept(OlapInstrVisitor v) {
    // Arguments are visited in array order, and only when visit returns true for this call.
    if (v.visit(this)) {
      for (OlapInstr arg : args) {
        arg.accept(v);
      }
    }
  }

  @Override
  public int getArgCount() {
    return args.length;
  }

  @Override
  public OlapInstr getArg(int pos) {
    // Any position outside 0 to length-1 throws. For example, with 2 arguments, getArg(2) and
    // getArg(-1) both fail.
    if (pos >= 0 && pos < args.length) {
      return args[pos];
    }
    throw new CdProgrammingException("Missing argument [" + pos + "]");
  }

  @Override
  public int getLambdaLimit() {
    // The function computes the limit from the raw argument instructions, not prepared ones.
    return function.getLambdaLimit(args);
  }

  @Override
  protected OlapFunction resolveFunction(IOlapPrepareContext context) {
    return function;
  }
}
