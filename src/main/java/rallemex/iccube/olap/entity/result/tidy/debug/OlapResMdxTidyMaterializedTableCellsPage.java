/*
 * Holds one page of an MDX cells column: its name, caption, type and per-row values, errors,
 * formatted values and colors. The constructor stores the given lists and the getters return them
 * as they are. The cells column takes the first page's lists for itself and keeps the other pages,
 * calling setNaN, prettyPrintValueOrError and the assert methods on them. setNaN builds a NaN
 * companion once, but the print and assert methods here read `values` directly and never consult
 * it.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyUtils;
import rallemex.iccube.olap.entity.result.tidy.TidyTableColumnNaN;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapResMdxTidyMaterializedTableCellsPage {
    ////////////////////////////////////////////////////////////////// Private
    private final          String                                       name;
    private final          String                                       caption;
    private final          OlapScalarEntityTidyType                     type;
    private final @Nullable OlapScalarEntityTidyType                     typeParam;
    /**
     * For a first page this is the same list object the column reads, so changes through either
     * are seen by both.
     */
    private final          ArrayList<Object>                            values;
    /**
     * Created by setNaN and compared nowhere in this class.
     */
    private                @Nullable TidyTableColumnNaN                 valuesN;
    /**
     * One entry per row, null where that row has no error; null as a whole when the page has no
     * errors.
     */
    private final @Nullable List<OlapResMdxTidyMaterializedTableCellError> errors;
    private final @Nullable List<String>                               formattedValues;
    private final @Nullable List<String>                               backColors;
    private final @Nullable List<String>                               foreColors;

    ////////////////////////////////////////////////////////////////// Public

    public OlapResMdxTidyMaterializedTableCellsPage(
            final String name,
            final String caption,
            final OlapScalarEntityTidyType type,
            final @Nullable OlapScalarEntityTidyType typeParam,
            final ArrayList<Object> values,
            final @Nullable List<OlapResMdxTidyMaterializedTableCellError> errors,
            final @Nullable List<String> formattedValues,
            final @Nullable List<String> backColors,
            final @Nullable List<String> foreColors
    ) {
        // The lists are stored without copying, so a caller that later changes them changes this
        // page.
        this.name = name;
        this.caption = caption;
        this.type = type;
        this.typeParam = typeParam;
        this.values = values;
        this.errors = errors;
        this.formattedValues = formattedValues;
        this.backColors = backColors;
        this.foreColors = foreColors;
    }

    /**
     * Builds the NaN companion on the first call only; later calls keep it as it is.
     */
    public void setNaN() {
        if (valuesN == null) {
            valuesN = TidyTableColumnNaN.createNaN(values);
        }
    }

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    public OlapScalarEntityTidyType getType() {
        return type;
    }

    public OlapScalarEntityTidyType getTypeParam() {
        return typeParam;
    }

    /**
     * Returns the live list; the cells column adopts it for the first page.
     */
    public ArrayList<Object> getValues() {
        return values;
    }

    public @Nullable List<OlapResMdxTidyMaterializedTableCellError> getErrors() {
        return errors;
    }

    public @Nullable List<String> getFormattedValues() {
        return formattedValues;
    }

    public @Nullable List<String> getBackColors() {
        return backColors;
    }

    public @Nullable List<String> getForeColors() {
        return foreColors;
    }

    /**
     * The error code wins over the value; a null value prints "<empty>" even after setNaN, because
     * valuesN is not read here.
     */
    public String prettyPrintValueOrError(final int rowIndex) {
        if (errors != null) {
            final OlapResMdxTidyMaterializedTableCellError error = errors.get(rowIndex);
            if (error != null) {
                return error.getErrorCode();
            }
        }
        Object value = values.get(rowIndex);
        if (value == null) {
            return "<empty>";
        }
        return value.toString();
    }

    ////////////////////////////////////////////////////////////////// AssertEquals
    public void assertValueEquals(
            String name,
            String caption,
            Object[][] expected,
            int column
    ) {
        OlapResMdxTidyUtils.assertEquals("name", this.name, name);
        OlapResMdxTidyUtils.assertEquals("caption", this.caption, caption);
        OlapResMdxTidyUtils.assertEquals("values count", expected.length, values.size());
        for (int rr=0; rr<expected.length; rr++) {
            Object expectedValue = expected[rr][column];
            Object value = values.get(rr);
            OlapResMdxTidyUtils.assertEquals("value:" + rr, expectedValue, value);
        }
    }

    /**
     * Requires both pages to have no errors list and equal, non-empty values; valuesN is not
     * compared. Each optional list is checked only if either side has one, and then both must.
     */
    public void assertEquals(OlapResMdxTidyMaterializedTableCellsPage other) {
        OlapResMdxTidyUtils.assertEquals("name", name, other.name);
        OlapResMdxTidyUtils.assertEquals("caption", caption, other.caption);
        OlapResMdxTidyUtils.assertEquals("type", type, other.type);
        OlapResMdxTidyUtils.assertEquals("type-param", typeParam, other.typeParam);
        OlapResMdxTidyUtils.assertNull("errors", errors);
        OlapResMdxTidyUtils.assertNull("errors", other.errors);
        OlapResMdxTidyUtils.assertFalse("values not empty", values.isEmpty());
        OlapResMdxTidyUtils.assertEquals("values count", values.size(), other.values.size());
        OlapResMdxTidyUtils.assertEquals("values", values, other.values);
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

    }

    /**
     * Requires an errors list whose first entry is non-null; the code at row 0 must equal
     * expected.getValue().
     */
    public void assertOnError(OlapErrorCode expected) {
        OlapResMdxTidyMaterializedTableCellError error = errors.get(0);
        final String errorCode = error.getErrorCode();
        OlapResMdxTidyUtils.assertNotNull("error", errorCode);
        OlapResMdxTidyUtils.assertEquals("error-code", expected.getValue(), errorCode);
    }

}
