/*
 * Base for collecting ordinal-tagged tuples up to an optional limit, where subclasses decide in
 * add when to stop accepting and report that ordinal. sort can reorder by ordinal, then unwraps
 * the tuples into a list set cut to limit.
 */
package rallemex.iccube.collection;

import rallemex.common.collection.CdArrayList;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.entity.set.OlapListTupleSet;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;

import java.util.ArrayList;
import java.util.List;

public abstract class OlapITupleList {
    protected final CdArrayList<OlapITuple> iTuples = new CdArrayList<>();
    private final OlapErrorLocation locationRange;
    private final String functionName;
    private final int internalTupleListCount;
    protected final int limit;

    public OlapITupleList(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, int limit) {
        this.locationRange = locationRange;
        this.functionName = functionName;
        this.internalTupleListCount = internalTupleListCount;
        this.limit = limit;
    }

    public int limit() {
        return limit;
    }

    /**
     * The subclasses call this before each insertion, so it throws once internalTupleListCount
     * entries are already held; e.g. with 1000, the 1001st add throws.
     */
    protected void assertHardLimit() {
        if (iTuples.size() >= internalTupleListCount)
            throw new OlapEvaluationException(locationRange, OlapErrorCode.TUPLE_LIST_COUNT, functionName, internalTupleListCount);
    }

    public abstract int stopIterationOrdinal();

    public abstract void add(OlapITuple iTuple);

    /**
     * With sort false, tuples stay in the order they were added.
     */
    public OlapListTupleSet<OlapTuple> sort(boolean sort) {
        if (sort)
            iTuples.parallelSort(OlapITuple.ASC_COMPARATOR);

        List<OlapTuple> tuples = new ArrayList<>(iTuples.size());
        for (OlapITuple iTuple : iTuples)
            tuples.add(iTuple.getTuple());

        return OlapSetFactory.instance(tuples).limit(limit);
    }

    public int size() {
        return iTuples.size();
    }
}
