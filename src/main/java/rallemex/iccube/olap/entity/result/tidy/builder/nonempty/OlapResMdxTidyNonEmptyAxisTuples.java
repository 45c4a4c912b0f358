/*
 * Records which tuple indices of one row axis appear in evaluated cells, and the tuple at each
 * index, then hands them out in index order. addTuple may run concurrently while cells are
 * evaluated. The first getSortedTuples call freezes the axis; after that addTuple throws and
 * getAxisLength becomes valid.
 */
package rallemex.iccube.olap.entity.result.tidy.builder.nonempty;

import rallemex.iccube.collection.IOlapIterator;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellValue;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class OlapResMdxTidyNonEmptyAxisTuples {
    /**
     * Guards frozen and tupleIndexMax; the tuple map is itself concurrent.
     */
    final private Object LOCK = new Object();
    final private int axis;
    final private boolean hasNonEmpty;
    final private ConcurrentHashMap</* tupleIndex */Integer, OlapTuple> tuples = new ConcurrentHashMap<>();
    /**
     * Starts at 0, so the axis length is at least 1.
     */
    private int tupleIndexMax;
    private boolean frozen;

    OlapResMdxTidyNonEmptyAxisTuples(int axis, boolean hasNonEmpty) {
        this.axis = axis;
        this.hasNonEmpty = hasNonEmpty;
    }

    public int getAxisLength() {
        synchronized (LOCK) {
            if (!frozen) {
                throw new RuntimeException("internal error: inconsistent getAxisLength usage");
            }

            return tupleIndexMax + 1;
        }
    }

    public int getTupleCountNE() {
        return tuples.size();
    }

    IOlapIterator</* tuple */OlapResMdxTidyNonEmptyTuple> getSortedTuples() {
        synchronized (LOCK) {
            frozen = true;
        }

        int[] sorted = new int[tuples.size()];
        Enumeration</* tupleIndex */Integer> indices = tuples.keys();
        int ii = 0;
        while (indices.hasMoreElements()) {
            sorted[ii++] = indices.nextElement();
        }
        // Sorting the keys gives ascending si order whatever the map's own order.
        Arrays.sort(sorted);

        return new OlapResMdxTidyNonEmptyTupleIterator(tuples, sorted);
    }

    void addTuple(int rowIndex, OlapTuple tuple, int tupleIndex, OlapEvalResultCellValue cellValue) {
        synchronized (LOCK) {
            if (frozen) {
                throw new RuntimeException("internal error: inconsistent addTuple usage");
            }

            // The maximum is updated before the empty check, so empty cells still widen the axis
            // length.
            tupleIndexMax = Math.max(tupleIndexMax, tupleIndex);
        }

        boolean cellValueEmpty = cellValue.isEmpty();
        // On a NON EMPTY axis an empty cell does not keep its tuple; otherwise every tuple seen is
        // retained.
        if (cellValueEmpty && hasNonEmpty) {
            /* when axis has non-empty - empty cells are ignored */
            return;
        }

        // The first tuple stored for an index wins.
        tuples.putIfAbsent(tupleIndex, tuple);
    }

}
