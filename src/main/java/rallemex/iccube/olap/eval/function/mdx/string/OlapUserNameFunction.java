package rallemex.iccube.olap.eval.function.mdx.string;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

/**
 * UserName: the name of the user running the request.
 */
public class OlapUserNameFunction extends OlapScalarEntityFunction {
  public static final String NAME = "UserName";

  /**
   * Takes no arguments; the value depends only on the user running the request.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(0);

  public OlapUserNameFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    // Cached results are shared by the users of a role, so a result holding a user name is not
    // cached.
    args.doNotUseResultCache(context);
    return new OlapStringEntity<>(args.getUserName(context));
  }
}
