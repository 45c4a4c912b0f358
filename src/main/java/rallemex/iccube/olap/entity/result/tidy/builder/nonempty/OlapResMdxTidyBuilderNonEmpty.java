/*
 * Collects cell values for a tidy MDX result in two passes so that NON EMPTY can be applied after
 * evaluation. During evaluation, addCellValue records which tuple indices occur on each row axis.
 * It also stores each non-empty cell in the column chosen by its axis-0 index, under a dense row
 * position. onEvaluateCellValuesDone then finalizes the columns, drops empty axis-0 columns and
 * collects paging tuples. A combination iterator over the retained tuples then replays every
 * surviving cell into the table. Both passes share the axis lists, the indexer and the columns, so
 * all addCellValue calls must finish before the final call.
 */
package rallemex.iccube.olap.entity.result.tidy.builder.nonempty;

import rallemex.iccube.collection.IOlapIterator;
import rallemex.iccube.collection.olapiterator.OlapCombinationIteratorT;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTable;
import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilder;
import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilderCellsColumn;
import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilderCellsPage;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.gf.executors.GFRegularCellsExecutor;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellScalarValue;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellValue;
import rallemex.iccube.olap.eval.result.OlapEvalResultSi;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"UnnecessaryLocalVariable"})
public class OlapResMdxTidyBuilderNonEmpty {
    final private OlapResMdxTidyTable table;
    // Entry k describes axis from+k, where from is 1 when axis 0 is laid out as columns and 0
    // otherwise; populateAxes relies on this shift.
    final private List<OlapResMdxTidyNonEmptyAxisTuples> /* idx &rarr; axis-tuples */ axes = new ArrayList<>();
    final private boolean allAxesWithNonEmpty;
    // Maps the row index of each cell that reaches populateCellsColumns to a dense position inside
    // the column pages.
    final private OlapResMdxTidyNonEmptyIndexer indexer = new OlapResMdxTidyNonEmptyIndexer();
    final private List<OlapResMdxTidyBuilderCellsColumn> cellsColumns;
    // Counts addCellValue calls across threads; it drives the periodic cancellation check and the
    // progress log.
    final private AtomicInteger addCellValueCount = new AtomicInteger();

    public OlapResMdxTidyBuilderNonEmpty(OlapResMdxTidyTable table) {
        this.table = table;
        // Columns exist before any cell arrives and are looked up by the cell's axis-0 tuple
        // index, both when storing cells and when replaying them.
        this.cellsColumns = OlapResMdxTidyBuilder.createColumnsFromAxis0(table);

        // row axes: axis-0 is skipped when laid out as columns, the paging axis (last) is skipped
        boolean axis0asColumns = table.isAxis0asColumns();
        boolean hasPaging = table.isWithPaging();
        int axisCount = table.getAxisCount();
        int from = axis0asColumns ? 1 : 0;
        // Example: four axes with axis 0 as columns and paging give from=1 and to=3, so axes 1 and
        // 2 are the row axes.
        int to = hasPaging ? axisCount - 1 : axisCount;

        int hasNonEmptyCount = 0;
        for (int aa = from; aa < to; aa++) {
            boolean hasNonEmpty = table.hasNonEmpty(aa);
            axes.add(new OlapResMdxTidyNonEmptyAxisTuples(aa, hasNonEmpty));
            if (hasNonEmpty) {
                hasNonEmptyCount++;
            }
        }

        allAxesWithNonEmpty = hasNonEmptyCount == axes.size();
    }

