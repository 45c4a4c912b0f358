/*
 * Implements BottomPercent by handing the parent class a bounded sorted container for the
 * bottom-percent rule. The container is built from the given value, the empty-tuple flag, and the
 * context's error location and internal tuple-list count.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapBottomPercentBoundedSortedVTuples;
import rallemex.iccube.collection.OlapSortedVTuples;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

public class OlapBottomPercentFunction extends OlapPercentBoundedSortedTuplesFunction
{
    public static final String NAME = "BottomPercent";

    public OlapBottomPercentFunction()
    {
        super(NAME);
    }

    @Override
    protected OlapSortedVTuples createSortedTuples(GFContext context, double value, boolean excludeEmpty)
    {
        return new OlapBottomPercentBoundedSortedVTuples(
                context.getErrorLocation(), getName(),
                context.getInternalTupleListCount(), value, excludeEmpty
        );
    }
}
