/*
 * Implements Subset(set, start[, count]). Evaluation converts the first argument to a set and
 * passes start and count to set.subset. getLambdaLimit gives the evaluator an upper bound on how
 * many tuples are needed, but only when both numbers are literals.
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

public class OlapSubsetFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "Subset";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return switch (pos) {
                case 1, 2 -> OlapFunctionArgumentType.VALUE;
                default -> super.getType(pos);
            };
        }
    };

    public OlapSubsetFunction() {
        super(NAME, ARGS);
    }

    @Override
    public int getLambdaLimit(OlapInstr[] args) {
        if (args.length >= 3) {
            OlapInstr start = args[1];
            if (start instanceof OlapLongLiteralInstr startI) {
                int startV = startI.getValue().intValue();
                if (startV < 0) {
                    return 0;
                }
                OlapInstr count = args[2];
                if (count instanceof OlapLongLiteralInstr countI) {
                    int countV = countI.getValue().intValue();
                    if (countV < 0) {
                        return 0;
                    }
                    return startV + countV;
                }
            }
        }
        return -1;
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // A null set from this conversion results in an empty set, not an error.
        OlapTupleSet set = args.toSet(context, 0, true);
        if (set == null) {
            return OlapSetFactory.empty();
        }

        int start = args.toInteger(context, 1);

        // When the count argument is absent, -1 is what set.subset receives. An explicit negative
        // count instead returns an empty set before subset is called, and start is passed on
        // without being checked here.
        int count = -1;
        if (!args.isMissingArg(2)) {
            count = args.toInteger(context, 2);
            if (count < 0) {
                return OlapSetFactory.empty();
            }
        }

        return set.subset(start, count);
    }
}
