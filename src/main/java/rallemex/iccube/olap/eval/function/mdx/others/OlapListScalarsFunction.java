/*
 * Evaluates every argument as a scalar and returns them, in argument order, as one list scalar.
 */
package rallemex.iccube.olap.eval.function.mdx.others;

import rallemex.iccube.olap.entity.scalar.OlapListScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

public class OlapListScalarsFunction extends OlapScalarEntityFunction
{
  public static final String NAME = "ListScalars";

  public OlapListScalarsFunction()
  {
    super(NAME, ARGS);
  }

  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
  {
    // The array is sized from the actual argument count, so one slot is filled per argument.
    OlapScalarEntity[] scalars = new OlapScalarEntity[args.size()];

    for (int ii = 0; ii < scalars.length; ii++) {
      scalars[ii] = args.toValue(context, ii, "scalar");
    }

    return new OlapListScalarEntity<>(scalars);
  }

  /**
   * Accepts one argument up to Integer.MAX_VALUE arguments, and every position is a value.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, Integer.MAX_VALUE)
  {
    @Override
    public OlapFunctionArgumentType getType(int pos)
    {
      return OlapFunctionArgumentType.VALUE;
    }
  };
}
