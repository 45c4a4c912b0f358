/*
 * Implements TopPercent by building an OlapTopPercentBoundedSortedVTuples from the percent value
 * and exclude-empty flag, together with the context's error location, internal tuple list count
 * and this function's name.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.OlapSortedVTuples;
import rallemex.iccube.collection.OlapTopPercentBoundedSortedVTuples;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

public class OlapTopPercentFunction extends OlapPercentBoundedSortedTuplesFunction {
    public static final String NAME = "TopPercent";

    public OlapTopPercentFunction() {
        super(NAME);
    }

    @Override
    protected OlapSortedVTuples createSortedTuples(GFContext context, double value, boolean excludeEmpty) {
        return new OlapTopPercentBoundedSortedVTuples(context.getErrorLocation(), getName(),
                context.getInternalTupleListCount(), value, excludeEmpty);
    }
}
