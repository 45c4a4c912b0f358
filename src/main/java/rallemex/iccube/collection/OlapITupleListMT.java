/*
 * Ordinal-tagged tuple list shared between threads: adding, sorting and sizing all hold one lock,
 * while the volatile stop ordinal lets add reject tuples beyond it without locking.
 */
package rallemex.iccube.collection;

import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

public class OlapITupleListMT extends OlapITupleList {
    private final Object LOCK = new Object();
    /**
     * -1 means no stop yet; once limit entries exist, this becomes the highest ordinal added so
     * far, so no tuple already held lies above it.
     */
    private volatile int stopIterationOrdinal = -1;
    private volatile int maxIterationOrdinal = -1;

    public OlapITupleListMT(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, int limit) {
        super(locationRange, functionName, internalTupleListCount, limit);
    }

    public int stopIterationOrdinal() {
        return stopIterationOrdinal;
    }

    public void add(OlapITuple iTuple) {
        if (stopIterationOrdinal != -1 && iTuple.ordinal > stopIterationOrdinal)
            return;

        synchronized (LOCK) {
            assertHardLimit();
            iTuples.add(iTuple);

            if (iTuple.ordinal > maxIterationOrdinal)
                maxIterationOrdinal = iTuple.ordinal;

            // Example: with limit 2, ordinals 5 then 3 arrive; size reaches 2 with a maximum of 5,
            // so the stop is 5 and later tuples above 5 are dropped.
            if (stopIterationOrdinal == -1 && limit != -1 && iTuples.size() >= limit) {
                stopIterationOrdinal = maxIterationOrdinal;
            }
        }
    }

    @Override
    public OlapListTupleSet<OlapTuple> sort(boolean sort) {
        synchronized (LOCK) {
            return super.sort(sort);
        }
    }

    @Override
    public int size() {
        synchronized (LOCK) {
            return super.size();
        }
    }
}
