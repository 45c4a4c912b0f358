/*
 * Lists the aggregation kinds as a JAXB-mapped enum. Each constant fixes a display label and two
 * capability flags in its constructor. Methods derive further capabilities from the constant
 * itself, by switch or identity comparison. Callers can therefore ask a constant what it supports
 * instead of testing its name. The only state is these immutable per-constant fields.
 */
package rallemex.iccube.enums;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapAggregationType {

    SUM("sum", false, true),
    SUM_HIGH_PRECISION("sum (high precision)", false, true),
    SUM_CHILDREN("sum (children)", true, false),
    SUM_SQUARE("sum square", false, true),
    MIN("min", false, true),
    MAX("max", false, true),
    AVG_CHILDREN("average (children)", true, false),
    AVG_LEAVES("average (leaves)", false, true),
    COUNT("count", false, true),
    DISTINCT_COUNT("distinct count", false, false),
    OPEN("open", true, false),
    CLOSE("close", true, false),
    OPEN_NO_EMPTY("open (non-empty)", true, false),
    CLOSE_NO_EMPTY("close (non-empty)", true, false),
    NO_EMPTY("no-empty", false, false),
    NO_EMPTY_ROWS("no-empty-rows", false, false),
    VECTOR("vector", false, true),
    VECTOR_SORTED("vector (sorted)", false, true),
    VECTOR_UNIQUE("vector unique", false, true),
    VECTOR_ROW_NUMBER("vector row numbers", false, true),
    TABLE_ROW_NUMBER("table row numbers", false, true),
    UNARY_OPERATOR("unary-operator", true, false),
    NONE("none", false, false);

    /**
     * Human-readable label, separate from the constant name that JAXB writes when no XmlEnumValue
     * is given.
     */
    private final String friendlyName;
    // Whether the aggregation needs the rollup hierarchy (children, open/close, unary operator).
    private final boolean rollupHierarchyRequired;
    // Whether the aggregation supports multiple tuples.
    private final boolean multiTupleSupported;

    OlapAggregationType(String friendlyName, boolean rollupHierarchyRequired, boolean multiTupleSupported) {
        this.friendlyName = friendlyName;
        this.rollupHierarchyRequired = rollupHierarchyRequired;
        this.multiTupleSupported = multiTupleSupported;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public boolean isRollupHierarchyRequired() {
        return rollupHierarchyRequired;
    }

    public boolean isMultiTupleSupported() {
        return multiTupleSupported;
    }

    /**
     * Only OPEN, CLOSE and NO_EMPTY answer false; OPEN_NO_EMPTY, CLOSE_NO_EMPTY and even NONE fall
     * to the default and answer true.
     */
    public boolean useNoEmptyAggregation() {
        return switch (this) {
            case OPEN, CLOSE, NO_EMPTY -> false;
            default -> true;
        };
    }

    /**
     * Answers false for SUM_SQUARE, the non-empty open/close variants, NO_EMPTY, NO_EMPTY_ROWS,
     * every vector and row-number kind, and NONE.
     */
    public boolean supportsEmptyToZero() {
        return switch (this) {
            case SUM, SUM_HIGH_PRECISION, SUM_CHILDREN,
                    MIN, MAX, AVG_CHILDREN, AVG_LEAVES,
                    COUNT, DISTINCT_COUNT,
                    OPEN, CLOSE,
                    UNARY_OPERATOR -> true;
            default -> false;
        };
    }

    /**
     * Children and average kinds always give double, and count, no-empty, vector and row-number
     * kinds never do. The rest follow the input, so SUM with dataIsDouble false gives false while
     * MIN with true gives true.
     */
    public boolean outputScalarTypeIsDouble(boolean dataIsDouble) {
        return switch (this) {
            case SUM_CHILDREN, AVG_CHILDREN, AVG_LEAVES -> true;
            case COUNT, DISTINCT_COUNT, NO_EMPTY, NO_EMPTY_ROWS,
                    VECTOR, VECTOR_SORTED, VECTOR_UNIQUE, VECTOR_ROW_NUMBER,
                    TABLE_ROW_NUMBER -> false;
            default -> dataIsDouble;
        };
    }

    /**
     * TABLE_ROW_NUMBER is left out here, although VECTOR_ROW_NUMBER is included.
     */
    public boolean isVector() {
        return this == VECTOR || this == VECTOR_SORTED || this == VECTOR_UNIQUE || this == VECTOR_ROW_NUMBER;
    }

    /**
     * True for every constant except these three.
     */
    public boolean isAggregationForMeasureVectorSupported() {
        return this != NONE && this != VECTOR_ROW_NUMBER && this != TABLE_ROW_NUMBER;
    }

    public boolean supportsArrayFactColumn() {
        // Only the standard aggregations and the open/close variants support array fact columns.
        return switch (this) {
            case SUM, SUM_HIGH_PRECISION, SUM_CHILDREN, AVG_CHILDREN, AVG_LEAVES, COUNT, OPEN, CLOSE,
                    OPEN_NO_EMPTY, CLOSE_NO_EMPTY -> true;
            default -> false;
        };
    }

    /**
     * Matches only the two plain sum kinds; SUM_CHILDREN and SUM_SQUARE answer false.
     */
    public boolean isSum() {
        return this == SUM || this == SUM_HIGH_PRECISION;
    }
}
