/*
 * Reads the first argument as an integer and returns whatever set the argument accessor holds for
 * that axis number of the running query.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

/**
 * Axis(n): returns the set on axis n of the query; an axis that does not exist is an error.
 */
public class OlapAxisFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "Axis";

    /**
     * Position 0 is declared a VALUE, so the argument is taken as a plain value that toInteger can
     * read. Every other position keeps the type inherited from the base argument description.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return switch (pos) {
                case 0 -> OlapFunctionArgumentType.VALUE;
                default -> super.getType(pos);
            };
        }
    };

    public OlapAxisFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // No range check is made here. The integer is handed unchanged to getAxis, which does the
        // lookup.
        int number = args.toInteger(context, 0);
        return args.getAxis(context, number);
    }
}
