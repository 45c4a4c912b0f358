/*
 * Base for member filters built from a slicer tuple. It accepts every level, redefines no default
 * member, allows fast crossjoin during non-empty processing and joins a filter chain as a single
 * link. Subclasses say which hierarchies the tuple covers and supply the slicer instruction it
 * came from.
 */
package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.select.OlapSlicerInstr;

import java.util.List;

public abstract class OlapTupleSlicerFilter extends OlapAbstractTupleFilter
        implements OlapMemberFilter {
    @Override
    public boolean canFastCrossjoinForNonEmptyProcessing() {
        return true;
    }

    @Override
    public final IOlapIteratorFilter<OlapMember> asOlapMemberIteratorFilter() {
        return new OlapMemberFilterAsIteratorFilter(this);
    }

    @Override
    public boolean isAccepting(OlapLevel level) {
        return true;
    }

    @Override
    public OlapMember getRedefinedDefaultMember(OlapHierarchy hierarchy) {
        return null;
    }

    @Override
    public void addToMemberChain(List<OlapMemberFilter> chain) {
        chain.add(this);
    }

    public abstract boolean hasHierarchy(OlapHierarchy hierarchy);

    public abstract OlapSlicerInstr getSlicerInstr();
}
