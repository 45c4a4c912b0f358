/*
 * Tuple filter that rejects every member and every tuple. It allows the fast crossjoin path and
 * reports that it filters every hierarchy, which fits rejecting everything.
 */
package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.IOlapTuple;

public class OlapEmptyTupleFilter extends OlapAbstractTupleFilter
{
    @Override
    public String getName() {
        return "empty";
    }

    @Override
    public boolean isAccepting(OlapMember member) {
        return false;
    }

    @Override
    public boolean isAccepting(IOlapTuple tuple) {
        return false;
    }

    /**
     * Returns true, so a chain containing this filter can still use the fast crossjoin.
     */
    @Override
    public boolean canFastCrossjoinForNonEmptyProcessing() {
        return true;
    }

    /**
     * True for any hierarchy, null included, since nothing passes.
     */
    @Override
    public boolean isFilteringHierarchy(OlapHierarchy hierarchy) {
        return true;
    }
}
