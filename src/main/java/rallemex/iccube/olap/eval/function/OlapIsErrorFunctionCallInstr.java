/*
 * Prepares an IsError call for evaluation. It resolves and checks the function, then prepares each
 * argument. If preparation throws an OlapException that is not a stack overflow, it returns a
 * fallback prepared call that wraps the raw first argument. A stack overflow is rethrown.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.eval.exception.OlapStackOverflowEvaluationException;
import rallemex.iccube.olap.eval.execinstr.OlapIsErrorFunctionCallPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapIsErrorInstrPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapIsErrorTrueFunctionCallPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import org.jetbrains.annotations.Nullable;

public class OlapIsErrorFunctionCallInstr extends OlapSingleArgFunctionCallInstr {

  public OlapIsErrorFunctionCallInstr(OlapInstrLocationRange range, OlapFunctionCallInstr.Notation notation,
      OlapFunction function, OlapInstr arg) {
    super(range, notation, function, arg);
  }

  /**
   * If any argument fails to prepare, everything prepared so far is discarded and only the
   * fallback below is returned.
   */
  @Override
  protected @Nullable OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
    OlapFunction function = resolveFunction(context);
    assertUsage(context, function);
    // Keeps the raw argument instructions, which both the normal result and the fallback result
    // receive.
    OlapInstr[] args = new OlapInstr[getArgCount()];
    for (int ii = 0; ii < args.length; ii++) {
      args[ii] = getArg(ii);
    }
    try {
      // prepare normally :
      OlapPreparedInstr[] pArgs = new OlapPreparedInstr[args.length];
      for (int ii = 0; ii < pArgs.length; ii++) {
        OlapPreparedInstr pArg = args[ii].prepare(context);
        pArgs[ii] = pArg;
      }
      return new OlapIsErrorFunctionCallPreparedInstr(this, args, function, pArgs);
    } catch (OlapException ex) {
      // downgrade to a constant :
      if (ex instanceof OlapStackOverflowEvaluationException) {
        // in case of a stack overflow, do propagate
        throw ex;
      }
      // args[0] is always present because getArgCount() of a single-argument call is 1.
      OlapPreparedInstr[] pFallbackArgs = {new OlapIsErrorInstrPreparedInstr(args[0])};
      return new OlapIsErrorTrueFunctionCallPreparedInstr(this, args, function, pFallbackArgs);
    }
  }
}
