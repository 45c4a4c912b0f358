/*
 * Implements the StrToTuple MDX function as a string-to-entity conversion whose target type name
 * is "tuple". The base class drives evaluation through the callback built here. A parsed null
 * entity yields the value from asNull() instead of an empty result, and other entities are
 * converted to a tuple when they support it.
 */
package rallemex.iccube.olap.eval.function.mdx.tuple;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.IGFStrToFunctionCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.mdx.common.OlapNonScalarStrToFunction;

public class OlapStrToTupleFunction extends OlapNonScalarStrToFunction {
    public static final String NAME = "StrToTuple";

    public OlapStrToTupleFunction() {
        super(NAME);
    }

    @Override
    protected String getTargetTypeName() {
        return "tuple";
    }

    @Override
    protected IGFStrToFunctionCallback<OlapNonScalarEntity> createStrToCallback(GFFunctionArgs args, int argNb) {
        return new IGFStrToFunctionCallback<>() {
            @Override
            public OlapNonScalarEntity onEntityNull() {
                return asNull();
            }

            @Override
            public OlapNonScalarEntity onEntity(GFContext context, GFTupleEvaluator evaluator, GFContext constrainedContext, OlapEntity entity) {
                // The applicability test uses the outer context's prepare context while toTuple
                // uses the constrained one. Otherwise the base error handler is given argNb, and
                // its result is cast to a non-scalar entity.
                if (entity.isToTupleApplicable(context.getPrepareContext())) {
                    return entity.toTuple(constrainedContext.getPrepareContext());
                }
                return (OlapNonScalarEntity) onStrToFunctionConversionError(context, args, argNb, entity);
            }
        };
    }
}
