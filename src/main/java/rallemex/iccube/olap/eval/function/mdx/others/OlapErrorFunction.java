/*
 * Defines the Error function, which always ends in the function-error handler with the
 * MDX_ERROR_FUNCTION code, passing an optional user message. The result is whatever the argument
 * helper's onFunctionError returns.
 */
package rallemex.iccube.olap.eval.function.mdx.others;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapEntityFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

public class OlapErrorFunction extends OlapEntityFunction {
  public static final String NAME = "Error";
  /**
   * Zero or one argument; the single optional argument is the message value.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(0, 1) {
    @Override
    public OlapFunctionArgumentType getType(int pos) {
      switch (pos) {
        case 0:
          return OlapFunctionArgumentType.VALUE;
        default:
          return super.getType(pos);
      }
    }
  };

  public OlapErrorFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    // With no argument the error is still reported, with an empty message.
    if (args.isMissingArg(0)) {
      return args.onFunctionError(context, OlapErrorCode.MDX_ERROR_FUNCTION, "");
    }
    // The message argument is turned into a string before being handed to the error handler.
    String message = args.toString(context, 0);
    return args.onFunctionError(context, OlapErrorCode.MDX_ERROR_FUNCTION, message);
  }
}
