/*
 * Stores the data of one page of a tidy column, row by row: value, formatted value, error, back
 * color and fore color, each in its own row-indexed list that can have gaps. It also keeps a
 * running inference of the page's value type, its list sub-type and a single shared format string.
 * addCell sends error cells to the error list. Other cells are read either from a raw property
 * array at the configured indexes or from a precomputed non-empty cell value. Updates and most
 * reads hold LOCK. The row count is -1 until onEvaluateCellValuesDone sets it, and the bulk
 * getters loop over rows 0 to rowCount-1, so they rely on that call having happened.
 */
package rallemex.iccube.olap.entity.result.tidy.builder;

import rallemex.common.mdx.CdMdxColorUtils;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.entity.result.tidy.builder.nonempty.OlapResMdxTidyNonEmptyCellValue;
import rallemex.iccube.olap.entity.result.tidy.common.OlapResMdxTidyBuilderList;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableCellError;
import rallemex.iccube.olap.entity.scalar.OlapErrorEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

import static rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType.LIST;
import static rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType.MIXED;
import static rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType.NULL;
import static rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType.UNKNOWN;

public class OlapResMdxTidyBuilderCellsPage {

    /**
     * Guards the row lists together with type, subType, formatString and formatStringOK, so those
     * stay consistent with one another.
     */
    private final Object LOCK = new Object();

    private final int axis;
    private final OlapTuple tuple;
    private final int tupleIdx;

    /**
     * Positions inside a cell's property array; -1 means the property was not requested and always
     * reads as null.
     */
    private final int cellPropertyValueIndex;
    private final int cellPropertyFormattedValueExIndex;
    private final int cellPropertyFormatStringIndex;
    private final int cellPropertyBackColorIndex;
    private final int cellPropertyForeColorIndex;

    private final OlapResMdxTidyBuilderList<Object> values = new OlapResMdxTidyBuilderList<>();
    private final OlapResMdxTidyBuilderList<String> formattedValues = new OlapResMdxTidyBuilderList<>();
    private final OlapResMdxTidyBuilderList<OlapException> errors = new OlapResMdxTidyBuilderList<>();
    private final OlapResMdxTidyBuilderList<String> backColors = new OlapResMdxTidyBuilderList<>();
    private final OlapResMdxTidyBuilderList<String> foreColors = new OlapResMdxTidyBuilderList<>();

    /**
     * Stays at -1 until onEvaluateCellValuesDone sets it.
     */
    private final AtomicInteger rowCount = new AtomicInteger(-1);

    /**
     * Starts as NULL and is widened by inferType as cells arrive; subType is kept only while type
     * is LIST.
     */
    private OlapScalarEntityTidyType type = NULL;
    private OlapScalarEntityTidyType subType;
    /**
     * In addCellProperties this goes false once two cells carry different format strings, and that
     * path never sets it back to true.
     */
    private boolean formatStringOK = true;
    @Nullable
    private String formatString;

    OlapResMdxTidyBuilderCellsPage(
            int axis,
            OlapTuple tuple,
            int tupleIdx,
            int cellPropertyValueIndex,
            int cellPropertyFormattedValueExIndex,
            int cellPropertyFormatStringIndex,
            int cellPropertyBackColorIndex,
            int cellPropertyForeColorIndex) {
        this.axis = axis;
        this.tuple = tuple;
        this.tupleIdx = tupleIdx;
        this.cellPropertyValueIndex = cellPropertyValueIndex;
        this.cellPropertyFormattedValueExIndex = cellPropertyFormattedValueExIndex;
        this.cellPropertyFormatStringIndex = cellPropertyFormatStringIndex;
        this.cellPropertyBackColorIndex = cellPropertyBackColorIndex;
        this.cellPropertyForeColorIndex = cellPropertyForeColorIndex;
    }

    /**
     * Throws when onEvaluateCellValuesDone was never called, which leaves the count at -1, or when
     * it received a different count.
     */
    void assertConsistency(int rowCount) {
        if (this.rowCount.get() != rowCount) {
            throw new RuntimeException("internal error: inconsistent page [" + getAssertName() + "] rowCount ["
                    + this.rowCount + "][" + rowCount + "]");
        }
    }

    private String getAssertName() {
        return axis + "." + tupleIdx + "." + tuple;
    }

