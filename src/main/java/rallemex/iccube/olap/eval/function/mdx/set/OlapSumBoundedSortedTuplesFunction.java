/*
 * Base class for bounded sorted-tuple functions called as (set, value, lambda[, fourth]). Argument
 * 1 is a plain value and argument 2 is a lambda. For each cluster it evaluates the sum from the
 * lambda node, reads the exclude-empty flag, and hands both to the subclass's createSortedTuples,
 * so subclasses only choose the container type.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapSortedVTuples;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFTopLikeApplyLambdaNode;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

import org.jetbrains.annotations.Nullable;

public abstract class OlapSumBoundedSortedTuplesFunction extends OlapBoundedSortedTuplesFunction {
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(3, 4) {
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

    public OlapSumBoundedSortedTuplesFunction(String name) {
        super(name, ARGS);
    }

    /**
     * Subclasses build the container that collects the selected tuples, bounded by value;
     * excludeEmpty is passed through unchanged.
     */
    protected abstract OlapSortedVTuples createSortedTuples(GFContext context, double value, boolean excludeEmpty);

    @Override
    @Nullable
    protected OlapSortedVTuples createSortedTuplesForCluster(GFContext context, GFFunctionArgs args,
                                                             GFTopLikeApplyLambdaNode arg) {
        // The bound is the sum that the lambda node evaluates, not the raw value of argument 1.
        double sum = arg.getEvaluatedSum(context, args);
        boolean excludeEmpty = isExcludeEmpty(context, args);
        return createSortedTuples(context, sum, excludeEmpty);
    }
}
