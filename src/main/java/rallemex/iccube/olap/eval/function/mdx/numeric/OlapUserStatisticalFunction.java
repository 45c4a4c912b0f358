/*
 * Exposes a plugin-provided one-expression statistical function under a name chosen by the caller.
 * The numeric statistical base asks createCalculator for a calculator, which comes straight from
 * the plugin object. The description is returned exactly as given at construction.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.iccube.plugin.function.OlapPluginOneExprStatFunctions;
import rallemex.iccube.plugin.function.OlapSetCalculatorOneExpression;

public class OlapUserStatisticalFunction extends OlapBaseNumericStatisticalFunction {

  private final OlapPluginOneExprStatFunctions function;
  private final String functionDescription;

  //----------------------------------------------------------------------------
  public OlapUserStatisticalFunction(String functionName, OlapPluginOneExprStatFunctions function, String functionDescription) {
    super(functionName);
    this.function = function;
    this.functionDescription = functionDescription;
  }

  //----------------------------------------------------------------------------
  protected OlapSetCalculatorOneExpression createCalculator(GFContext context, GFGenericApplyLambdaNode lambdaArg, GFFunctionArgs args) {
    // The context, lambda argument and function arguments are not used; whatever the plugin's
    // newInstance returns is handed back on every call.
    return function.newInstance();
  }

  //----------------------------------------------------------------------------
  public String getDescription() {
    return functionDescription;
  }
}