    public OlapTuple getTuple() {
        return tuple;
    }

    public OlapScalarEntityTidyType getType() {
        synchronized (LOCK) {
            return type;
        }
    }

    @Nullable
    public OlapScalarEntityTidyType getSubType() {
        synchronized (LOCK) {
            return subType;
        }
    }

    public boolean isFormatStringOK() {
        synchronized (LOCK) {
            return formatStringOK;
        }
    }

    @Nullable
    public String getFormatString() {
        synchronized (LOCK) {
            return formatString;
        }
    }

    /**
     * A row counts as empty when no value was stored for it, even if an error or a formatted value
     * exists for that row.
     */
    public boolean isEmpty(int rowIndex) {
        synchronized (LOCK) {
            return values.getItem(rowIndex) == null;
        }
    }

    @Nullable
    public OlapException getError(int rowIndex) {
        synchronized (LOCK) {
            return errors.getItem(rowIndex);
        }
    }

    @Nullable
    public Object getValue(int rowIndex) {
        synchronized (LOCK) {
            return values.getItem(rowIndex);
        }
    }

    @Nullable
    public String getFormattedValue(int rowIndex) {
        synchronized (LOCK) {
            return formattedValues.getItem(rowIndex);
        }
    }

    @Nullable
    public String getBackColor(int rowIndex) {
        synchronized (LOCK) {
            return backColors.getItem(rowIndex);
        }
    }

    @Nullable
    public String getForeColor(int rowIndex) {
        return foreColors.getItem(rowIndex);
    }

    public int getRowCount() {
        synchronized (LOCK) {
            return rowCount.get();
        }
    }

    /**
     * A stored value that is not a Number throws ClassCastException; a missing value returns
     * nullValue.
     */
    public double getDoubleValue(int index, double nullValue) {
        synchronized (LOCK) {
            Object val = values.getItem(index);
            return val != null ? ((Number) val).doubleValue() : nullValue;
        }
    }

    /**
     * Example: values at rows 0 and 2 of 5 and 7, rowCount 3 and nullValue NaN give [5.0, NaN,
     * 7.0].
     */
    public double[] toDoubleArray(double nullValue) {
        synchronized (LOCK) {
            int rowCount = this.rowCount.get();
            double[] values = new double[rowCount];
            for (int rr = 0; rr < rowCount; rr++) {
                Object val = this.values.getItem(rr);
                values[rr] = val != null ? ((Number) val).doubleValue() : nullValue;
            }
            return values;
        }
    }

    /**
     * Returns rowCount entries, with null for every row that has no value.
     */
    public ArrayList<Object> getValues() {
        synchronized (LOCK) {
            int rowCount = this.rowCount.get();
            ArrayList<Object> values = new ArrayList<>(rowCount);
            for (int rr = 0; rr < rowCount; rr++) {
                values.add(this.values.getItem(rr));
            }
            return values;
        }
    }

    /**
     * First pass returns null when no row has an error, so callers can skip the column. Otherwise
     * the list has one entry per row, with null where a row has no error.
     */
    @Nullable
    public List<OlapResMdxTidyMaterializedTableCellError> getErrors() {
        synchronized (LOCK) {
            boolean allNulls = true;
            int rowCount = this.rowCount.get();
            for (int rr = 0; rr < rowCount; rr++) {
                if (this.errors.getItem(rr) != null) {
                    allNulls = false;
                    break;
                }
            }
            if (allNulls) {
                return null;
            }
            List<OlapResMdxTidyMaterializedTableCellError> errors = new ArrayList<>(rowCount);
            for (int rr = 0; rr < rowCount; rr++) {
                OlapException error = this.errors.getItem(rr);
                if (error != null) {
                    errors.add(new OlapResMdxTidyMaterializedTableCellError(error));
                } else {
                    errors.add(null);
                }
            }
            return errors;
        }
    }

    /**
     * Same pattern as getErrors: null when every row is null, otherwise one entry per row.
     */
    @Nullable
    public List<String> getFormattedValues() {
        synchronized (LOCK) {
            boolean allNulls = true;
            int rowCount = this.rowCount.get();
            for (int rr = 0; rr < rowCount; rr++) {
                if (this.formattedValues.getItem(rr) != null) {
                    allNulls = false;
                    break;
                }
            }
            if (allNulls) {
                return null;
            }
            List<String> formattedValues = new ArrayList<>(rowCount);
            for (int rr = 0; rr < rowCount; rr++) {
                formattedValues.add(this.formattedValues.getItem(rr));
            }
            return formattedValues;
        }
    }

