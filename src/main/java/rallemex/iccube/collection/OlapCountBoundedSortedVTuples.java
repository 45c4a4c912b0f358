/*
 * Caps the valued tuples of a sorted scalar collection at a fixed count by trimming from the end
 * after each add, and can drop empty tuples altogether.
 */
package rallemex.iccube.collection;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.Comparator;

/**
 * Bounds the sorted list to a max fixed count.
 */
public abstract class OlapCountBoundedSortedVTuples extends OlapSortedScalarTuples {
    private final int count;
    private final boolean excludeEmpty;

    public OlapCountBoundedSortedVTuples(OlapErrorLocation locationRange, String functionName, int internalTupleListCount, Comparator<OlapVTuple<OlapScalarEntity>> comparator, int count, boolean excludeEmpty) {
        super(locationRange, functionName, internalTupleListCount, comparator, excludeEmpty);
        this.count = count;
        this.excludeEmpty = excludeEmpty;
    }

    @Override
    public void addEmpty(OlapTuple tuple, int pos) {
        // With excludeEmpty set, empty tuples stop here and never reach the parent.
        if (!excludeEmpty)
            super.addEmpty(tuple, pos);
    }

    @Override
    public void add(OlapTuple tuple, OlapScalarEntity value, int pos) {
        valuedTuples.add(new OlapVTuple<>(tuple, value, pos));
        // Trims with removeLastItem until at most count remain; e.g. with count 3, a fourth add
        // removes one entry. A false return means nothing could be removed, so an exception is
        // thrown instead of looping forever.
        while (valuedTuples.size() > count)
            if (!valuedTuples.removeLastItem())//Ensures no infinite looping
                throw new CdProgrammingException("Infinite loop!");

        assertHardLimit();
    }
}
