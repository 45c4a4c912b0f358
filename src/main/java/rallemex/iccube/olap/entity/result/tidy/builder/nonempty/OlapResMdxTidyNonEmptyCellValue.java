/*
 * Exposes one stored non-empty cell as a result cell value without copying it: each accessor reads
 * the column page at the cell's row position. Per-row data come from rowPos: value, formatted
 * value, colors, emptiness and error. Format string, type and subtype belong to the whole page.
 */
package rallemex.iccube.olap.entity.result.tidy.builder.nonempty;

import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilderCellsPage;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellValue;
import rallemex.iccube.olap.eval.result.OlapEvalResultSi;

import org.jetbrains.annotations.Nullable;

public class OlapResMdxTidyNonEmptyCellValue extends OlapEvalResultCellValue {
    /* used by NON EMPTY */

    final private OlapResMdxTidyBuilderCellsPage page;
    /**
     * Dense row position inside the page, as assigned by the builder's indexer.
     */
    final private int rowPos;

    public OlapResMdxTidyNonEmptyCellValue(OlapEvalResultSi cellSi, OlapResMdxTidyBuilderCellsPage page, int rowPos) {
        super(cellSi);
        this.page = page;
        this.rowPos = rowPos;
    }

    @Override
    public boolean isEmpty() {
        // Emptiness is reread from the page, so it reflects what was stored for this row.
        return page.isEmpty(rowPos);
    }

    @Override
    @Nullable
    public OlapException getError() {
        return page.getError(rowPos);
    }

    @Override
    public OlapScalarEntity[] getCellPropertyValues() {
        // The generic property and scalar accessors are not supported here; callers must use the
        // typed page-backed accessors below.
        throw new RuntimeException("internal error: inconsistent getCellPropertyValues usage");
    }

    @Override
    @Nullable
    public OlapScalarEntity getScalarValue() {
        throw new RuntimeException("internal error: inconsistent getScalarValue usage");
    }

    public boolean formatStringOK() {
        return page.isFormatStringOK();
    }

    @Nullable
    public String formatString() {
        return page.getFormatString();
    }

    public OlapScalarEntityTidyType type() {
        return page.getType();
    }

    @Nullable
    public OlapScalarEntityTidyType subType() {
        return page.getSubType();
    }

    @Nullable
    public Object value() {
        return page.getValue(rowPos);
    }

    @Nullable
    public String formattedValue() {
        return page.getFormattedValue(rowPos);
    }

    @Nullable
    public String backColor() {
        return page.getBackColor(rowPos);
    }

    @Nullable
    public String foreColor() {
        return page.getForeColor(rowPos);
    }
}
