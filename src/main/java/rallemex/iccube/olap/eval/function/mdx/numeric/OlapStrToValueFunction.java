/*
 * Supplies the StrToValue function, which turns an entity resolved from a string argument into a
 * scalar value. The base class performs the string-to-entity step and hands each outcome to the
 * callback built here. A missing entity becomes an empty scalar, and an entity that supports value
 * conversion is converted. Anything else goes to the shared conversion-error handler.
 */
package rallemex.iccube.olap.eval.function.mdx.numeric;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.IGFStrToFunctionCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.mdx.common.OlapScalarStrToFunction;

public class OlapStrToValueFunction extends OlapScalarStrToFunction {

  public static final String NAME = "StrToValue";

  //----------------------------------------------------------------------------
  public OlapStrToValueFunction() {
    super(NAME);
  }

  //----------------------------------------------------------------------------
  protected String getTargetTypeName() {
    return "Scalar Entity";
  }

  //----------------------------------------------------------------------------
  protected IGFStrToFunctionCallback<OlapScalarEntity> createStrToCallback(GFFunctionArgs args, int argNb) {
    return new IGFStrToFunctionCallback<OlapScalarEntity>() {
      //----------------------------------------------------------------------------
      @Override
      public OlapScalarEntity onEntityNull() {
        return OlapStrToValueFunction.asEmpty();
      }

      //----------------------------------------------------------------------------
      @Override
      public OlapScalarEntity onEntity(GFContext context, GFTupleEvaluator evaluator, GFContext constrainedContext, OlapEntity entity) {
        // Entity must be applicable to value
        if (entity.isToValueApplicable(context, evaluator)) {
          // Applicability is tested against the outer context, but the value itself is read from
          // the constrained context the caller passes in.
          return entity.toValue(constrainedContext, evaluator);
        }
        // Because of the cast, the error handler has to return a scalar entity or throw; any other
        // entity type fails here with a ClassCastException.
        return (OlapScalarEntity) onStrToFunctionConversionError(context, args, argNb, entity);
      }
    };
  }
}
