/*
 * Prepares an IsEmpty call for evaluation. It resolves and checks the function, then prepares each
 * argument. If that preparation fails with anything other than a stack overflow, it returns a
 * fallback prepared call built on the raw first argument. A stack overflow is still rethrown.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.eval.exception.OlapStackOverflowEvaluationException;
import rallemex.iccube.olap.eval.execinstr.OlapIsEmptyFalseFunctionCallPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapIsEmptyFunctionCallPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapIsEmptyInstrPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import org.jetbrains.annotations.Nullable;

public class OlapIsEmptyFunctionCallInstr extends OlapSingleArgFunctionCallInstr {

  public OlapIsEmptyFunctionCallInstr(OlapInstrLocationRange range, OlapFunctionCallInstr.Notation notation,
      OlapFunction function, OlapInstr arg) {
    super(range, notation, function, arg);
  }

  /**
   * If any argument fails to prepare, the arguments already prepared are dropped and the fallback
   * path is taken.
   */
  @Override
  protected @Nullable OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
    OlapFunction function = resolveFunction(context);
    assertUsage(context, function);
    // Holds the unprepared arguments, which are passed to both the normal prepared call and the
    // fallback one.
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
      return new OlapIsEmptyFunctionCallPreparedInstr(this, args, function, pArgs);
    } catch (OlapException ex) {
      // downgrade to a constant :
      if (ex instanceof OlapStackOverflowEvaluationException) {
        // in case of a stack overflow, do propagate
        throw ex;
      }
      // Wraps the unprepared args[0], which exists because a single-argument call always has a
      // count of 1.
      OlapPreparedInstr[] pFallbackArgs = {new OlapIsEmptyInstrPreparedInstr(args[0])};
      return new OlapIsEmptyFalseFunctionCallPreparedInstr(this, args, function, pFallbackArgs);
    }
  }
}
