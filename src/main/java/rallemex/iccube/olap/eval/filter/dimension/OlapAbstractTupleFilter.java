/*
 * Base class for tuple filters that supplies the shared plumbing. It adds the filter to a chain as
 * a single element and wraps it as an iterator filter over tuples. It fixes equality to object
 * identity. It also gives subclasses a helper that builds a dimension bit set from a sample tuple.
 */
package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.IOlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import java.util.List;

public abstract class OlapAbstractTupleFilter implements OlapTupleFilter
{
    protected OlapAbstractTupleFilter() {
    }

    @Override
    public void addToTupleChain(List<OlapTupleFilter> chain) {
        chain.add(this);
    }

    /**
     * Starts from an empty bit set and lets the tuple fill it through setDimensionBitSet. Which
     * bits end up set depends on the tuple implementation.
     */
    protected final OlapBitSet createDimDimensionality(IOlapTuple firstTuple)
    {
        OlapBitSet listDimDimensionality = new OlapBitSet();
        firstTuple.setDimensionBitSet(listDimDimensionality);
        return listDimDimensionality;
    }
    
    /**
     * Each call returns a new wrapper that sends every accept call back to this filter's tuple
     * test.
     */
    @Override
    public final IOlapIteratorFilter<OlapTuple> asOlapTupleIteratorFilter()
    {
        return new OlapTupleFilterAsIteratorFilter(this);
    }
    
    @Override
    public abstract boolean isAccepting(OlapMember member);

    @Override
    public abstract boolean isAccepting(IOlapTuple tuple);

    /**
     * Equality and hashing are final and identity-based, so distinct filter instances never
     * compare equal.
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
