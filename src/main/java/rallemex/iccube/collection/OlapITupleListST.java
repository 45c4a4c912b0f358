/*
 * Single-threaded variant: once limit tuples are held, the ordinal of the tuple that reached the
 * limit becomes the stop point, and later tuples with higher ordinals are ignored. A limit of -1
 * disables the stop.
 */
package rallemex.iccube.collection;

import rallemex.iccube.exception.OlapErrorLocation;

public class OlapITupleListST extends OlapITupleList {

    private int stopIterationOrdinal = -1;

    public OlapITupleListST(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, int limit) {
        super(locationRange, functionName, internalTupleListCount, limit);
    }

    public int stopIterationOrdinal() {
        return stopIterationOrdinal;
    }

    public void add(OlapITuple iTuple) {
        if (stopIterationOrdinal != -1 && iTuple.ordinal > stopIterationOrdinal)
            return;

        assertHardLimit();
        iTuples.add(iTuple);

        if (stopIterationOrdinal == -1 && limit != -1 && iTuples.size() >= limit) {
            // Unlike the shared list, this takes the current tuple's ordinal, not the largest one
            // seen.
            stopIterationOrdinal = iTuple.ordinal;
        }
    }
}
