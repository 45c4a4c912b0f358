/*
 * Contract for filters that accept or reject members and tuples. They can be combined into chains
 * and wrapped as tuple iterator filters. They also report whether the fast crossjoin can be used
 * for non-empty processing and which hierarchies they filter.
 */
package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.common.OlapIdentity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.IOlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.List;

public interface OlapTupleFilter extends OlapIdentity
{
    /**
     * Lets callers choose the fast crossjoin path; a chain allows it only if all its parts do.
     */
    boolean canFastCrossjoinForNonEmptyProcessing();
    boolean isFilteringHierarchy(OlapHierarchy hierarchy);
    
    IOlapIteratorFilter<OlapTuple> asOlapTupleIteratorFilter();

    boolean isAccepting(OlapMember member);
    boolean isAccepting(IOlapTuple tuple);

    /**
     * Adds this filter's parts to the list; chain implementations add their parts instead of
     * themselves.
     */
    void addToTupleChain(List<OlapTupleFilter> chain);
}
