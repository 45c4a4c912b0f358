/*
 * Base for MDX string-to-entity functions whose result is a non-scalar entity. evalForCluster
 * reads argument 0 as MDX expression text and rejects it if it is blank. It turns constrained mode
 * on when the optional second argument is present, then hands the text to the argument executor
 * with a callback built by the subclass. Subclasses give the target type name and the callback;
 * onStrToFunctionConversionError is there for them to report a result of the wrong kind.
 */
package rallemex.iccube.olap.eval.function.mdx.common;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.impl.IGFStrToFunctionCallback;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

public abstract class OlapNonScalarStrToFunction extends OlapNonScalarEntityFunction {
    /**
     * One or two arguments: position 0 is a value holding the expression text, position 1 is an
     * option, and any other position keeps the inherited type.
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

    public OlapNonScalarStrToFunction(String name) {
        super(name, ARGS);
    }

    protected abstract String getTargetTypeName();

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        String expr = args.toMdxStringExpression(context, 0);

        // Whitespace counts as empty, so text such as "   " is reported as MDX_EXPRESSION_EXPECTED
        // at argument 0 before anything is executed.
        if (expr.trim().isEmpty()) {
            return onFunctionError(args.getErrorContext(context, 0), OlapErrorCode.MDX_EXPRESSION_EXPECTED);
        }

        boolean constrained = false;

        // When a second argument is given it is read as the CONSTRAINED option, and its presence
        // alone sets constrained; the value toOption returns is not used.
        if (!args.isMissingArg(1)) {
            args.toOption(context, 1, OlapOption.CONSTRAINED);
            constrained = true;
        }

        // The callback is created for argument 0, the argument that holds the expression text.
        OlapNonScalarEntity entity = args.executeStrToMdxExpression(context, constrained, this, 0, expr, "str-to-?", createStrToCallback(args, 0));
        return entity;
    }

    /**
     * Builds a type-mismatch error for argument argNb that names the subclass's target type and
     * the friendly type name of the entity actually obtained; the generic return lets a caller
     * return it as whatever type it needs.
     */
    protected <T> T onStrToFunctionConversionError(GFContext context, GFFunctionArgs args, int argNb, OlapEntity entity) {
        return args.onFunctionArgTypeMismatchError(context, argNb, getTargetTypeName(), entity.getFriendlyTypeName());
    }

    protected abstract IGFStrToFunctionCallback<OlapNonScalarEntity> createStrToCallback(GFFunctionArgs args, int argNb);
}
