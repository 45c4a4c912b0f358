/*
 * Evaluates the set argument and an optional count, and returns the trailing tuples through the
 * set's own tail method. A null set short-circuits to an empty set, and the count is only
 * evaluated after that check.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

/**
 * Tail(set [, count]): the last count tuples of the set; count defaults to 1.
 */
public class OlapTailFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "Tail";

    /**
     * One or two arguments are accepted. Position 1, the count, is declared a VALUE so that
     * toInteger can read it.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 2) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return switch (pos) {
                case 1 -> OlapFunctionArgumentType.VALUE;
                default -> super.getType(pos);
            };
        }
    };

    public OlapTailFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapTupleSet set = args.toSet(context, 0, true);
        if (set == null) {
            return OlapSetFactory.empty();
        }

        // With the set {a, b, c}, Tail(s) takes the default count of 1 and gives {c}. Tail(s, 2)
        // gives {b, c}.
        int count = args.isMissingArg(1) ? 1 : args.toInteger(context, 1);
        return set.tail(count);
    }
}
