/*
 * Implements BottomSum by handing the parent class a bounded sorted container for the bottom-sum
 * rule. The container is built from the given value, the empty-tuple flag, and the context's error
 * location and internal tuple-list count.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapBottomSumBoundedSortedVTuples;
import rallemex.iccube.collection.OlapSortedVTuples;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

public class OlapBottomSumFunction extends OlapSumBoundedSortedTuplesFunction
{
    public static final String NAME = "BottomSum";

    public OlapBottomSumFunction()
    {
        super(NAME);
    }

    @Override
    protected OlapSortedVTuples createSortedTuples(GFContext context, double value, boolean excludeEmpty)
    {
        return new OlapBottomSumBoundedSortedVTuples(
                context.getErrorLocation(), getName(),
                context.getInternalTupleListCount(), value, excludeEmpty
        );
    }
}
