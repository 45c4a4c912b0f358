/*
 * Implements the StrToSet MDX function as a string-to-entity conversion whose target type name is
 * "set". The base class runs the evaluation and calls back into the callback built here. A parsed
 * null entity yields an empty set. Any other entity becomes a set when it supports that; otherwise
 * it is reported as a conversion error.
 */
package rallemex.iccube.olap.eval.function.mdx.tuple;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.IGFStrToFunctionCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.mdx.common.OlapNonScalarStrToFunction;

public class OlapStrToSetFunction extends OlapNonScalarStrToFunction {
    public static final String NAME = "StrToSet";

    public OlapStrToSetFunction() {
        super(NAME);
    }

    @Override
    protected String getTargetTypeName() {
        return "set";
    }

    @Override
    protected IGFStrToFunctionCallback<OlapNonScalarEntity> createStrToCallback(GFFunctionArgs args, int argNb) {
        return new IGFStrToFunctionCallback<>() {
            @Override
            public OlapNonScalarEntity onEntityNull() {
                return OlapSetFactory.empty();
            }

            @Override
            public OlapNonScalarEntity onEntity(GFContext context, GFTupleEvaluator evaluator, GFContext constrainedContext, OlapEntity entity) {
                // Applicability is checked against the outer context, but the conversion itself
                // uses the constrained context. On failure the error handler receives the argument
                // index argNb, and its result is cast to a non-scalar entity.
                if (entity.isToSetApplicable(context.getPrepareContext())) {
                    return entity.toSet(constrainedContext.getPrepareContext());
                }
                return (OlapNonScalarEntity) onStrToFunctionConversionError(context, args, argNb, entity);
            }
        };
    }
}
