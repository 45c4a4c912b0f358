/*
 * Runs a string argument as an MDX expression and returns the set it names. Argument 0 is first
 * turned into MDX source text. A blank string is reported as an error. An unknown dimension,
 * hierarchy or entity, or an MDX null result, gives an empty set. Any other result must convert to
 * a set, or a type-mismatch error is raised.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

public class OlapNameToSetFunction extends OlapNonScalarEntityFunction {

  public static final String NAME = "NameToSet";

  /**
   * Position 0 is typed VALUE; every other position falls back to the base class type.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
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

  public OlapNameToSetFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    String memberName = args.toMdxStringExpression(context, 0);
    // A string that is empty or only whitespace is reported as MDX_EXPRESSION_EXPECTED against
    // argument 0, so it is never executed.
    if (memberName.trim().isEmpty()) {
      return onFunctionError(args.getErrorContext(context, 0), OlapErrorCode.MDX_EXPRESSION_EXPECTED);
    }

    OlapEntity indirectExpressionValue;
    try {
      indirectExpressionValue = args.executeNameToSetMdxExpression(context, this, 0,
          memberName,
          "name-to-set-?");
    } catch (OlapException ex) {
      // Only these two codes are turned into an empty result; any other OlapException is rethrown
      // unchanged.
      if (ex.isCausedBy(OlapErrorCode.UNKNOWN_DIMENSION_HIERARCHY) //
          || ex.isCausedBy(OlapErrorCode.UNKNOWN_ENTITY)) {
        // When member is unknown, we return empty set
        return OlapSetFactory.empty();
      }
      throw ex;
    }
    // An MDX null result is also treated as an empty set rather than as an error.
    if (indirectExpressionValue.isMdxNull()) {
      return OlapSetFactory.empty();
    }

    // A null here means the value could not be read as a set, so control falls through to the
    // mismatch error. That error reports "member" as the expected type, together with the value's
    // friendly type name.
    OlapTupleSet<?> asSet = args.toNameSetIfApplicable(context, indirectExpressionValue);
    if (asSet != null) {
      return asSet;
    }

    return args.onFunctionArgTypeMismatchError(context, 0, "member", indirectExpressionValue.getFriendlyTypeName());
  }

}
