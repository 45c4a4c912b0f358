/*
 * Defines a row read by column name or column definition, and layers typed, null-tolerant getters
 * and arithmetic helpers over the two abstract get methods. Each getter reads the raw Comparable
 * and returns null for null. Otherwise it checks the runtime type through checkType or converts
 * the value. A mismatch goes to throwException, which raises a RuntimeException naming the column
 * and the row's table.
 */
package rallemex.iccube.pub.view;

import rallemex.common.collection.CdIComparableList;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public interface IOlapReadOnlyDataRow {
    IOlapDataTableDef getTableDef();

    Comparable get(IOlapColumnDef columnDef);
    
    Comparable get(String columnName);

    /**
     * Accepts any Number subclass, so Integer, Long, Double and BigDecimal all pass; the caller
     * then narrows the value.
     */
    default Number checkNumber(String columnName, Object object) {
        return checkType(Number.class, columnName, object);
    }

    // safe get by name
    default Integer getAsInteger(String columnName) {
        Comparable comparable = get(columnName);
        // intValue narrows without rounding or range check: a Double 3.7 gives 3, and a Long
        // beyond int range keeps only its low 32 bits.
        return comparable == null ? null : checkNumber(columnName, comparable).intValue();
    }

    default Boolean getAsBoolean(String columnName) {
        Comparable comparable = get(columnName);
        if (comparable == null) {
            return null;
        }
        // Only real Boolean values pass; a string "true" or a number 1 is rejected, not parsed.
        if (comparable instanceof Boolean) {
            return (Boolean) comparable;
        }
        return throwException("Cast exception for column '" + columnName + "'. Expected Boolean type got " + comparable.getClass().getSimpleName());
    }

    default Long getAsLong(String columnName) {
        Comparable comparable = get(columnName);
        return comparable == null ? null : checkNumber(columnName, comparable).longValue();
    }

    default Double getAsDouble(String columnName) {
        Comparable comparable = get(columnName);
        return comparable == null ? null : checkNumber(columnName, comparable).doubleValue();
    }

    default LocalDate getAsDate(String columnName) {
        Comparable comparable = get(columnName);
        return toLocalDate(comparable);
    }

    default LocalDateTime getAsDateTime(String columnName) {
        Comparable comparable = get(columnName);
        return toLocalDateTime(columnName, comparable);
    }

    default <T extends Comparable> CdIComparableList<T> getAsArray(String columnName) {
        Comparable comparable = get(columnName);
        return checkType(CdIComparableList.class, columnName, (CdIComparableList) comparable);
    }

    default String getAsString(String columnName) {
        Comparable comparable = get(columnName);
        // Any non-null value becomes text through its own toString, so no type check happens here.
        return comparable == null ? null : comparable.toString();
    }

    // safe get by column definition

    default Integer getAsInteger(IOlapColumnDef columnDef) {
        // The value comes from get(IOlapColumnDef); the definition's name is used only in error
        // messages.
        Comparable comparable = get(columnDef);
        return comparable == null ? null : checkNumber(columnDef.getName(), comparable).intValue();
    }

    default Long getAsLong(IOlapColumnDef columnDef) {
        Comparable comparable = get(columnDef);
        return comparable == null ? null : checkNumber(columnDef.getName(), comparable).longValue();
    }

    default Double getAsDouble(IOlapColumnDef columnDef) {
        Comparable comparable = get(columnDef);
        return comparable == null ? null : checkNumber(columnDef.getName(), comparable).doubleValue();
    }

    default String getAsString(IOlapColumnDef columnDef) {
        Comparable comparable = get(columnDef);
        return comparable == null ? null : comparable.toString();
    }

    default LocalDate getAsDate(IOlapColumnDef columnDef) {
        Comparable comparable = get(columnDef);
        return toLocalDate(comparable);
    }

    default LocalDateTime getAsDateTime(IOlapColumnDef columnDef) {
        Comparable comparable = get(columnDef);
        return toLocalDateTime(columnDef.getName(), comparable);
    }

    default <T extends Comparable> CdIComparableList<T> getAsArray(IOlapColumnDef columnDef) {
        Comparable comparable = get(columnDef);
        return checkType(CdIComparableList.class, columnDef.getName(), (CdIComparableList) comparable);
    }

    default Comparable toValue(IOlapColumnDef columnDef, Comparable value) {
        return columnDef.getType().toJavaNativeValue(columnDef.getName(), value);
    }

    default LocalDate toLocalDate(Comparable comparable) {
        if (comparable == null) {
            return null;
        }
        if (comparable instanceof LocalDate) {
            return (LocalDate) comparable;
        }
        if (comparable instanceof LocalDateTime) {
            return ((LocalDateTime) comparable).toLocalDate();
        }
        // Values other than LocalDate and LocalDateTime go to Joda's LocalDate(Object)
        // constructor, which throws IllegalArgumentException for types its converters do not
        // support. Since no column name is passed in, such errors do not name the column.
        return new LocalDate(comparable);
    }

    default LocalDateTime toLocalDateTime(String columnName, Comparable comparable) {
        return checkType(LocalDateTime.class, columnName, (LocalDateTime) comparable);
    }

    // helper methods
    default Double mult(String col1, String col2) {
        // Both columns are read through getAsDouble, so each must hold a Number or null.
        return mult(getAsDouble(col1), getAsDouble(col2));
    }

    default Double div(String col1, String col2) {
        return div(getAsDouble(col1), getAsDouble(col2));
    }

    default Double plus(String col1, String col2) {
        return plus(getAsDouble(col1), getAsDouble(col2));
    }

    default Double minus(String col1, String col2) {
        return minus(getAsDouble(col1), getAsDouble(col2));
    }

    default Double div(Double v1, Double v2) {
        // Any null operand gives null; a zero divisor follows double rules, so 1/0 is Infinity and
        // 0/0 is NaN.
        return v1 == null || v2 == null ? null : v1 / v2;
    }

    default Double mult(Double v1, Double v2) {
        return v1 == null || v2 == null ? null : v1 * v2;
    }

    default Double plus(Double v1, Double v2) {
        // Null counts as zero unless both sides are null: plus(2.0, null) is 2.0 and minus(null,
        // 2.0) is -2.0, while plus(null, null) stays null.
        return v1 == null && v2 == null ? null : nullAsZero(v1) + nullAsZero(v2);
    }

    default Double minus(Double v1, Double v2) {
        return v1 == null && v2 == null ? null : nullAsZero(v1) - nullAsZero(v2);
    }

    default double nullAsZero(Double v1) {
        return v1 == null ? 0 : v1;
    }

    // cast helpers
    default <T> T throwException(String mess) {
        IOlapDataTableDef tableDef = getTableDef();
        // Always throws. The generic return type lets callers write return throwException(...)
        // from a method of any return type, as getAsBoolean does. A null table definition is shown
        // as <MISSING>.
        throw new RuntimeException(mess + " in view/table '" + (tableDef == null ? "<MISSING>" : tableDef.getName()) + "'");
    }

    default <T> T checkType(Class<T> clazz, String columnName, Object comparable) {
        if (comparable == null) {
            return null;
        }
        // isAssignableFrom admits subclasses, so an Integer passes a Number check; the cast at the
        // end is unchecked.
        if (!clazz.isAssignableFrom(comparable.getClass())) {
            return throwException("Cast exception for column '" + columnName +"'. Expected type " + clazz.getSimpleName() + " got "+comparable.getClass().getSimpleName());
        }
        return (T) comparable;
    }
}
