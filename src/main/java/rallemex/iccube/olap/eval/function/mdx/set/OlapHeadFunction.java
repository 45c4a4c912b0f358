/*
 * Evaluates the set argument and an optional count, and returns the leading tuples through the
 * set's own head method. A null set gives an empty set before the count is read. getLambdaLimit
 * gives the planner a bound on how many tuples are needed, worked out from the unevaluated
 * argument instructions.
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
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.literal.OlapLongLiteralInstr;

/**
 * Head(set [, count]): the first count tuples of the set; count defaults to 1.
 */
public class OlapHeadFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "Head";

    /**
     * One or two arguments are accepted. Position 1, the count, is declared a VALUE so that it is
     * read as a number.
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

    public OlapHeadFunction() {
        super(NAME, ARGS);
    }

    /**
     * The set needs no more tuples than the count when it is a literal (1 when omitted); a
     * negative count needs none.
     */
    @Override
    public int getLambdaLimit(OlapInstr[] args) {
        // With only the set given, the count defaults to 1, so one tuple is enough.
        if (args.length < 2) {
            return 1;
        }
        // Only a long literal can be read before evaluation. Head(s, 5) gives 5 and Head(s, -3)
        // gives 0 through Math.max. A count that is any other expression gives -1.
        if (args[1] instanceof OlapLongLiteralInstr countI) {
            return Math.max(0, countI.getValue().intValue());
        }
        return -1;
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapTupleSet set = args.toSet(context, 0, true);
        if (set == null) {
            return OlapSetFactory.empty();
        }

        // The default of 1 here matches the limit of 1 that getLambdaLimit reports when the count
        // is omitted.
        int count = args.isMissingArg(1) ? 1 : args.toInteger(context, 1);
        return set.head(count);
    }
}
