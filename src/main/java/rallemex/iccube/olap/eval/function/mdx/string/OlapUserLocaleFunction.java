/*
 * Builds a string scalar from the full text form of the locale that the argument accessor gives
 * for the current request.
 */
package rallemex.iccube.olap.eval.function.mdx.string;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

/**
 * UserLocale: the locale of the request as a string, e.g. "en_US".
 */
public class OlapUserLocaleFunction extends OlapScalarEntityFunction {
  public static final String NAME = "UserLocale";

  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(0);

  public OlapUserLocaleFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    // Locale.toString joins language and country with an underscore, so de_CH gives "de_CH". A
    // locale with a language only gives just "de".
    return new OlapStringEntity<>(args.getLocale(context).toString());
  }
}
