/*
 * Adapts a tuple filter to the iterator filter API. Each accept call goes to the filter's tuple
 * test.
 */
package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.OlapAbstractIteratorFilter;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

public class OlapTupleFilterAsIteratorFilter implements OlapAbstractIteratorFilter<OlapTuple>
{
    /**
     * The wrapped filter; the adapter keeps no other state.
     */
    private final OlapTupleFilter filter;

    public OlapTupleFilterAsIteratorFilter(OlapTupleFilter filter) 
    {
        this.filter = filter;
    }
    
    @Override
    public boolean accept(OlapTuple tuple)
    {
        return filter.isAccepting(tuple);
    }
    
    /**
     * Returns this same object, since the adapter has no per-iteration state.
     */
    @Override
    public IOlapIteratorFilter<OlapTuple> newInstance()
    {
        return this;
    }

    /**
     * Compares by reference, which matches the identity equality of the abstract tuple filter base
     * class.
     */
    @Override
    public boolean sameFilter(OlapTupleFilter filter) {
        return this.filter == filter;
    }
}
