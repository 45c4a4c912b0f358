/*
 * Holds STR, a one-argument plugin function that returns the String.valueOf text of any value,
 * with null giving Integer 0 instead of a string. OneArg's final doEval unwraps args[0] and calls
 * evaluate, which here throws no checked exception.
 */
package rallemex.iccube.plugin.olapfunctions.excel;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.plugin.function.OlapPluginEvaluationException;
import rallemex.iccube.plugin.function.OlapPluginUserJavaFunction;

public class OlapVBExcelMiscFunctions {

  public static final OlapPluginUserJavaFunction STR = new OneArg() {
    protected Object evaluate(Object d) {
      if (d == null) {
        return 0;
      }
      return String.valueOf(d);
    }
  };

  public static abstract class OneArg extends OlapPluginUserJavaFunction {
    protected OneArg() {
      super(1, Object.class);
    }

    public final Object doEval(GFContext context, Object[] args) throws OlapPluginEvaluationException {
      return evaluate(args[0]);
    }

    protected abstract Object evaluate(Object d);
  }
}
