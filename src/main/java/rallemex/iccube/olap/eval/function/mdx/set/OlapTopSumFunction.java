/*
 * Implements TopSum by building an OlapTopSumBoundedSortedVTuples bounded by the evaluated sum,
 * with the exclude-empty flag, the context's error location, internal tuple list count and this
 * function's name.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapSortedVTuples;
import rallemex.iccube.collection.OlapTopSumBoundedSortedVTuples;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

public class OlapTopSumFunction extends OlapSumBoundedSortedTuplesFunction {
    public static final String NAME = "TopSum";

    public OlapTopSumFunction() {
        super(NAME);
    }

    @Override
    protected OlapSortedVTuples createSortedTuples(GFContext context, double value, boolean excludeEmpty) {
        return new OlapTopSumBoundedSortedVTuples(context.getErrorLocation(), getName(),
                context.getInternalTupleListCount(), value, excludeEmpty);
    }
}
