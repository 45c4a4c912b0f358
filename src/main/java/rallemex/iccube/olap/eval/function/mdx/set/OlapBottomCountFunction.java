/*
 * Implements BottomCount by keeping count tuples from the low end of the order. It uses a bounded
 * sorted container that carries the context's error location, the function name, the internal
 * tuple-list count and the empty-tuple flag.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapBottomCountBoundedSortedVTuples;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

import java.util.Comparator;

public class OlapBottomCountFunction extends OlapCountBoundedSortedTuplesFunction
{
    public static final String NAME = "BottomCount";

    public OlapBottomCountFunction()
    {
        super(NAME);
    }

    @Override
    protected OlapNonScalarEntity doEvalWithNoSorting(OlapTupleSet set, int count)
    {
        // With no sorting to do, the last count tuples of the set are taken as they stand.
        return set.tail(count);
    }

    @Override
    protected OlapBottomCountBoundedSortedVTuples createSortedTuples(
            GFContext context, Comparator<String> stringComparator, int count, boolean excludeEmpty
    )
    {
        return new OlapBottomCountBoundedSortedVTuples(
                context.getErrorLocation(), getName(),
                context.getInternalTupleListCount(), stringComparator, count, excludeEmpty
        );
    }
}
