/*
 * Registers the CompactSetX function as a variant of the compact-set function, differing only by
 * calling the shared doEvalForCluster with its flag set to true.
 */
package rallemex.iccube.olap.eval.function.mdx.others;

import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;

public class OlapCompactSetXFunction extends OlapCompactSetFunction {
  public static final String NAME = "CompactSetX";

  public OlapCompactSetXFunction() {
    super(NAME);
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    return doEvalForCluster(context, args, true);
  }
}
