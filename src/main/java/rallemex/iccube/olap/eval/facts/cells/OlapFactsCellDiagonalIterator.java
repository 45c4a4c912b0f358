/*
 * Iterates row and column pairs of a two-axis grid in diagonal order instead of row by row. Each
 * next call fills and returns the same two-element array and updates the shared index pair
 * returned by Si, so callers must read both before calling again. After rows times columns calls
 * it returns null until reset.
 */
package rallemex.iccube.olap.eval.facts.cells;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.collection.olapiterator.IOlapCombinationIterator;

import java.lang.reflect.Array;
import java.util.List;

public class OlapFactsCellDiagonalIterator<T> implements IOlapCombinationIterator<T> {

    private final List<T>              rows;
    private final List<T>              columns;
    private final int[]                Si       = new int[2];
    private final T[]         combination;

    private       int __pos;

    private final int sizeR;
    private final int sizeC;
    private final int  size;
    private final int maxRC;

    private final int deltaR;
    private final int deltaC;

    public OlapFactsCellDiagonalIterator(Class<T> clazz, List<T> rows, List<T> columns) {
        if (rows.isEmpty()) {
            throw new CdProgrammingException("internal error : unexpected empty rows axis");
        }

        if (columns.isEmpty()) {
            throw new CdProgrammingException("internal error : unexpected empty columns axis");
        }

        this.rows    = rows;
        this.columns = columns;

        //noinspection unchecked
        this.combination = (T[]) Array.newInstance(clazz, 2);

        this.sizeR = rows.size();
        this.sizeC = columns.size();
        this.size  = sizeR * sizeC;
        this.maxRC = Math.max(sizeR, sizeC);

        // The shorter axis (rows on a tie) is the one shifted by one per pass, while the longer
        // axis is walked by the position within the pass.
        this.deltaR = (sizeR <= sizeC) ? 1 : 0;
        this.deltaC = (deltaR == 1) ? 0 : 1;
    }

    @Override
    public int axisCount() {
        return 2;
    }

    @Override
    public List<T> extractAxis(int axis) {
        if (axis == 0) {
            return rows;
        }

        if (axis == 1) {
            return columns;
        }
        throw new RuntimeException("internal error: inconsistent usage of cell iterator (" + axis +")");
    }

    @Override
    public boolean isCombination() {
        return false;
    }

    @Override
    public void reset() {
        this.__pos = 0;
    }

    @Override
    public T[] next() {
        if (__pos < size) {
            // Example with 2 rows and 3 columns: maxRC is 3 and rows shift, so positions 0 to 5
            // give (0,0), (1,1), (0,2), (1,0), (0,1), (1,2).
            final int i  =  __pos % maxRC;
            final int dr = __pos / maxRC;

            final int r = (i + (dr * deltaR)) % sizeR;
            final int c = (i + (dr * deltaC)) % sizeC;

            combination[0] = rows   .get(r);
            combination[1] = columns.get(c);

            Si[0]             = r;
            Si[1]             = c;
            __pos++;

            return combination;
        }
        return null;
    }

    @Override
    public int[] Si() {
        return Si;
    }
}
