/*
 * Walks the Cartesian product of several iterators like an odometer: the last iterator changes
 * fastest, and when one runs out it is reset and the one to its left advances. Each combination is
 * written into one shared array that next() returns. reset() must run before the first next(),
 * because it primes every iterator except the last with its first item. Slots in that array and in
 * Si can be remapped through iteratorsPOS. When an advance reaches one of the first
 * rowIteratorsCount iterators, a new row starts, and the row count is capped by limits taken from
 * the table; reaching the cap ends the iteration and sets a flag.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.IOlapIterator;
import rallemex.iccube.collection.OlapIteratorHelper;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTable;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFRegularCellsExecutor;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapCombinationIteratorT<T> implements IOlapCombinationIterator<T> {

    private final Class<T> clazz;
    private final OlapResMdxTidyTable table;
    private final boolean withNonEmpty;
    private final int tidyMaxRowCount;

    private final IOlapIterator<T>[] iterators;
    /**
     * Maps an iterator index to its slot in combination and Si; null means slot equals index.
     */
    @Nullable
    private final List<Integer> iteratorsPOS;
    private final int rowIteratorsCount;
    private final T[] combination;
    private final int[] Si;       /* position of each combination item within its iterator (-1 if none) */

    /**
     * True from reset() until the first next() call finishes; it changes how an iterator that is
     * empty even after reset is handled.
     */
    private boolean first;
    private boolean done;

    private int rowIndex;
    /**
     * Stays -1 until the non-empty row cap has been fixed by incrementRowIndexNE.
     */
    private int rowIndexMaxNE = -1;

    private boolean tidyMaxRowCountReached;

    @SuppressWarnings("unchecked")
    public OlapCombinationIteratorT(Class<T> clazz,
                              OlapResMdxTidyTable table,
                              List<IOlapIterator<T>> iterators,
                              @Nullable List<Integer> iteratorsPOS,
                              int rowIteratorsCount) {
        this.clazz = clazz;
        this.table = table;
        // The non-empty row accounting is used only while non-empty processing is active and not
        // yet finished.
        this.withNonEmpty = table.isNonEmptyActive() && !table.isNonEmptyDone();

        int cellsColumnCount = table.getCellsColumnCountFromInit();
        int tidyMaxRowCount = table.getTidyMaxRowCount();
        int tidyMaxCellCount = table.getTidyMaxCellCount();
        int tidyMaxCellCountNE = table.getTidyMaxCellCountNE();
        // The non-empty cell limit applies only when non-empty processing is pending on more than
        // one axis.
        int tidyMaxCellCountEx = this.withNonEmpty && table.getAxisCountNE() > 1
                ? tidyMaxCellCountNE
                : tidyMaxCellCount;

        // Rows are capped both directly and by how many rows of cellsColumnCount cells fit in the
        // cell limit, using integer division; e.g. max rows 1000, max cells 5000 and 10 cell
        // columns give min(1000, 500) = 500.
        this.tidyMaxRowCount = Math.min(tidyMaxRowCount, tidyMaxCellCountEx / cellsColumnCount);

        if (!this.withNonEmpty)
            OlapLoggers.MDX_EVALUATION.info("[mdx] cell combination [max-rows:" + tidyMaxRowCount + "][max-cells:" + tidyMaxCellCountEx +
                    "][cells-columns:" + cellsColumnCount + "] => [max-rows:" + this.tidyMaxRowCount + "]");
        else
            OlapLoggers.MDX_EVALUATION.info("[mdx] cell combination w/ non-empty [max-rows:" + tidyMaxRowCount + "][max-cells:" + tidyMaxCellCountEx +
                    "][cells-columns:" + cellsColumnCount + "] => [max-rows:" + this.tidyMaxRowCount + "]");

        this.iterators = new IOlapIterator[iterators.size()];
        for (int idx = 0; idx < this.iterators.length; idx++)
            this.iterators[idx] = iterators.get(idx);
        this.iteratorsPOS = iteratorsPOS;
        this.rowIteratorsCount = rowIteratorsCount;

        // Created with the runtime element class, so it is a real array of that type rather than
        // Object[].
        this.combination = (T[]) Array.newInstance(clazz, this.iterators.length);
        this.Si = new int[iterators.size()];
    }

    @Override
    public int axisCount() {
        return iterators.length;
    }

    @Override
    public List<T> extractAxis(int axis) {
        if (axis < iterators.length)
            return OlapIteratorHelper.extractTuples(iterators[axis]);

        throw new RuntimeException("internal error: inconsistent usage of cell iterator (" + axis + ")");
    }

    @Override
    public boolean isCombination() {
        return true;
    }

    @Override
    public void reset() {
        // Every iterator except the last is primed with its first item, and Si holds 0 for it, or
        // -1 if it is empty.
        for (int idx = 0; idx < iterators.length - 1; idx++) {
            IOlapIterator<T> iterator = iterators[idx];
            iterator.reset();
            T c = iterator.next();
            combination[iteratorPOS(idx)] = c;
            Si[iteratorPOS(idx)] = c == null ? -1 : 0;
        }
        // The last slot is left null with Si -1, so the first next() call advances the last
        // iterator and yields the first combination.
        iterators[iterators.length - 1].reset();
        combination[iteratorPOS(iterators.length - 1)] = null;
        Si[iteratorPOS(iterators.length - 1)] = -1;

        first = true;
        done = false;

        // When every iterator is a row iterator, the first next() advances a row iterator and
        // increments the row, so starting at -1 makes the first row 0; otherwise the first advance
        // does not touch the row and 0 is set directly.
        rowIndex = rowIteratorsCount != iterators.length ? 0 : -1; /* force 0 as first row */
        rowIndexMaxNE = -1;

        tidyMaxRowCountReached = false;
    }

    @Override
    public @Nullable T[] next() {
        if (done)
            return null;

        int current = iterators.length - 1;

        // We loop until we find an iterator from which we can extract one element
        while (current >= 0) {
            IOlapIterator<T> iterator = iterators[current];
            T t = iterator.next();
            if (t != null) {
                combination[iteratorPOS(current)] = t;
                Si[iteratorPOS(current)]++;
                break;
            }
            // The leftmost iterator is not reset: its exhaustion drives current to -1 and ends the
            // iteration.
            if (current == 0) {
                current--;
                continue;
            }
            iterator.reset();
            T c = iterator.next();

            combination[iteratorPOS(current)] = c;
            Si[iteratorPOS(current)] = c == null ? -1 : 0;
            // On the first call, an iterator that stays empty after reset stops the carry, so the
            // Si check below sees its -1 instead of the loop carrying past it.
            if (!first || c != null) { /* avoid issue with empty sets */
                current--;
            } else {
                break;
            }
        }
        if (first && GFRegularCellsExecutor.isEmptyCombinations(Si)) { /* empty combination */
            return null;
        }
        // The hierarchy check is run on the first combination only.
        if (first && clazz.isAssignableFrom(OlapTuple.class)) { /* check hierarchy only once */
            table.assertHierarchyUsage((OlapTuple[]) combination);
        }

        // Only an advance that lands on a row iterator starts a new row; advancing an iterator to
        // the right of them keeps the same row.
        if (current >= 0 && current < rowIteratorsCount) {
            if (withNonEmpty)
                current = incrementRowIndexNE(current);
            else
                current = incrementRowIndex(current);
        }

        first = false;
        // Once finished, each iterator is told so for logging, and done makes later calls return
        // null at once.
        if (current < 0) {
            Arrays.asList(iterators).forEach(IOlapIterator::doneForLog);
            done = true;
        }
        // The same array is returned on every call and is overwritten by the next one.
        return current < 0 ? null : combination;
    }

    /**
     * Once the table's non-empty row count reaches tidyMaxRowCount - 1, the cap is fixed at
     * rowIndex + 1, which allows one more row; e.g. max 500 with 499 non-empty rows seen at
     * rowIndex 700 gives a cap of 701, this call moves to 701, and the next row stops.
     */
    private int incrementRowIndexNE(int current) {
        if (rowIndexMaxNE == -1) {
            int nonEmptyRowCount = table.getRowCountNE();
            if (nonEmptyRowCount >= tidyMaxRowCount - 1) {
                rowIndexMaxNE = rowIndex + 1;
                OlapLoggers.MDX_EVALUATION.info("[mdx] cell combination w/ non-empty tidy-max-row-count marked [max:" + tidyMaxRowCount +
                        "][row:" + rowIndex + "][row-max:" + rowIndexMaxNE + "]");
            }
        }

        if (rowIndexMaxNE != -1 && rowIndex >= rowIndexMaxNE) {
            OlapLoggers.MDX_EVALUATION.info("[mdx] cell combination w/ non-empty tidy-max-row-count reached [max:" + tidyMaxRowCount +
                    "][row:" + rowIndex + "]");
            tidyMaxRowCountReached = true;
            current = -1;
        } else {
            rowIndex++;
        }

        return current;
    }

    private int incrementRowIndex(int current) {
        // With a maximum of 3, rowIndex goes 0→1→2, and the next new row sees 2 >= 2 and stops,
        // giving exactly three rows.
        if (rowIndex >= tidyMaxRowCount - 1) {
            OlapLoggers.MDX_EVALUATION.info("[mdx] cell combination tidy-max-row-count reached [max:" + tidyMaxRowCount +
                    "][row:" + rowIndex + "]");
            tidyMaxRowCountReached = true;
            current = -1;
        } else {
            rowIndex++;
        }
        return current;
    }

    @Override
    public int rowIndex() {
        return rowIndex;
    }

    @Override
    public boolean isTidyMaxRowCountReached() {
        return tidyMaxRowCountReached;
    }

    @Override
    public int[] Si() {
        return Si;
    }

    private int iteratorPOS(int pos) {
        if (iteratorsPOS == null)
            return pos;
        return iteratorsPOS.get(pos);
    }
}
