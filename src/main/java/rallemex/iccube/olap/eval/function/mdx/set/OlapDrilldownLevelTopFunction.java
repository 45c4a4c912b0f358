/*
 * Top-count variant of the bounded level drilldown: it supplies the sorted collection that keeps
 * the highest-ranked tuples, and it opts out of the plain child-appending path.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.collection.OlapTopCountBoundedSortedVTuples;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;

import java.util.Comparator;
import java.util.List;

public class OlapDrilldownLevelTopFunction extends OlapDrilldownLevelBoundedFunction {
    public static final String NAME = "DrilldownLevelTop";

    public OlapDrilldownLevelTopFunction() {
        super(NAME);
    }

    @Override
    public OlapTopCountBoundedSortedVTuples createSortedTuples(final GFContext context, final Comparator<String> stringComparator, final int count) {
        // Bounded by count and by the context's internal tuple list count; errors carry this
        // function's name and the context's error location.
        return new OlapTopCountBoundedSortedVTuples(context.getErrorLocation(), getName(), context.getInternalTupleListCount(), stringComparator, count);
    }

    @Override
    protected void addChildren(GFFunctionArgs args, List<OlapTuple> drilldown, OlapTupleSet<? extends OlapTuple> children, int count) {
        // should never get here
        throw new CdShouldNotBeHereProgrammingException();
    }
}
