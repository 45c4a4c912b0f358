/*
 * Base class for member filters that supplies the shared plumbing. It wraps the filter as an
 * iterator filter, adds itself to a chain as one element, and fixes equality to object identity.
 * Subclasses supply member acceptance and the redefined default member.
 */
package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapAbstractMemberFilter implements OlapMemberFilter
{
    protected OlapAbstractMemberFilter() {
    }
    
    /**
     * Each call returns a new wrapper that sends every accept call back to this filter's member
     * test.
     */
    @Override
    public final IOlapIteratorFilter<OlapMember> asOlapMemberIteratorFilter()
    {
        return new OlapMemberFilterAsIteratorFilter(this);
    }
    
    @Override
    public abstract boolean isAccepting(OlapMember member);

    @Override
    @Nullable
    public abstract OlapMember getRedefinedDefaultMember(OlapHierarchy hierarchy);

    /**
     * A plain filter counts as one link, so chain building adds it as is; chain filters override
     * this to add their parts instead.
     */
    @Override
    public void addToMemberChain(List<OlapMemberFilter> chain) {
        chain.add(this);
    }

    /**
     * Equality and hashing are final and identity-based, so two separately built filters are never
     * equal, even with the same settings.
     */
    @Override
    public final boolean equals(Object obj)
    {
        return this == obj;
    }

    @Override
    public final int hashCode()
    {
        return System.identityHashCode(this);
    }
}
