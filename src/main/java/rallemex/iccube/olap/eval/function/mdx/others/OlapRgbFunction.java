/*
 * Builds one packed RGB integer either from a single hex color string, in #RGB or #RRGGBB form, or
 * from three integer components, picking the path by the argument count. Any other count is
 * reported through onFunctionArgSizeError.
 */
package rallemex.iccube.olap.eval.function.mdx.others;

import rallemex.common.mdx.CdMdxColorUtils;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

import java.awt.Color;

public class OlapRgbFunction extends OlapScalarEntityFunction
{
  public static final String NAME = "RGB";

  public OlapRgbFunction()
  {
    super(NAME, ARGS);
  }

  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
  {
    if (args.size() == 1) {
      return evalForString(context, args);
    }

    if (args.size() == 3) {
      return evalForIntegers(context, args);
    }

    return (OlapScalarEntity) args.onFunctionArgSizeError(context);
  }

  protected OlapScalarEntity evalForString(GFContext context, GFFunctionArgs args)
  {
    String value = args.toString(context, 0, true);

    // A null string gives the empty result, not an error.
    if (value == null) {
      return asEmpty();
    }

    // Surrounding spaces are trimmed before the length check, so " #abc " counts as length 4.
    value = value.trim();

    int length = value.length();

    // Only 4 or 7 characters are allowed, matching #RGB and #RRGGBB.
    if (length != 4 && length != 7) {
      return (OlapScalarEntity) args.onFunctionError(context, OlapErrorCode.RGB_INVALID_VALUE, value);
    }

    try {
      // expand the short form #RGB to #RRGGBB
      if (length == 4) {
        // Each digit of the short form is doubled: "#abc" becomes "#a" + "a" + "bb" + "cc", which
        // is "#aabbcc".
        value = value.substring(0, 2)
            + value.charAt(1)
            + value.charAt(2)
            + value.charAt(2)
            + value.charAt(3)
            + value.charAt(3);
      }

      // Invalid digits make Color.decode throw NumberFormatException, which is reported below with
      // the trimmed value, already expanded for the short form.
      Color c = Color.decode(value);

      // The decoded components are packed again through CdMdxColorUtils.rgb, so both input forms
      // share one packing.
      int rgb = CdMdxColorUtils.rgb(c.getRed(), c.getGreen(), c.getBlue());
      return new OlapNumericEntity(rgb);
    }
    catch (NumberFormatException ex) {
      return (OlapScalarEntity) args.onFunctionError(context, OlapErrorCode.RGB_INVALID_VALUE, value);
    }
  }

  protected OlapScalarEntity evalForIntegers(GFContext context, GFFunctionArgs args)
  {
    // The components are passed straight to CdMdxColorUtils.rgb with no range check here.
    int r = args.toInteger(context, 0);
    int g = args.toInteger(context, 1);
    int b = args.toInteger(context, 2);

    int rgb = CdMdxColorUtils.rgb(r, g, b);
    return new OlapNumericEntity(rgb);
  }

  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 3)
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
