/*
 * Implements StrToMember on the shared string-to-entity base class, which turns the string
 * argument into an entity and reports it through the callback built here. The callback returns the
 * MDX null for a null entity or for an entity that resolves to no member. It returns the member
 * when member conversion applies, and otherwise passes the entity to the base class
 * conversion-error hook.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.IGFStrToFunctionCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.function.mdx.common.OlapNonScalarStrToFunction;

public class OlapStrToMemberFunction extends OlapNonScalarStrToFunction {

    /** The NAME. */
    public static final String NAME = "StrToMember";

    /**
     * Instantiates a new olap StrToMember function.
     */
    public OlapStrToMemberFunction() {
        super(NAME);
    }

    @Override
    protected String getTargetTypeName() {
        return "member";
    }

    @Override
    protected IGFStrToFunctionCallback<OlapNonScalarEntity> createStrToCallback(final GFFunctionArgs args, final int argNb) {
        return new IGFStrToFunctionCallback<>() {

            @Override
            public OlapNonScalarEntity onEntityNull() {
                return asNull();
            }

            @Override
            public OlapNonScalarEntity onEntity(final GFContext context, final GFTupleEvaluator evaluator, final GFContext contextConstrained, final OlapEntity entity) {
                // Applicability is tested with the unconstrained context's prepare context, while
                // the conversion on the next line uses the constrained context.
                if (entity.isToMemberApplicable(context.getPrepareContext())) {
                    OlapMember member = entity.toNullableMember(contextConstrained.getPrepareContext());
                    // A convertible entity that names no member is handled exactly like a null
                    // entity.
                    if (member == null) {
                        return onEntityNull();
                    }
                    return member;
                }

                // The error hook's result is cast to the callback's result type.
                return (OlapNonScalarEntity) onStrToFunctionConversionError(context, args, argNb, entity);
            }
        };
    }
}
