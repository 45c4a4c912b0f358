/*
 * Converts three numeric arguments, hue in degrees, saturation and value, into one packed RGB
 * integer through CdMdxColorUtils.hsv and returns it as a numeric scalar.
 */
package rallemex.iccube.olap.eval.function.mdx.others;

import rallemex.common.mdx.CdMdxColorUtils;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

public class OlapHsvFunction extends OlapScalarEntityFunction
{
  public static final String NAME = "HSV";

  public OlapHsvFunction()
  {
    super(NAME, ARGS);
  }

  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
  {
    double h = args.toDouble(context, 0);
    double s = args.toDouble(context, 1);
    double v = args.toDouble(context, 2);

    // Only the hue is rescaled, from degrees to a fraction: 180 becomes 0.5 and 360 becomes 1.0;
    // saturation and value are passed as given.
    int rgb = CdMdxColorUtils.hsv(h / 360, s, v);
    return new OlapNumericEntity(rgb);
  }

  /**
   * Exactly three arguments, all of them evaluated as values.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(3, 3)
  {
    @Override
    public OlapFunctionArgumentType getType(int pos)
    {
      return switch (pos) {
        case 0, 1, 2 -> OlapFunctionArgumentType.VALUE;
        default -> super.getType(pos);
      };
    }
  };
}
