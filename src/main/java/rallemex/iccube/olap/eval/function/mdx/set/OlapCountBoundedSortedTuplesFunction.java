/*
 * Base for top-like set functions bounded by a count given as the second argument. With the lambda
 * at position 2, the parent's callback path ranks tuples in a collection sized to the evaluated
 * count, built by the subclass hook createSortedTuples. With only a set and a count,
 * evalForCluster skips sorting and hands the set and count to doEvalWithNoSorting.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapSortedVTuples;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFTopLikeApplyLambdaNode;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

public abstract class OlapCountBoundedSortedTuplesFunction extends OlapBoundedSortedTuplesFunction {
    /**
     * Two to four arguments: the set, the count read as a value, an optional lambda at position 2,
     * and an optional fourth one read by isExcludeEmpty.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 4) {
        @Override
        public boolean isLambda(int pos) {
            return pos == 2;
        }

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return switch (pos) {
                case 1 -> OlapFunctionArgumentType.VALUE;
                default -> super.getType(pos);
            };
        }
    };

    public OlapCountBoundedSortedTuplesFunction(String name) {
        super(name, ARGS);
    }

    protected abstract OlapNonScalarEntity doEvalWithNoSorting(OlapTupleSet set, int count);

    protected abstract OlapSortedVTuples createSortedTuples(GFContext context, Comparator<String> stringComparator, int n, boolean excludeEmpty);

    @Override
    protected @Nullable OlapSortedVTuples createSortedTuplesForCluster(GFContext context, GFFunctionArgs args, GFTopLikeApplyLambdaNode arg) {
        // A count of zero or less gives null, so the callback collects nothing and returns an
        // empty set; for example n = 0 leads straight to OlapSetFactory.empty() in onDone.
        int n = arg.getEvaluatedCount(context, args);
        if (n > 0) {
            boolean excludeEmpty = isExcludeEmpty(context, args);
            // The schema's localized string comparator is handed over so string values can be
            // ordered.
            return createSortedTuples(context, context.getSchema().getLocalizedStringComparator(), n, excludeEmpty);
        }
        return null;
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // Calls with three or more arguments are prepared through the lambda callback in the
        // parent, so only the two-argument form should reach this method.
        if (args.size() != 2) {
            throw new RuntimeException("internal error: " + getName() + "() : unexpected argument count [" + args.size() + "]");
        }
        int count = args.toInteger(context, 1);
        // A negative count such as -1 is reported as OUT_OF_RANGE on argument 1 with the
        // expectation ">= 0".
        if (count < 0) {
            return (OlapNonScalarEntity) args.onFunctionError(context, 1, OlapErrorCode.OUT_OF_RANGE, "count",
                count, ">= 0");
        }
        // A zero count returns early, before the set argument is evaluated.
        if (count == 0) {
            return OlapSetFactory.empty();
        }
        OlapTupleSet<? extends OlapTuple> set = args.toSet(context, 0, true);
        // A null set from toSet is treated as an empty result.
        if (set == null) {
            return OlapSetFactory.empty();
        }
        return doEvalWithNoSorting(set, count);
    }
}