    public void addCellValue(IOlapEvaluationExceptionContext context, int rowIndex, OlapTuple[] cellTuple, OlapEvalResultCellValue cellValue) {
        // Each concurrent call gets a distinct count, so exactly one call sees each multiple of
        // 1000.
        int count = addCellValueCount.incrementAndGet();

        if (count % 1000 == 0) {
            // The check runs every 1000 cells, so a cancelled query stops filling the builder
            // without paying for a check on every cell.
            table.getContext().assertNotCancelling("tidy-builder:add-cell-value(" + addCellValueCount.get() + ")");
        }
        if (count > 0 && count % 100_000 == 0) {
            OlapLoggers.MDX_EVALUATION.debug("[mdx] cells : " + count + " table non-empty rows : " + getRowCountNE());
        }

        // Every cell, empty or not, reaches the axes, because each axis uses its own NON EMPTY
        // flag to decide whether an empty cell keeps its tuple; only non-empty cells are stored in
        // columns.
        populateAxes(rowIndex, cellTuple, cellValue);
        if (!cellValue.isEmpty()) {
            populateCellsColumns(rowIndex, cellTuple, cellValue);
        }
    }

    private void populateAxes(int rowIndex, OlapTuple[] cellTuple, OlapEvalResultCellValue cellValue) {
        // Si gives the cell's tuple index on each axis by axis number; cellTuple is indexed the
        // same way.
        int[] Si = cellValue.getCellSi().getSi();

        boolean axis0asColumns = table.isAxis0asColumns();
        boolean hasPaging = table.isWithPaging();
        int axisCount = table.getAxisCount();
        int from = axis0asColumns ? 1 : 0;
        int to = hasPaging ? axisCount - 1 : axisCount;

        for (int aa = from; aa < to; aa++) {
            OlapResMdxTidyNonEmptyAxisTuples axis = axes.get(aa - from);

            OlapTuple tuple = cellTuple[aa];
            int tupleIndex = Si[aa];

            axis.addTuple(rowIndex, tuple, tupleIndex, cellValue);
        }
    }

    private void populateCellsColumns(int rowIndex, OlapTuple[] cellTuple, OlapEvalResultCellValue cellValue) {
        // The dense position is assigned before the axis-0 check, so the row index takes a
        // position even when nothing is stored.
        int rowPos = indexer.getRowPos(rowIndex);

        int[] Si = cellValue.getCellSi().getSi();

        boolean axis0asColumns = table.isAxis0asColumns();

        // nothing to populate when axis-0 is not laid out as columns
        if (!axis0asColumns) {
            return;
        } 

        // case of axis-0 as columns
        {
            int si = Si[0];
            // The cell is stored at the row's dense position, not at its raw row index.
            OlapResMdxTidyBuilderCellsColumn column = cellsColumns.get(si);
            column.addCell(table.isWithDebugger(), rowPos, cellTuple, cellValue);
        }
    }

    public int getRowCountNE() {
        // Multiplies the retained tuple counts of the row axes; e.g. axes with 3 and 4 retained
        // tuples give 12, and with no row axes the result is 1.
        int count = 1;
        for (OlapResMdxTidyNonEmptyAxisTuples axis : axes) {
            count *= axis.getTupleCountNE();
        }
        return count;
    }

    public void onEvaluateCellValuesDone(boolean tidyMaxRowCountReached, int rowIndex) {
        // rowIndex is the last row index, so the count is one more; -1 gives 0.
        int rowCount = rowIndex + 1;
        OlapLoggers.MDX_EVALUATION.debug("[mdx] evaluate cell-values [tidy] done [tidy-max-row-count-reached:" + tidyMaxRowCountReached + "][row-count:" + rowCount + "]");

        for (OlapResMdxTidyBuilderCellsColumn column : cellsColumns) {
            // All columns are finalized and checked against the row count before NON EMPTY
            // processing reads their pages and non-empty flags.
            column.onEvaluateCellValuesDone(rowCount, table);
        }

        for (OlapResMdxTidyBuilderCellsColumn column : cellsColumns) {
            column.assertConsistency(rowCount);
        }

        /* scan axis-tuples
         * 1. axis0 / remove all empty columns
         * 2. paging-axis / collect the pagings
         */
        int rowCountNE = performNonEmptyProcessing(tidyMaxRowCountReached);
        OlapLoggers.MDX_EVALUATION.debug("[mdx] evaluate cell-values [tidy] completed [row-count:" + rowCountNE + "]");
    }

