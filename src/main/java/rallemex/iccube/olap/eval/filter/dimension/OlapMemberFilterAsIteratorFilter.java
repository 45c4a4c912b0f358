/*
 * Adapts a member filter to the iterator filter API. Each accept call goes to the filter's member
 * test.
 */
package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.OlapAbstractIteratorFilter;
import rallemex.iccube.olap.entity.member.OlapMember;

public class OlapMemberFilterAsIteratorFilter implements OlapAbstractIteratorFilter<OlapMember>
{
    /**
     * The wrapped filter; the adapter keeps no other state.
     */
    private final OlapMemberFilter filter;

    public OlapMemberFilterAsIteratorFilter(OlapMemberFilter filter) 
    {
        this.filter = filter;
    }
    
    @Override
    public boolean accept(OlapMember member)
    {
        return filter.isAccepting(member);
    }
    
    /**
     * Returns this same object, since the adapter has no per-iteration state.
     */
    @Override
    public IOlapIteratorFilter<OlapMember> newInstance()
    {
        return this;
    }
}
