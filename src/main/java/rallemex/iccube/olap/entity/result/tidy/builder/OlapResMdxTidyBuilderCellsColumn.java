/*
 * Routes the evaluated cell values of one tuple into a list of pages, with one page for each
 * position on an optional paging axis, and records whether any non-empty cell arrived. addCell
 * picks the target page from the cell's position on the paging axis, or page 0 when there is no
 * paging axis, and the page stores the data. When evaluation ends, the inherited
 * onEvaluateCellValuesDone stores the row count and passes it to every page. After that,
 * assertConsistency can check that the column and each page agree on that count.
 */
package rallemex.iccube.olap.entity.result.tidy.builder;

import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.entity.result.OlapResAxisName;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTable;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellValue;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

public class OlapResMdxTidyBuilderCellsColumn extends OlapResMdxTidyBuilderColumn {

    private final OlapTuple tuple;
    private final int tupleIdx;
    /**
     * Index into the cell's si array that selects the page for each cell; -1 means no paging, so
     * every cell goes to page 0.
     */
    private final int pagingAxis;
    @Nullable
    private final String formatString;
    @Nullable
    private final String color;
    @Nullable
    private final String[] colors;

    private final int cellPropertyValueIndex;
    private final int cellPropertyFormattedValueExIndex;
    private final int cellPropertyFormatStringIndex;
    private final int cellPropertyBackColorIndex;
    private final int cellPropertyForeColorIndex;

    private final List<OlapResMdxTidyBuilderCellsPage> pages;
    /**
     * Only ever moves from false to true, and only in addCell.
     */
    private final AtomicBoolean hasNonEmptyCells = new AtomicBoolean();

    public OlapResMdxTidyBuilderCellsColumn(
            OlapResAxisName axis,
            OlapTuple tuple,
            int tupleIdx,
            int pagingAxis,
            List<OlapResMdxTidyBuilderCellsPage> pages,
            @Nullable String fs,
            @Nullable String color,
            @Nullable String[] colors,
            int cellPropertyValueIndex,
            int cellPropertyFormattedValueExIndex,
            int cellPropertyFormatStringIndex,
            int cellPropertyBackColorIndex,
            int cellPropertyForeColorIndex) {
        super(axis);
        this.tuple = tuple;
        this.tupleIdx = tupleIdx;
        this.pagingAxis = pagingAxis;
        this.pages = pages;
        this.formatString = fs;
        this.color = color;
        this.colors = colors;
        this.cellPropertyValueIndex = cellPropertyValueIndex;
        this.cellPropertyFormattedValueExIndex = cellPropertyFormattedValueExIndex;
        this.cellPropertyFormatStringIndex = cellPropertyFormatStringIndex;
        this.cellPropertyBackColorIndex = cellPropertyBackColorIndex;
        this.cellPropertyForeColorIndex = cellPropertyForeColorIndex;
    }

    /**
     * Checks this column's own recorded row count first, then the count of each page.
     */
    @Override
    public void assertConsistency(int rowCount) {
        super.assertConsistency(rowCount);
        for (OlapResMdxTidyBuilderCellsPage page : pages) {
            page.assertConsistency(rowCount);
        }
    }

    @Override
    String getAssertName() {
        // Combines axis number, tuple index and tuple, for example axis 1 and tuple index 3 give
        // "1.3." followed by the tuple text.
        return axis.getNumber() + "." + tupleIdx + "." + tuple;
    }

    public OlapTuple getTuple() {
        return tuple;
    }

    public int getTupleIdx() {
        return tupleIdx;
    }

    public int getPagingCount() {
        return pages.size();
    }

    public int getPagingAxis() {
        return pagingAxis;
    }

    /**
     * Prefers the first page's format string while that page has not seen two different format
     * strings; otherwise returns the one given to the constructor. Assumes at least one page
     * exists.
     */
    @Nullable
    public String getFormatString() {
        if (pages.get(0).isFormatStringOK()) {
            return pages.get(0).getFormatString();
        }
        return formatString;
    }

    @Nullable
    public String getColor() {
        return color;
    }

    @Nullable
    public String[] getColors() {
        return colors;
    }

    /**
     * Scans the pages in order and rows 0 to rowCount-1 within each page, returning the first
     * error found, or null when no row of any page holds one.
     */
    @Nullable
    public OlapException getError(int rowCount) {
        for (OlapResMdxTidyBuilderCellsPage page : pages) {
            for (int rr = 0; rr < rowCount; rr++) {
                OlapException error = page.getError(rr);
                if (error != null) {
                    return error;
                }
            }
        }
        return null;
    }

    public int getPageCount() {
        return pages.size();
    }

    public OlapResMdxTidyBuilderCellsPage getPage(int index) {
        return pages.get(index);
    }

    public boolean hasNonEmptyCells() {
        return hasNonEmptyCells.get();
    }

    /**
     * Example: with pagingAxis 2 and si {4, 0, 1}, the cell goes to page 1. The si value must be a
     * valid index into pages.
     */
    public void addCell(boolean withDebugger, int rowIndex, OlapTuple[] cellTuple, OlapEvalResultCellValue cellValue) {
        int pageIndex;
        if (pagingAxis != -1) {
            int[] siArray = cellValue.getCellSi().getSi();
            int si = siArray[pagingAxis];
            pageIndex = si;
        } else {
            pageIndex = 0;
        }
        OlapResMdxTidyBuilderCellsPage page = pages.get(pageIndex);
        page.addCell(rowIndex, cellValue);
        // Debugger info is added after the page has stored the cell, so it can refer to the page
        // index and row just filled.
        if (withDebugger) {
            cellValue.addDebuggerInfo(this, pageIndex, rowIndex);
        }
        if (!cellValue.isEmpty()) {
            hasNonEmptyCells.set(true);
        }
    }

    /**
     * Pages keep their own row count, so each one must receive it here or its assertConsistency
     * will fail.
     */
    @Override
    void onEvaluateCellValuesDoneEx(int rowCount, @Nullable OlapResMdxTidyTable table) {
        for (OlapResMdxTidyBuilderCellsPage page : pages) {
            page.onEvaluateCellValuesDone(rowCount);
        }
    }

    @Override
    public String toString() {
        return tuple.toString();
    }
}