    /**
     * Null when no row has a back color, otherwise one entry per row, with gaps as null.
     */
    @Nullable
    public List<String> getBackColors() {
        synchronized (LOCK) {
            boolean allNulls = true;
            int rowCount = this.rowCount.get();
            for (int rr = 0; rr < rowCount; rr++) {
                if (this.backColors.getItem(rr) != null) {
                    allNulls = false;
                    break;
                }
            }
            if (allNulls) {
                return null;
            }
            List<String> backColors = new ArrayList<>(rowCount);
            for (int rr = 0; rr < rowCount; rr++) {
                backColors.add(this.backColors.getItem(rr));
            }
            return backColors;
        }
    }

    /**
     * Null when no row has a fore color, otherwise one entry per row, with gaps as null.
     */
    @Nullable
    public List<String> getForeColors() {
        synchronized (LOCK) {
            boolean allNulls = true;
            int rowCount = this.rowCount.get();
            for (int rr = 0; rr < rowCount; rr++) {
                if (this.foreColors.getItem(rr) != null) {
                    allNulls = false;
                    break;
                }
            }
            if (allNulls) {
                return null;
            }
            List<String> foreColors = new ArrayList<>(rowCount);
            for (int rr = 0; rr < rowCount; rr++) {
                foreColors.add(this.foreColors.getItem(rr));
            }
            return foreColors;
        }
    }

    /**
     * An error cell records only its error; no value, colors or format string are stored for that
     * row, and type inference is not updated.
     */
    void addCell(int rowIndex, OlapEvalResultCellValue cellValue) {
        OlapException error = cellValue.getError();
        if (error != null) {
            addCellOnError(rowIndex, error);
        } else {
            addCellProperties(rowIndex, cellValue);
        }
    }

    private void addCellOnError(int rowIndex, OlapException error) {
        synchronized (LOCK) {
            errors.addItem(rowIndex, error);
        }
    }

    /**
     * The properties are converted outside the lock, and only the stores into shared state take
     * LOCK. A null property array leaves the row empty and does not affect type.
     */
    private void addCellProperties(int rowIndex, OlapEvalResultCellValue cellValue) {
        if (cellValue instanceof OlapResMdxTidyNonEmptyCellValue) {
            addCellPropertiesNE(rowIndex, (OlapResMdxTidyNonEmptyCellValue) cellValue);
            return;
        }
        OlapScalarEntity[] properties = cellValue.getCellPropertyValues();
        if (properties == null) {
            return;
        }
        Object value = toValue(properties, cellPropertyValueIndex);
        // The cast assumes the formatted value property converts to a String.
        String formattedValue = (String) toValue(properties, cellPropertyFormattedValueExIndex);
        String backColor = toHexColor(properties, cellPropertyBackColorIndex);
        String foreColor = toHexColor(properties, cellPropertyForeColorIndex);
        String formatString = (String) toValue(properties, cellPropertyFormatStringIndex);
        OlapScalarEntityTidyType type = toValueType(properties, cellPropertyValueIndex);
        synchronized (LOCK) {
            if (value != null) {
                values.addItem(rowIndex, value);
            }
            if (formattedValue != null) {
                formattedValues.addItem(rowIndex, formattedValue);
            }
            if (backColor != null) {
                backColors.addItem(rowIndex, backColor);
            }
            if (foreColor != null) {
                foreColors.addItem(rowIndex, foreColor);
            }
            // Example: "#,##0" then "#,##0" keeps it, and a later "0.00" clears it and sets
            // formatStringOK to false. A later cell with a format string stores it again, but the
            // flag stays false, so callers that check isFormatStringOK first ignore it.
            if (formatString != null) {
                if (this.formatString == null) {
                    this.formatString = formatString;
                } else if (!this.formatString.equals(formatString)) {
                    this.formatStringOK = false;
                    this.formatString = null;
                }
            }
            // A LIST type also merges the sub-type; any other resulting type clears subType, so a
            // LIST page that becomes MIXED loses its sub-type.
            this.type = inferType(this.type, type);
            if (this.type == LIST) {
                OlapScalarEntityTidyType subType = toValueSubType(properties, cellPropertyValueIndex);
                this.subType = inferType(this.subType, subType);
            } else {
                this.subType = null;
            }
        }
    }

