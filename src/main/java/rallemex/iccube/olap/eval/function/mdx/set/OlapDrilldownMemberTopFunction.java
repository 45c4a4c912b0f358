/*
 * Top-count variant of the bounded member drilldown: it provides the sorted collection that keeps
 * the highest-ranked children, and it does not support the unbounded getChildren path.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.OlapTopCountBoundedSortedVTuples;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;

import java.util.Comparator;

public class OlapDrilldownMemberTopFunction extends OlapDrilldownMemberBoundedFunction {

    public static final String NAME = "DrilldownMemberTop";

    public OlapDrilldownMemberTopFunction() {
        super(NAME);
    }

    @Override
    public OlapTopCountBoundedSortedVTuples createSortedTuples(final GFContext context, final Comparator<String> stringComparator, final int count) {
        // Bounded by count and by the context's internal tuple list count; errors carry this
        // function's name and the context's error location.
        return new OlapTopCountBoundedSortedVTuples(context.getErrorLocation(), getName(), context.getInternalTupleListCount(), stringComparator, count);
    }

    @Override
    protected OlapIterator<? extends OlapTuple> getChildren(GFContext context, GFFunctionArgs args, OlapTuple tuple, int drilldownPos, int count) {
        // should never get there
        throw new CdShouldNotBeHereProgrammingException();
    }
}
