/*
 * Resolves an MDX string to a member and returns the schema's validate-member marker member
 * whenever that fails. evalForCluster wraps the work so that any exception is logged and replaced
 * by the marker. unsafeEvalForCluster handles a single string argument, skips blank strings, and
 * runs the string through the string-to-MDX executor with a callback that turns the resolved
 * entity into a member. Each failure path logs its reason at info level on the MDX evaluation
 * logger before returning the marker.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.IGFStrToFunctionCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxNavigationFunction;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;

public class OlapValidateMemberFunction extends OlapMdxNavigationFunction
{
    public static final String NAME = "ValidateMember";

    /**
     * Every position, including the optional second one, is evaluated as a value.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2)
    {
        @Override
        public OlapFunctionArgumentType getType(int pos)
        {
            return OlapFunctionArgumentType.VALUE;
        }
    };

    public OlapValidateMemberFunction()
    {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
    {
        try {
            // Catching Exception makes a failing expression yield the marker rather than an error.
            // Error subclasses are not caught here.
            return unsafeEvalForCluster(context, args);
        } catch (Exception ex) {
            OlapLoggers.MDX_EVALUATION.info("[mdx] validateMember : exception", ex);
            return marker(context);
        }
    }

    private OlapNonScalarEntity unsafeEvalForCluster(GFContext context, GFFunctionArgs args)
    {
        int count = args.getArgLength();
        // Only the one-argument form is handled. With two arguments the second is never read, and
        // control reaches the unexpected-count log and the marker.
        if (count == 1) {
            String expr = args.toMdxStringExpression(context, 0);
            // A blank or whitespace-only string is not executed at all.
            if (expr.trim().isEmpty()) {
                OlapLoggers.MDX_EVALUATION.info("[mdx] validateMember : empty expression");
                return marker(context);
            }

            OlapLoggers.MDX_EVALUATION.info("[mdx] validateMember : validating [" + expr + "]");
            return args.executeStrToMdxExpression(context, true, this, 0, expr, "validate-member-?",
                    new IGFStrToFunctionCallback<OlapNonScalarEntity>() {
                        @Override
                        public OlapNonScalarEntity onEntityNull()
                        {
                            OlapLoggers.MDX_EVALUATION.info("[mdx] validateMember : null entity");
                            return marker(context);
                        }

                        @Override
                        public OlapNonScalarEntity onEntity(GFContext context, GFTupleEvaluator tupleEvaluator,
                                GFContext evalContext, OlapEntity entity)
                        {
                            // Applicability is tested with the callback's context, but the member
                            // is read through evalContext's prepare context. An applicable entity
                            // that still yields no member gets the marker.
                            if (entity.isToMemberApplicable(context.getPrepareContext())) {
                                OlapMember member = entity.toNullableMember(evalContext.getPrepareContext());
                                if (member == null) {
                                    OlapLoggers.MDX_EVALUATION.info("[mdx] validateMember : null member ["
                                            + entity.getFriendlyTypeName() + "] [" + entity + "]");
                                    return marker(context);
                                }
                                return member;
                            }
                            // An entity that cannot become a member is logged with its type name
                            // and value and mapped to the marker.
                            OlapLoggers.MDX_EVALUATION.info("[mdx] validateMember : not a member ["
                                    + entity.getFriendlyTypeName() + "] [" + entity + "]");
                            return marker(context);
                        }
                    });

        }
        OlapLoggers.MDX_EVALUATION.info("[mdx] validateMember : unexpected arg. count [" + count + "]");
        return marker(context);
    }

    /**
     * Looked up from the schema on each call through getOrCreateValidateMemberMarker; every
     * failure path shares this lookup.
     */
    private OlapMember marker(GFContext context)
    {
        OlapSchema schema = context.getSchema();
        return schema.getOrCreateValidateMemberMarker();
    }

}
