/*
 * Scalar twin of the non-scalar string-to-entity base: evalForCluster reads argument 0 as MDX
 * expression text, rejects blank text, and treats a present second argument as the CONSTRAINED
 * option. It then runs the text through the argument executor with a subclass-built callback that
 * produces the scalar result. Subclasses name the target type and build the callback, and can call
 * onStrToFunctionConversionError when the evaluated entity is of the wrong kind.
 */
package rallemex.iccube.olap.eval.function.mdx.common;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.IGFStrToFunctionCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

public abstract class OlapScalarStrToFunction extends OlapScalarEntityFunction {
    /**
     * Accepts one or two arguments; position 0 is the expression text as a value, position 1 an
     * option, other positions the inherited type.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2) {
        @Override
        public boolean isOption(int pos) {
            return pos == 1;
        }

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

    public OlapScalarStrToFunction(String name) {
        super(name, ARGS);
    }

    protected abstract String getTargetTypeName();

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        String expr = args.toMdxStringExpression(context, 0);

        // Trimming first means blank text such as "  " fails with MDX_EXPRESSION_EXPECTED at
        // argument 0 instead of reaching execution.
        if (expr.trim().isEmpty()) {
            return onFunctionError(args.getErrorContext(context, 0),  OlapErrorCode.MDX_EXPRESSION_EXPECTED);
        }

        boolean constrained = false;

        // Any second argument must read as the CONSTRAINED option and switches constrained mode
        // on; toOption's result is discarded.
        if (!args.isMissingArg(1)) {
            args.toOption(context, 1, OlapOption.CONSTRAINED);
            constrained = true;
        }

        // The callback is made for argument 0, the argument carrying the text.
        OlapScalarEntity entity = args.executeStrToMdxExpression(context, constrained, this, 0, expr, "str-to-?", createStrToCallback(args, 0));
        return entity;
    }

    /**
     * Reports a mismatch at argument argNb using the subclass's target type name and the friendly
     * type name of the entity that came back; generic so callers can return it directly.
     */
    protected <T> T onStrToFunctionConversionError(GFContext context, GFFunctionArgs args, int argNb, OlapEntity entity) {
        return args.onFunctionArgTypeMismatchError(context, argNb, getTargetTypeName(), entity.getFriendlyTypeName());
    }

    protected abstract IGFStrToFunctionCallback<OlapScalarEntity> createStrToCallback(GFFunctionArgs args, int argNb);
}