    private int performNonEmptyProcessing(boolean tidyMaxRowCountReached) {
        OlapLoggers.MDX_EVALUATION.debug("[mdx] evaluate cell-values [tidy] NON EMPTY processing started [tidyMaxRowCountReached:" + tidyMaxRowCountReached + "]");
        List<OlapResMdxTidyNonEmptyTuple> axis0 = performNonEmptyProcessingForAxis0();
        List<OlapResMdxTidyNonEmptyTuple> axisPaging = performNonEmptyProcessingForAxisPaging();

        List<OlapTuple> axis0_ = axis0.stream().map(OlapResMdxTidyNonEmptyTuple::getTuple).collect(Collectors.toList());
        List<OlapTuple> axisPaging_ = axisPaging != null ? axisPaging.stream().map(OlapResMdxTidyNonEmptyTuple::getTuple).collect(Collectors.toList()) : null;
        // The table is set up with the retained axis-0 tuples and page tuples before any cell is
        // replayed into it.
        table.initForNE(axis0_, axisPaging_);

        // scan all NON EMPTY cells
        OlapCombinationIteratorT</* cell-tuple */OlapResMdxTidyNonEmptyTuple> cells = createCellCombinationIterator(axis0, axisPaging);
        // Must come after the iterator is built: getSortedTuples freezes each axis, and
        // getAxisLength throws on an axis that is not frozen.
        OlapResMdxTidyBuilderRowIndexHelper rowIndices = createCellRowIndices();
        if (hasNoData(cells)) {
            boolean axis0asColumns = table.isAxis0asColumns();
            if (!axis0asColumns) {
                // single axis: one row per retained tuple of the axis, in si-order
                OlapResMdxTidyNonEmptyAxisTuples axis = axes.get(0);
                IOlapIterator<OlapResMdxTidyNonEmptyTuple> tuples = axis.getSortedTuples();
                tuples.reset();

                IOlapEvaluationExceptionContext context = table.getContext();

                int rowIndex = -1;
                boolean truncated = false;
                for (OlapResMdxTidyNonEmptyTuple tuple; ((tuple = tuples.next()) != null); ) {
                    // Stops before exceeding the tidy maximum. With a maximum of 3, rows 0..2 are
                    // added and a fourth tuple sets truncated, while exactly three tuples leave it
                    // false.
                    if (rowIndex + 1 >= table.getTidyMaxRowCount()) {
                        truncated = true;
                        break;
                    }
                    rowIndex++;
                    OlapTuple[] cellTuple = {tuple.getTuple()};
                    // Each row carries an empty value whose only si is its row index.
                    OlapEvalResultCellValue cellValue = createNonEmptyCellValueSA(rowIndex);
                    table.addCellValue(context, rowIndex, cellTuple, cellValue);
                }

                tidyMaxRowCountReached = tidyMaxRowCountReached || truncated;
                // rowIndex is the last added row, or -1 if the axis had no tuples.
                table.onEvaluateCellValuesDone(tidyMaxRowCountReached, rowIndex);
                OlapLoggers.MDX_EVALUATION.debug("[mdx] evaluate cell-values [tidy] NON EMPTY (single-axis) processing completed [tidyMaxRowCountReached:" + tidyMaxRowCountReached + "]");
            } else {
                OlapLoggers.MDX_EVALUATION.debug("[mdx] evaluate cell-values [tidy] NON EMPTY processing completed wo/ data");
                // table is empty - there is no data
            }
        }
        else {
            // Rewinds because hasNoData has already read the first combination.
            cells.reset();

            IOlapEvaluationExceptionContext context = table.getContext();

            // cellSi_ holds only the row-axis si values, which feed the row-index helper;
            // cellTuple holds one tuple per combined position.
            int[] cellSi_ = new int[axes.size()];
            OlapTuple[] cellTuple = new OlapTuple[cells.axisCount()];
            // si-pos - corresponds to the NON_EMPTY iterators
            // tuple-pos - corresponds to the NON EMPTY cell tuple

            for (OlapResMdxTidyNonEmptyTuple[] cellTupleNE; ((cellTupleNE = cells.next()) != null); ) {
                // extract si of the row axes
                for (int ii = 0; ii < cellSi_.length; ii++) {
                    // Position 0 of a combination is axis 0, so row axis ii sits at ii+1, matching
                    // the positions set up in createCellCombinationIterator.
                    cellSi_[ii] = cellTupleNE[ii + 1].getSi();
                }

                // extract OlapTuple[]
                for (int ii = 0; ii < cellTupleNE.length; ii++) {
                    cellTuple[ii] = cellTupleNE[ii].getTuple();
                }

                int rowIndex = cells.rowIndex();
                int[] cellSi = cells.Si();
                OlapEvalResultCellValue cellValue = createNonEmptyCellValue(rowIndices, cellTupleNE, cellSi_, cellSi);

                // The value passed is a view onto the stored page, so the table reads the data
                // stored during evaluation.
                table.addCellValue(context, rowIndex, cellTuple, cellValue);
            }

            // The result is marked as capped if either the iterator or an earlier stage hit the
            // tidy maximum.
            tidyMaxRowCountReached = tidyMaxRowCountReached || cells.isTidyMaxRowCountReached();
            table.onEvaluateCellValuesDone(tidyMaxRowCountReached, cells.rowIndex());
            OlapLoggers.MDX_EVALUATION.debug("[mdx] evaluate cell-values [tidy] NON EMPTY processing completed [tidyMaxRowCountReached:" + tidyMaxRowCountReached + "]");
        }

        return table.getRowCount();
    }

