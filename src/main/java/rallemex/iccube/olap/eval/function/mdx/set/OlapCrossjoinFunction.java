/*
 * Implements Crossjoin over set arguments: each non-missing argument is evaluated as a set, and
 * the sets are combined by a crossjoin iterator that is wrapped as the result set. When no set
 * remains the result is MDX null, and exactly one set is an error.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.ArrayList;
import java.util.List;

public class OlapCrossjoinFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "Crossjoin";
    /**
     * No practical upper bound on the number of arguments.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(
        1, Integer.MAX_VALUE);

    public OlapCrossjoinFunction() {
        super(NAME, ARGS);
    }


    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        List<OlapTupleSet<?>> argsAsSets = evalArgumentsAsSets(context, args);
        if (argsAsSets.isEmpty()) {
            return asNull();
        }
        // Only one set left, as in Crossjoin(a), reports UNEXPECTED_SET_COUNT.
        if (argsAsSets.size() <= 1) {
            return (OlapNonScalarEntity) onFunctionError(
                args.getErrorContext(context), OlapErrorCode.UNEXPECTED_SET_COUNT);
        }
        // The list keeps the arguments in their original order, minus the missing ones.
        var iterator = OlapIteratorFactory.crossjoin(context, args, true,
            argsAsSets);
        return OlapSetFactory.instance(iterator);
    }

    private List<OlapTupleSet<?>> evalArgumentsAsSets(GFContext context, GFFunctionArgs args) {
        List<OlapTupleSet<?>> argsAsSets = new ArrayList<>();
        for (int idx = 0; idx < args.size(); idx++) {
            // Missing arguments are skipped, so list positions can differ from argument positions.
            if (!args.isMissingArg(idx)) {
                OlapTupleSet<? extends OlapTuple> set = args.toSet(context, idx, true);
                argsAsSets.add(set);
            }
        }
        return argsAsSets;
    }
}
