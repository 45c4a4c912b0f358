/*
 * Defines the zero-argument CurrentValue function, which returns the scalar that the evaluation
 * context holds as its current value, without reading any arguments.
 */
package rallemex.iccube.olap.eval.function.mdx.others;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

public class OlapCurrentValueFunction extends OlapScalarEntityFunction {
  public static final String NAME = "CurrentValue";
  /**
   * No arguments are accepted.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(0);

  public OlapCurrentValueFunction() {
    super(NAME, ARGS);
  }

  /**
   * Lets subclasses reuse the same evaluation under another name or argument layout.
   */
  protected OlapCurrentValueFunction(String name, OlapFunctionArgs args) {
    super(name, args);
  }

  @Override
  public OlapScalarEntity<?> evalForCluster(GFContext context, GFFunctionArgs args) {
    // The result comes straight from the context, so it depends entirely on what the caller has
    // set as current value there.
    return context.getCurrentValue();
  }
}