    private OlapEvalResultCellValue createNonEmptyCellValueSA(int rowIndex) {
        OlapEvalResultCellValue cellValue = new OlapEvalResultCellScalarValue(new OlapEvalResultSi(new int[]{rowIndex}), OlapEmptyEntity.INSTANCE);
        return cellValue;
    }

    private OlapEvalResultCellValue createNonEmptyCellValue(OlapResMdxTidyBuilderRowIndexHelper rowIndices, OlapResMdxTidyNonEmptyTuple[] cellTupleNE, int[] cellSi_, int[] cellSi) {
        // Rebuilds the row index from the row-axis si values and maps it to the dense position
        // where populateCellsColumns stored the cell; an index never stored gets a fresh position.
        int rowIndex = rowIndices.computeRowIndex(cellSi_);
        int rowPos = indexer.getRowPos(rowIndex);
        // The axis-0 si is the original column index, because dropped columns keep their
        // numbering.
        int cellSi0_ = cellTupleNE[0].getSi();

        OlapResMdxTidyBuilderCellsColumn cellsColumn = cellsColumns.get(cellSi0_);
        int pagingAxis = cellsColumn.getPagingAxis();
        int pageIndex;
        // -1 means the column has no paging axis, so everything lives in page 0; otherwise the
        // page is the cell's si on that axis.
        if (pagingAxis != -1) {
            pageIndex = cellSi[pagingAxis];
        } else {
            pageIndex = 0;
        }

        OlapResMdxTidyBuilderCellsPage page = cellsColumn.getPage(pageIndex);

        OlapEvalResultCellValue cellValue = new OlapResMdxTidyNonEmptyCellValue(new OlapEvalResultSi(cellSi), page, rowPos);
        return cellValue;
    }

    private List<OlapResMdxTidyNonEmptyTuple> performNonEmptyProcessingForAxis0() {
        // 1. axis0 / remove all empty columns
        boolean hasNonEmpty = table.hasNonEmpty(0);

        List</* si-index */ OlapResMdxTidyNonEmptyTuple> axis0 = new ArrayList<>();
        int tupleIndex = 0;
        for (OlapResMdxTidyBuilderCellsColumn cellsColumn : cellsColumns) {
            if (!hasNonEmpty || cellsColumn.hasNonEmptyCells()) {
                axis0.add(new OlapResMdxTidyNonEmptyTuple(cellsColumn.getTuple(), tupleIndex));
            }
            // Incremented for dropped columns too, so each kept entry holds its original column
            // index; e.g. columns A, B, C with B empty give (A,0) and (C,2).
            tupleIndex++;
        }

        return axis0;
    }

