/*
 * Answers contains() over the tuples of an underlying iterator while reading that iterator only as
 * far as each lookup needs. Tuples read so far are cached in an OlapDistinctTupleSet. On a miss,
 * the lookup locks the iterator and pulls further tuples, caching each one, until the item turns
 * up or the iterator returns null. After the iterator has returned null, endReached makes later
 * misses answer false without touching the iterator.
 */
package rallemex.iccube.collection;

import rallemex.common.collection.CdOnErrorCollection;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

public class OlapLazyDistinctCollection<T extends OlapTuple>
    extends CdOnErrorCollection<T>
{
    private final OlapDistinctTupleSet<T> distincts;
    private final OlapIterator<T> underlying;
    private boolean endReached;

    public OlapLazyDistinctCollection(OlapTupleSet<T> underlying)
    {
        this.endReached = false;
        this.distincts = new OlapDistinctTupleSet<>();
        this.underlying = underlying.getIterator(false);
        this.underlying.reset();
    }

    /**
     * The caller has already read firstUnderlyingTuple from this iterator, so it is cached here
     * rather than lost; the iterator is not reset.
     */
    public OlapLazyDistinctCollection(OlapIterator<T> underlying, T firstUnderlyingTuple)
    {
        this.endReached = false;
        this.distincts = new OlapDistinctTupleSet<>();
        this.underlying = underlying;
        addToDistincts(firstUnderlyingTuple);
    }

    public boolean contains(Object o)
    {
        // The first lookup runs without the lock, and a hit never touches the iterator.
        boolean contains = distincts.contains((T)o);
        if (!contains && !endReached)
        {
            synchronized (underlying)
            {
                // another lookup may have read the item while this one waited for the lock
                if (distincts.contains((T)o))
                {
                    return true;
                }
                // consume until the item is found or the end is reached
                for(T item; !endReached && (item = underlying.next()) != null; )
                {
                    addToDistincts(item);
                    if (item.equals(o))
                    {
                        return true;
                    }
                }
                // Only reached when next returned null, since a matching item returns from inside
                // the loop.
                endReached = true;
            }
        }
        // Here contains is false when the scan ran to the end without a match.
        return contains;
    }

    protected void addToDistincts(T item)
    {
        distincts.add(item);
    }
}
