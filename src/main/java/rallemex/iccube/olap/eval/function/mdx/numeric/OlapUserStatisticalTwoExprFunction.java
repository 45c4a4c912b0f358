/*
 * Exposes a plugin-provided two-expression statistical function under a name chosen by the caller,
 * using the argument signature ARGS declared by the two-expression base. Calculators come from the
 * plugin object, and the description is returned as given.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.plugin.function.OlapPluginTwoExprStatFunctions;
import rallemex.iccube.plugin.function.OlapSetCalculatorTwoExpression;

public class OlapUserStatisticalTwoExprFunction extends OlapBaseStatisticalTwoExprFunction {

  private final OlapPluginTwoExprStatFunctions function;
  private final String functionDescription;

  //----------------------------------------------------------------------------
  public OlapUserStatisticalTwoExprFunction(String functionName, OlapPluginTwoExprStatFunctions function, String functionDescription) {
    super(functionName, ARGS);
    this.function = function;
    this.functionDescription = functionDescription;
  }

  //----------------------------------------------------------------------------
  @Override
  protected OlapSetCalculatorTwoExpression createCalculator() {
    // The base calls this without arguments, and each call delegates to the plugin's newInstance.
    return function.newInstance();
  }

  //----------------------------------------------------------------------------
  public String getDescription() {
    return functionDescription;
  }
}
