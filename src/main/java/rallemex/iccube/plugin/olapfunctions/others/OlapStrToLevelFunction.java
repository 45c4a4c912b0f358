/*
 * Implements StrToLevel on top of the shared string-to-entity base, which resolves the string and
 * passes the outcome to the callback built here. A null resolution maps to the function's null
 * value. A level is returned as is, and any other entity is reported as a conversion error against
 * the argument number the callback was created for.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.IGFStrToFunctionCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.mdx.common.OlapNonScalarStrToFunction;

public class OlapStrToLevelFunction extends OlapNonScalarStrToFunction
{
    public static final String NAME = "StrToLevel";

    public OlapStrToLevelFunction()
    {
        super(NAME);
    }

    @Override
    protected String getTargetTypeName()
    {
        return "level";
    }

    @Override
    protected IGFStrToFunctionCallback<OlapNonScalarEntity> createStrToCallback(GFFunctionArgs args, final int argNb)
    {
        return new IGFStrToFunctionCallback<>() {
            @Override
            public OlapNonScalarEntity onEntityNull()
            {
                return asNull();
            }

            @Override
            public OlapNonScalarEntity onEntity(GFContext context, GFTupleEvaluator tupleEvaluator,
                    GFContext dataContext, OlapEntity entity)
            {
                // Only a level passes through unchanged; a member or hierarchy resolved from the
                // same string is not converted to a level.
                if (entity instanceof OlapLevel ret) {
                    return ret;
                }
                return (OlapNonScalarEntity) onStrToFunctionConversionError(context, args, argNb, entity);
            }
        };
    }
}
