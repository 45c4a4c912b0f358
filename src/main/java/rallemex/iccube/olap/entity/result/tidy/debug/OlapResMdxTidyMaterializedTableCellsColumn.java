/*
 * Holds one MDX cells column of a materialized tidy table, built from one or more pages. The first
 * page supplies the column's type, type parameter and per-row lists, and any later pages are kept
 * in `pages` and shown beside it. Row reads go through getValue, which, once setNaN has run,
 * replaces null slots with entries from a NaN companion. An error on a row takes precedence over
 * its value in toFlat and in pretty printing. The assert methods compare this column with another
 * column or with expected arrays through OlapResMdxTidyUtils.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyUtils;
import rallemex.iccube.olap.entity.result.tidy.TidyTableClassID;
import rallemex.iccube.olap.entity.result.tidy.TidyTableColumnNaN;
import rallemex.iccube.olap.entity.result.tidy.prettyprint.OlapResMdxTidyPrettyPrinterHeader;
import rallemex.iccube.olap.entity.result.tidy.prettyprint.OlapResMdxTidyPrettyPrinterHeaderValue;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapResMdxTidyMaterializedTableCellsColumn extends OlapResMdxTidyMaterializedTableColumn {
    ////////////////////////////////////////////////////////////////// Private
    private final int                                              tupleIdx;
    /**
     * Row values of the first page, which is the same list object that page holds; its size is the
     * column's row count.
     */
    private final ArrayList<Object>                                values;
    /**
     * Filled lazily by setNaN from `values`, and read by getValue only for rows whose value is
     * null.
     */
    private       @Nullable TidyTableColumnNaN                     valuesN;
    /**
     * One entry per row, null where the row has no error; the list itself is null when the first
     * page has no errors.
     */
    private final @Nullable List<OlapResMdxTidyMaterializedTableCellError> errors;
    private final @Nullable List<String>                           formattedValues;
    private final @Nullable List<String>                           backColors;
    private final @Nullable List<String>                           foreColors;
    /**
     * Printed only in the FORMAT_STRING header line; pages carry no format string of their own.
     */
    private final @Nullable String                                 fs;
    /**
     * Not used in output here; assertCellsEquals compares color and colors between two columns.
     */
    private final @Nullable String                                 color;
    private final @Nullable String[]                               colors;
    /**
     * Pages after the first, or null when there is only one page, so it is never an empty array.
     */
    private final @Nullable OlapResMdxTidyMaterializedTableCellsPage[] pages;


    ////////////////////////////////////////////////////////////////// Public
    public OlapResMdxTidyMaterializedTableCellsColumn(
            final @Nullable String role,
            final String name,
            final String caption,
            final OlapResMdxTidyMaterializedTableColumnAxisInfo axis,
            final int tupleIdx,
            final @Nullable String fs,
            final @Nullable String color,
            final @Nullable String[] colors,
            final OlapResMdxTidyMaterializedTableCellsPage[] pages
    ) {
        // Needs at least one page: an empty array throws ArrayIndexOutOfBoundsException here,
        // before any field is set.
        super(TidyTableClassID.MDX_CELLS, role, name, caption, pages[0].getType(), pages[0].getTypeParam(), axis);
        this.tupleIdx = tupleIdx;
        this.fs = fs;
        this.color = color;
        this.colors = colors;
        // The first page's lists are taken as they are rather than copied, and that page is not
        // kept in `pages`, so setNaN fills this column's valuesN and not the page's.
        this.values = pages[0].getValues();
        this.errors = pages[0].getErrors();
        this.formattedValues = pages[0].getFormattedValues();
        this.backColors = pages[0].getBackColors();
        this.foreColors = pages[0].getForeColors();
        // With 3 pages, `pages` holds the original indices 1 and 2, and getPageCount returns 2.
        if (pages.length > 1) {
            this.pages = Arrays.copyOfRange(pages, 1, pages.length);
        } else {
            this.pages = null;
        }
    }

    /**
     * Builds a flat column with one entry per row of the first page only; the other pages are
     * dropped. An error row becomes the string "code  description", joined with two spaces.
     */
    public OlapResFlatTidyMaterializedTableColumn<?> toFlat() {
        OlapScalarEntityTidyType fType = getType();
        ArrayList<Object> fValues = new ArrayList<>();
        int rowCount = values.size();
        for (int rr = 0; rr<rowCount; rr++) {
            OlapResMdxTidyMaterializedTableCellError error = getError(rr);
            if (error != null) {
                // An error string is inserted among typed values, so any non-CHARACTER type widens
                // to MIXED; a CHARACTER column stays CHARACTER.
                if (fType != OlapScalarEntityTidyType.CHARACTER) {
                    fType = OlapScalarEntityTidyType.MIXED;
                }
                String value = error.getErrorCode()+ "  " + error.getErrorDescription();
                fValues.add(value);
            } else {
                Object value = getValue(rr);
                fValues.add(value);
            }
        }
        return new OlapResFlatTidyMaterializedTableColumn<>(fType, getName(), getCaption(), fValues);
    }

    @Override
    public void setNaN() {
        // Runs only once: valuesN is created from the values present at the first call and is not
        // rebuilt on later calls.
        if (valuesN == null) {
            valuesN = TidyTableColumnNaN.createNaN(values);
        }
        // Each extra page builds its own NaN companion, which that page's own printing and asserts
        // do not read.
        if (pages != null) {
            for (OlapResMdxTidyMaterializedTableCellsPage page : pages) {
                page.setNaN();
            }
        }
    }

    @Override
    public int size() {
        return values.size();
    }

    public int getPageCount() {
        return (pages != null) ? pages.length : 0;
    }

    /**
     * Returns the stored value, or the valuesN entry when the value is null and setNaN has run;
     * otherwise null. An out-of-range index throws from the list.
     */
    public @Nullable Object getValue(final int rowIndex) {
        final Object value = values.get(rowIndex);
        if ((value == null) && (valuesN != null)) {
            return valuesN.get(rowIndex);
        }
        return value;
    }

    /**
     * Null when there is no errors list or the row has no error; the list must hold an entry for
     * every row index asked for.
     */
    public @Nullable OlapResMdxTidyMaterializedTableCellError getError(final int rowIndex) {
        if (errors != null) {
            final OlapResMdxTidyMaterializedTableCellError error = errors.get(rowIndex);
            if (error != null) {
                return error;
            }
        }
        return null;
    }

    public @Nullable String getErrorCode(final int rowIndex) {
        final OlapResMdxTidyMaterializedTableCellError error = getError(rowIndex);
        if (error != null) {
            return error.getErrorCode();
        }
        return null;
    }

    public @Nullable String getErrorDescription(final int rowIndex) {
        final OlapResMdxTidyMaterializedTableCellError error = getError(rowIndex);
        if (error != null) {
            return error.getErrorDescription();
        }
        return null;
    }

    public @Nullable String getFormattedValue(final int rowIndex) {
        if (formattedValues != null) {
            return formattedValues.get(rowIndex);
        }
        return null;
    }

    /**
     * Width is the longest of the NAME, TYPE, SUB_TYPE and FORMAT_STRING header lines and every
     * row's text; SEPARATOR is not counted. The row count comes from the table, so the table must
     * not have more rows than `values`.
     */
    public int prettyPrintMaxWidth(OlapResMdxTidyMaterializedTable table) {
        int max = 0;
        max = Math.max(max,prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader.NAME).length());
        max = Math.max(max,prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader.TYPE).length());
        max = Math.max(max,prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader.SUB_TYPE).length());
        max = Math.max(max,prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader.FORMAT_STRING).length());
        int rowCount = table.getRowCount();
        for (int rr=0; rr<rowCount; rr++) {
            max = Math.max(max, prettyPrint(table, rr).length());
        }
        return max;
    }

    /**
     * Page 0 in each lambda is this column and page k > 0 is pages[k-1]. Example: name "m",
     * caption "Sales" and one extra page "p1"/"Cost" give NAME "m[Sales] ( p1[Cost] )", and TYPE
     * adds the " T: " prefix to the same layout.
     */
    public String prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader header) {
        switch (header) {
            case NAME: return prettyPrintHeader((page)->{
                if (page == 0) {
                    return name+"["+caption+"]";
                }
                OlapResMdxTidyMaterializedTableCellsPage p = pages[page-1];
                return p.getName()+"["+p.getCaption()+"]";
            });
            case TYPE: return " T: "+prettyPrintHeader((page)->{
                if (page == 0) {
                    return type.toString();
                }
                OlapResMdxTidyMaterializedTableCellsPage p = pages[page-1];
                return p.getType().toString();
            });
            case SUB_TYPE: return "SB: "+prettyPrintHeader((page)->{
                if (page == 0) {
                    return (typeParam != null) ? typeParam.toString() : "";
                }
                OlapResMdxTidyMaterializedTableCellsPage p = pages[page-1];
                return (p.getTypeParam() != null) ? p.getTypeParam().toString() : "";
            });
            case FORMAT_STRING: return "FS: "+ ((fs != null) ? fs : "");
            case SEPARATOR: return "--";
            default: return "";
        }
    }

    /**
     * Calls value.get(0) for this column, then value.get(1) through value.get(pages.length) for
     * the extra pages; with no extra pages only index 0 is asked for.
     */
    private String prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeaderValue value) {
        StringBuilder name = new StringBuilder(value.get(0));
        if (pages != null) {
            name.append(" ( ");
            for (int pp=0; pp<pages.length; pp++) {
                if (pp > 0) {
                    name.append(", ");
                }
                name.append(value.get(pp+1));
            }
            name.append(" )");
        }
        return name.toString();
    }

    /**
     * Row text is this column's value or error code, then each extra page's entry for the same row
     * inside parentheses, as in "12.5 ( <empty>, 3 )".
     */
    public String prettyPrint(OlapResMdxTidyMaterializedTable table, final int rowIndex) {
        StringBuilder row = new StringBuilder(prettyPrintValueOrError(rowIndex));
        OlapResMdxTidyMaterializedTableCellsPage[] thisPages = pages;
        if (thisPages != null) {
            row.append(" ( ");
            for (int pp=0; pp<thisPages.length; pp++) {
                if (pp > 0) {
                    row.append(", ");
                }
                row.append(thisPages[pp].prettyPrintValueOrError(rowIndex));
            }
            row.append(" )");
        }
        return row.toString();
    }

    /**
     * The error code wins over the value, and a null value prints as "<empty>". The value goes
     * through getValue, so NaN fill shows here but not in the page version.
     */
    private String prettyPrintValueOrError(final int rowIndex) {
        if (errors != null) {
            final OlapResMdxTidyMaterializedTableCellError error = errors.get(rowIndex);
            if (error != null) {
                return error.getErrorCode();
            }
        }
        Object value = getValue(rowIndex);
        if (value == null) {
            return "<empty>";
        }
        return value.toString();
    }

    ////////////////////////////////////////////////////////////////// AssertEquals
    public void assertCellsEquals(OlapResMdxTidyMaterializedTableCellsColumn other) {
        OlapResMdxTidyUtils.assertNull("errors", errors);
        OlapResMdxTidyUtils.assertNull("errors", other.errors);
        OlapResMdxTidyUtils.assertFalse("values not empty", values.isEmpty());
        OlapResMdxTidyUtils.assertEquals("values count", values.size(), other.values.size());
        OlapResMdxTidyUtils.assertEquals("values", values, other.values);
        OlapResMdxTidyUtils.assertEquals("valuesN", valuesN, other.valuesN);
        if ((formattedValues != null) || (other.formattedValues != null)) {
            OlapResMdxTidyUtils.assertNotNull("formatted-values", formattedValues);
            OlapResMdxTidyUtils.assertNotNull("formatted-values", other.formattedValues);
            OlapResMdxTidyUtils.assertFalse("formatted-values not empty", formattedValues.isEmpty());
            OlapResMdxTidyUtils.assertEquals("formatted-values count", formattedValues.size(), other.formattedValues.size());
            OlapResMdxTidyUtils.assertEquals("formatted-values", formattedValues, other.formattedValues);
        }
        if ((backColors != null) || (other.backColors != null)) {
            OlapResMdxTidyUtils.assertNotNull("back-colors", backColors);
            OlapResMdxTidyUtils.assertNotNull("back-colors", other.backColors);
            OlapResMdxTidyUtils.assertFalse("back-colors not empty", backColors.isEmpty());
            OlapResMdxTidyUtils.assertEquals("back-colors count", backColors.size(), other.backColors.size());
            OlapResMdxTidyUtils.assertEquals("back-colors", backColors, other.backColors);
        }
        if ((foreColors != null) || (other.foreColors != null)) {
            OlapResMdxTidyUtils.assertNotNull("fore-colors", foreColors);
            OlapResMdxTidyUtils.assertNotNull("fore-colors", other.foreColors);
            OlapResMdxTidyUtils.assertFalse("fore-colors not empty", foreColors.isEmpty());
            OlapResMdxTidyUtils.assertEquals("fore-colors count", foreColors.size(), other.foreColors.size());
            OlapResMdxTidyUtils.assertEquals("fore-colors", foreColors, other.foreColors);
        }
        OlapResMdxTidyUtils.assertEquals("fs", fs, other.fs);
        OlapResMdxTidyUtils.assertEquals("color", color, other.color);
        OlapResMdxTidyUtils.assertEquals("colors", colors, other.colors);
        OlapResMdxTidyUtils.assertEquals("type", type, other.type);
        OlapResMdxTidyUtils.assertEquals("type-param", typeParam, other.typeParam);
        if (pages == null) {
            OlapResMdxTidyUtils.assertNull("pages", other.pages);
        } else {
            OlapResMdxTidyUtils.assertEquals("pages size", pages.length, other.pages.length);
            for (int pp=0; pp<pages.length; pp++) {
                OlapResMdxTidyMaterializedTableCellsPage page = pages[pp];
                page.assertEquals(other.pages[pp]);
            }
        }
    }

    /**
     * Only the kinds "all" and "caption" check anything, and both check only the caption; any
     * other kind passes.
     */
    public void assertCellsMembersEquals(OlapResMdxTidyMaterializedTableCellsColumn other, String kind) {
        if (kind.equals("all") || kind.equals("caption")) {
            OlapResMdxTidyUtils.assertEquals("cells caption", caption, other.caption);
        }
    }

    /**
     * `expected` is row-major and `column` picks which entry of each row applies. It must have as
     * many rows as `values`, and at least one.
     */
    public void assertCellsEquals(String[][] expected, final int column) {
        OlapResMdxTidyUtils.assertTrue("values not empty", expected.length > 0);
        OlapResMdxTidyUtils.assertEquals("values count", expected.length, values.size());
        for (int rr=0; rr<expected.length; rr++) {
            String expectedValue = expected[rr][column];
            Object value = getValue(rr);
            OlapResMdxTidyUtils.assertEquals("value:" + rr, expectedValue, value);
        }
    }

    public void assertCellsEquals(boolean[][] expected, final int column) {
        OlapResMdxTidyUtils.assertTrue("values not empty", expected.length > 0);
        OlapResMdxTidyUtils.assertEquals("values count", expected.length, values.size());
        for (int rr=0; rr<expected.length; rr++) {
            boolean expectedValue = expected[rr][column];
            Object value = getValue(rr);
            OlapResMdxTidyUtils.assertEquals("value:" + rr, expectedValue, value);
        }
    }

    /**
     * A Long is widened to double, any other non-null value is cast to Double, and null compares
     * as 0. Example: Long 5 against expected 5.0 with delta 0 passes.
     */
    public void assertCellsEquals(double[][] expected, final int column, final double delta) {
        OlapResMdxTidyUtils.assertTrue("values not empty", expected.length > 0);
        OlapResMdxTidyUtils.assertEquals("values count", expected.length, values.size());
        for (int rr=0; rr<expected.length; rr++) {
            double expectedValue = expected[rr][column];
            Object value = getValue(rr);
            double cellValue;
            if (value != null) {
                cellValue = (value instanceof Long) ? ((Long) value).longValue() : ((Double) value).doubleValue();
            } else {
                cellValue = 0;
            }
            OlapResMdxTidyUtils.assertEquals("value:" + rr, expectedValue, cellValue, delta);
        }
    }

    public void assertCellsEquals(Object[][] expected, int column) {
        OlapResMdxTidyUtils.assertTrue("values not empty", expected.length > 0);
        OlapResMdxTidyUtils.assertEquals("values count", expected.length, values.size());
        for (int rr=0; rr<expected.length; rr++) {
            Object expectedValue = expected[rr][column];
            Object value = getValue(rr);
            OlapResMdxTidyUtils.assertEquals("value:" + rr, expectedValue, value);
        }
    }

    /**
     * A null backColors list makes every row compare against null.
     */
    public void assertCellsBackColorEquals(String[][] expected, int column) {
        OlapResMdxTidyUtils.assertTrue("values not empty", expected.length > 0);
        OlapResMdxTidyUtils.assertEquals("values count", expected.length, values.size());
        for (int rr=0; rr<expected.length; rr++) {
            Object expectedValue = expected[rr][column];
            String value = backColors != null ? backColors.get(rr) : null;
            OlapResMdxTidyUtils.assertEquals("value:" + rr, expectedValue, value);
        }
    }

    /**
     * pageNB is zero-based into the extra pages, so 0 means the second page overall. The row count
     * is checked against this column's values before the page is checked.
     */
    public void assertCellsPageEquals(
            int pageNB,
            String name,
            String caption,
            Object[][] expected,
            int column
    ) {
        OlapResMdxTidyUtils.assertTrue("values not empty", expected.length > 0);
        OlapResMdxTidyUtils.assertEquals("values count", expected.length, values.size());
        OlapResMdxTidyMaterializedTableCellsPage page = pages[pageNB];
        page.assertValueEquals(name, caption, expected, column);
    }

    /**
     * Checks row 0 only; the first page must carry an error there whose code equals
     * expected.getValue().
     */
    public void assertCellOnError(OlapErrorCode expected) {
        String errorCode = getErrorCode(0);
        OlapResMdxTidyUtils.assertNotNull("error", errorCode);
        OlapResMdxTidyUtils.assertEquals("error-code", expected.getValue(), errorCode);
    }

    /**
     * Requires no error on row 0 of the first page and exactly one extra page, whose row 0 must
     * carry the expected code.
     */
    public void assertCellPageOnError(OlapErrorCode expected) {
        OlapResMdxTidyUtils.assertNull("error", getErrorCode(0));
        OlapResMdxTidyUtils.assertEquals("page count", 1, pages.length);
        OlapResMdxTidyMaterializedTableCellsPage page = pages[0];
        page.assertOnError(expected);
    }

}
