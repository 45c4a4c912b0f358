/*
 * Function standing in for a declared function parameter. It takes the parameter's name, and its
 * prepared call carries the parameter so it can be used at evaluation.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapUnresolvedFunctionCallPreparedInstr;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunctionParameter;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

public class OlapUnresolvedFunction extends OlapEntityFunction {

  private final OlapDeclaredFunctionParameter param;

  public OlapUnresolvedFunction(OlapDeclaredFunctionParameter param) {
    // The argument range is given as 0 to Integer.MAX_VALUE.
    super(param.getName(), new OlapFunctionArgs(0, Integer.MAX_VALUE));
    this.param = param;
  }

  public OlapDeclaredFunctionParameter getParam() {
    return param;
  }

  @Override
  protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr,
      OlapInstr[] args, OlapPreparedInstr[] pArgs) {
    // The parameter is handed to the prepared call together with the raw and prepared arguments.
    return new OlapUnresolvedFunctionCallPreparedInstr(callInstr, args, this, pArgs, param);
  }
}
