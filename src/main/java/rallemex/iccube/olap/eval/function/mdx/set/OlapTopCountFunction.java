/*
 * Implements TopCount on top of the count-bounded sorted algorithm. When no sorting is needed, it
 * simply takes the set's first count tuples. Otherwise it builds an
 * OlapTopCountBoundedSortedVTuples that holds count tuples.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapTopCountBoundedSortedVTuples;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

import java.util.Comparator;

public class OlapTopCountFunction extends OlapCountBoundedSortedTuplesFunction {
    public static final String NAME = "TopCount";

    public OlapTopCountFunction() {
        super(NAME);
    }

    @Override
    protected OlapNonScalarEntity doEvalWithNoSorting(OlapTupleSet set, int count) {
        // With no sorting, the result is just the leading count tuples in the set's existing
        // order.
        return set.head(count);
    }

    @Override
    protected OlapTopCountBoundedSortedVTuples createSortedTuples(GFContext context, Comparator<String> stringComparator, int count, boolean excludeEmpty) {
        // The container gets the context's error location and this function's name, so its errors
        // refer to TopCount.
        return new OlapTopCountBoundedSortedVTuples(context.getErrorLocation(), getName(),
                context.getInternalTupleListCount(), stringComparator, count, excludeEmpty);
    }
}