    @Nullable
    private List</* si-index */OlapResMdxTidyNonEmptyTuple> performNonEmptyProcessingForAxisPaging() {
        // Null means no paging: initForNE receives null and no paging iterator is added.
        if (!table.isWithPaging()) {
            return null;
        }
        if (cellsColumns.isEmpty()) {
            return null;
        }
        // Page tuples are read from the first column only.
        OlapResMdxTidyBuilderCellsColumn aColumn = cellsColumns.get(0);
        int pageCount = aColumn.getPageCount();
        if (pageCount == 0) {
            return null;
        }

        List<OlapResMdxTidyNonEmptyTuple> paging = new ArrayList<>();
        for (int pp = 0; pp < pageCount; pp++) {
            OlapResMdxTidyBuilderCellsPage page = aColumn.getPage(pp);
            paging.add(new OlapResMdxTidyNonEmptyTuple(page.getTuple(), pp));
        }

        return paging;
    }

    /* This iterator contains all NON_EMPTY cells in si-order.  
     * */
    private OlapCombinationIteratorT<OlapResMdxTidyNonEmptyTuple> createCellCombinationIterator(List<OlapResMdxTidyNonEmptyTuple> axis0, List<OlapResMdxTidyNonEmptyTuple> axisPaging) {
        List</* iterator/Uk */IOlapIterator<OlapResMdxTidyNonEmptyTuple>> iterators = new ArrayList<>();
        List<Integer> iteratorsPOS = new ArrayList<>();

        // The first axes.size() iterators are the row axes, and this count tells the combination
        // iterator how many of them form rows.
        int rowIteratorsCount = axes.size();
        // all non empty-axes - starting from 1
        for (int aa = 0; aa < axes.size(); aa++) {
            OlapResMdxTidyNonEmptyAxisTuples axis = axes.get(aa);
            IOlapIterator<OlapResMdxTidyNonEmptyTuple> axisTuples = axis.getSortedTuples();
            iterators.add(axisTuples);
            // The positions put axis 0 at 0, row axis k at k+1 and paging last, which is the
            // layout the replay loop reads.
            iteratorsPOS.add(aa + 1);
        }
        // axis-0 - always ( excluded from rows/columns combination )
        iterators.add(OlapIteratorFactory.instance(axis0));
        iteratorsPOS.add(0);
        // axis-paging - always ( excluded from rows/columns combination )
        if (axisPaging != null) {
            iterators.add(OlapIteratorFactory.instance(axisPaging));
            iteratorsPOS.add(iterators.size() - 1);
        }

        return new OlapCombinationIteratorT<>(OlapResMdxTidyNonEmptyTuple.class, table, iterators, iteratorsPOS, rowIteratorsCount);
    }

    private OlapResMdxTidyBuilderRowIndexHelper createCellRowIndices() {
        int[] Uk = new int[axes.size()];
        for (int idx = 0; idx < Uk.length; idx++) {
            // The length is the largest tuple index seen plus one, counting indices seen only on
            // empty cells, so strides cover the full si range.
            Uk[idx] = axes.get(idx).getAxisLength();
        }

        return new OlapResMdxTidyBuilderRowIndexHelper(Uk);
    }

    private static boolean hasNoData(OlapCombinationIteratorT<OlapResMdxTidyNonEmptyTuple> cells) {
        cells.reset();

        /* axis-tuple's */OlapResMdxTidyNonEmptyTuple[] cellTuple = cells.next();

        /* no combination at all */
        if (cellTuple == null) {
            return true;
        }
        int[] Si = cells.Si();
        /* is EMPTY Si */
        if (GFRegularCellsExecutor.isEmptyCombinations(Si)) {
            return true;
        }
        return false;
    }


}