    /**
     * The precomputed cell already carries type, sub-type and format string, but they are copied
     * only from the row 0 cell. Other rows contribute only their own value, formatted value and
     * colors.
     */
    private void addCellPropertiesNE(int rowIndex, OlapResMdxTidyNonEmptyCellValue cellValue) {
        Object value = cellValue.value();
        String formattedValue = cellValue.formattedValue();
        String backColor = cellValue.backColor();
        String foreColor = cellValue.foreColor();
        synchronized (LOCK) {
            if (rowIndex == 0) {
                this.formatStringOK = cellValue.formatStringOK();
                this.formatString = cellValue.formatString();
                this.type = cellValue.type();
                this.subType = cellValue.subType();
            }
            if (value != null) {
                values.addItem(rowIndex, value);
            }
            if (formattedValue != null) {
                formattedValues.addItem(rowIndex, formattedValue);
            }
            if (backColor != null) {
                backColors.addItem(rowIndex, backColor);
            }
            if (foreColor != null) {
                foreColors.addItem(rowIndex, foreColor);
            }
        }
    }

    public void onEvaluateCellValuesDone(int rowCount) {
        this.rowCount.set(rowCount);
    }

    /**
     * Trace: a null or NULL cell type keeps the current type, and UNKNOWN or MIXED replaces it
     * outright. A first real type is adopted when the current one is null or NULL. Two different
     * real types give MIXED, for example type A followed by type B. A MIXED page stays MIXED for
     * any later real type, because it differs from that type.
     */
    private static OlapScalarEntityTidyType inferType(
            @Nullable OlapScalarEntityTidyType type,
            @Nullable OlapScalarEntityTidyType vType) {
        if (vType == null || vType == NULL) {
            return type;
        }
        if (vType == UNKNOWN || vType == MIXED) {
            return vType;
        }
        if (type == null || type == NULL) {
            return vType;
        }
        if (type != vType) {
            return OlapScalarEntityTidyType.MIXED;
        }
        return type;
    }

    @Nullable
    private static OlapScalarEntityTidyType toValueType(
            OlapScalarEntity[] properties,
            int propIndex) {
        // An index of -1 means the property is absent, which yields null rather than an array
        // access.
        OlapScalarEntity<?> value = propIndex != -1 ? properties[propIndex] : null;
        return value != null ? value.toTidyTableValueType() : null;
    }

    @Nullable
    private static OlapScalarEntityTidyType toValueSubType(
            OlapScalarEntity[] properties,
            int propIndex) {
        OlapScalarEntity<?> value = propIndex != -1 ? properties[propIndex] : null;
        return value != null ? value.toTidyTableValueSubType() : null;
    }

    /**
     * Unchecked cast: the caller's target type decides, so a mismatch fails at the caller's own
     * cast.
     */
    @Nullable
    private static <T> T toValue(
            OlapScalarEntity[] properties,
            int propIndex) {
        OlapScalarEntity<?> value = propIndex != -1 ? properties[propIndex] : null;
        return value != null ? (T) value.toTidyTableValueEx() : null;
    }

    /**
     * Accepts a Number, or a String holding a decimal integer, and converts it with intValue
     * before formatting as hex, so 1.9 becomes 1. Error entities, nulls, other value types and
     * strings that fail to parse all give null.
     */
    @Nullable
    private static String toHexColor(
            OlapScalarEntity[] properties,
            int propIndex) {
        OlapScalarEntity<?> value = propIndex != -1 ? properties[propIndex] : null;
        if (value == null) {
            return null;
        }
        if (value instanceof OlapErrorEntity) {
            return null;
        }
        Object tdValue = value.toTidyTableValue();
        if (tdValue == null) {
            return null;
        }
        if (tdValue instanceof Number || tdValue instanceof String) {
            try {
                Number num;
                if (tdValue instanceof String) {
                    num = Integer.parseInt((String) tdValue);
                } else {
                    num = (Number) tdValue;
                }
                String hex = CdMdxColorUtils.hexValue(num.intValue());
                return hex;
            } catch (RuntimeException exc) {
                // not a valid color: no color
                return null;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return tuple.toString();
    }
}
