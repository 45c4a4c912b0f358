/*
 * Each constant ties a bracketed display label, an XMLA schema type, its own value converter and
 * the java.sql.Types codes it accepts, and the constructor rejects any pairing whose XMLA type is
 * incompatible with the converter's Java class. Instance methods hand fact-column creation,
 * partition-key conversion and value conversion to that converter, passing this constant where the
 * converter needs it. Static lookups map a JDBC type code with size and scale, an XMLA type, a
 * label suffix or a Java class back to a constant. Predicates sort the constants into numeric,
 * integer, floating, date and string groups.
 */
package rallemex.iccube.builder.type;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.builder.type.converters.OlapBuilderBooleanTypeConverter;
import rallemex.iccube.builder.type.converters.OlapBuilderDateTimeTypeConverter;
import rallemex.iccube.builder.type.converters.OlapBuilderDateTypeConverter;
import rallemex.iccube.builder.type.converters.OlapBuilderDbUnsupportedTypeConverter;
import rallemex.iccube.builder.type.converters.OlapBuilderDoubleTypeConverter;
import rallemex.iccube.builder.type.converters.OlapBuilderFloatTypeConverter;
import rallemex.iccube.builder.type.converters.OlapBuilderIntegerTypeConverter;
import rallemex.iccube.builder.type.converters.OlapBuilderJavaObjectTypeConverter;
import rallemex.iccube.builder.type.converters.OlapBuilderLongTypeConverter;
import rallemex.iccube.builder.type.converters.OlapBuilderShortTypeConverter;
import rallemex.iccube.builder.type.converters.OlapBuilderStringTypeConverter;
import rallemex.iccube.builder.type.converters.OlapBuilderUStringTypeConverter;
import rallemex.iccube.builder.type.converters.OlapBuilderUnknownTypeConverter;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import jakarta.xml.bind.annotation.XmlEnum;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.Strings;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

@SuppressWarnings({"rawtypes", "SpellCheckingInspection", "DeprecatedIsStillUsed", "unused"})
@XmlEnum
public enum OlapBuilderInputType {
    // Constants with no trailing codes, here DB_TYPE_UNSUPPORTED, DB_TYPE_UNKNOWN and
    // UPPERCASE_STRING, get an empty varargs array, so findByDBType can never match them by code.
    DB_TYPE_UNSUPPORTED("<Type.Unsupported>", CdXmlaSchemaType.DBTYPE_VARIANT, new OlapBuilderDbUnsupportedTypeConverter()),
    DB_TYPE_UNKNOWN("<Type.Unknown>", CdXmlaSchemaType.DBTYPE_WSTR, new OlapBuilderUnknownTypeConverter()),

    DATE("<Type.Date>", CdXmlaSchemaType.DBTYPE_DATE, new OlapBuilderDateTypeConverter(), Types.DATE),
    DATETIME("<Type.DateTime>", CdXmlaSchemaType.DBTYPE_DBTIMESTAMP, new OlapBuilderDateTimeTypeConverter(), Types.TIMESTAMP),
    BOOLEAN("<Type.Boolean>", CdXmlaSchemaType.DBTYPE_BOOL, new OlapBuilderBooleanTypeConverter(), Types.BIT, Types.BOOLEAN),

    DOUBLE("<Type.Double>", CdXmlaSchemaType.DBTYPE_R8, new OlapBuilderDoubleTypeConverter(), Types.FLOAT, Types.DOUBLE, Types.NUMERIC, Types.DECIMAL),
    FLOAT("<Type.Float>", CdXmlaSchemaType.DBTYPE_R4, new OlapBuilderFloatTypeConverter(), Types.REAL),

    SHORT("<Type.Short>", CdXmlaSchemaType.DBTYPE_I2, new OlapBuilderShortTypeConverter(), Types.TINYINT, Types.SMALLINT),
    INTEGER("<Type.Integer>", CdXmlaSchemaType.DBTYPE_I4, new OlapBuilderIntegerTypeConverter(), Types.INTEGER),

    LONG("<Type.Long>", CdXmlaSchemaType.DBTYPE_I8, new OlapBuilderLongTypeConverter(), Types.BIGINT, Types.ROWID),

    STRING("<Type.String>", CdXmlaSchemaType.DBTYPE_WSTR, new OlapBuilderStringTypeConverter(), Types.VARCHAR, Types.LONGVARCHAR, Types.NVARCHAR, Types.LONGNVARCHAR, Types.CHAR, Types.NCHAR),
    UPPERCASE_STRING("<Type.UString>", CdXmlaSchemaType.DBTYPE_WSTR, new OlapBuilderUStringTypeConverter()),

    JAVA_OBJECT("<Type.JavaObject>", CdXmlaSchemaType.DBTYPE_BYREF, new OlapBuilderJavaObjectTypeConverter(), Types.JAVA_OBJECT),
    ;

    // Bracketed label such as "<Type.Date>", matched by findByFullName and trimmed by
    // getShortName.
    private final String name;
    private final CdXmlaSchemaType type;
    // JDBC type codes scanned by findByDBType in declaration order, so a code listed under two
    // constants would resolve to the earlier one.
    private final int[] dbTypes;

    private final IOlapBuilderInputTypeConverter typeConverter;

    // The compatibility check runs during enum class initialization, so a single mismatched
    // pairing throws there and leaves the whole enum unusable.
    OlapBuilderInputType(String name, CdXmlaSchemaType type, IOlapBuilderInputTypeConverter converter, int... dbTypes) {
        this.name = name;
        this.type = type;
        typeConverter = converter;
        this.dbTypes = dbTypes;

        if (!type.isCompatible(converter.getType())) {
            throw new CdProgrammingException("Unexpected converter type for XMLA type!");
        }
    }

    public String getName() {
        return name;
    }

    public CdXmlaSchemaType getXmlaType() {
        return type;
    }

    // Returns the stored array itself, so callers must treat it as read-only or code-based lookup
    // changes for everyone.
    public int[] getDbTypes() {
        return dbTypes != null ? dbTypes : new int[0];
    }

    // Passing this constant lets one converter class serve several input types when it builds the
    // column.
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id) {
        return typeConverter.createScalarEntityFactColumn(listFactory, id, this);
    }

    public OlapScalarEntityFactColumn createScalarEntityVectorFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id) {
        return typeConverter.createScalarEntityVectorFactColumn(listFactory, id, this);
    }

    public Object toJdbcForPartitionKey(String value) {
        return typeConverter.toJdbcForPartitionKey(value);
    }

    public String toStringForPartitionKey(Object value) {
        return typeConverter.toStringForPartitionKey(value);
    }

    public OlapScalarEntity toScalarEntity(Object inputValue) {
        return typeConverter.toScalarEntity(inputValue);
    }

    public Comparable toJavaNativeValue(String columnName, Object inputValue) {
        return typeConverter.toJavaNativeValue(columnName, inputValue);
    }

    @Nullable
    public Comparable parseJavaNativeValue(String inputValue) {
        return typeConverter.parseJavaNativeValue(inputValue);
    }


    // Linear scan that returns the first match in declaration order, so DBTYPE_WSTR yields
    // DB_TYPE_UNKNOWN rather than STRING or UPPERCASE_STRING; returns null when no constant uses
    // the type.
    @Nullable
    public static OlapBuilderInputType findByXmlaType(CdXmlaSchemaType xmlaType) {
        for (OlapBuilderInputType type : OlapBuilderInputType.values()) {
            if (type.getXmlaType() == xmlaType) {
                return type;
            }
        }
        return null;
    }

    // A null type returns false, and the five types accepted are the same ones isNumber reports as
    // numeric.
    public static boolean isFastMeasure(@Nullable OlapBuilderInputType type) {
        return type == DOUBLE || type == FLOAT || type == LONG || type == INTEGER || type == SHORT;
    }

    // Case-insensitive suffix match on the label, e.g. "col<type.integer>" gives INTEGER;
    // "x<Type.UString>" does not end with "<Type.String>", so those two never collide; no match
    // returns null.
    @Nullable
    public static OlapBuilderInputType findByFullName(String fullName) {
        for (OlapBuilderInputType type : OlapBuilderInputType.values()) {
            if (Strings.CI.endsWith(fullName, type.name)) {
                return type;
            }
        }
        return null;
    }

    // Never returns null: unmatched codes fall back to DB_TYPE_UNKNOWN. NUMERIC and DECIMAL are
    // decided here before the code scan, so their entries in DOUBLE's list are never reached
    // through this method.
    public static OlapBuilderInputType findByDBType(int dbType, int columnSize, int decimalDigits) {
        // NUMERIC without size and digits information is treated as floating point
        if (Types.NUMERIC == dbType && columnSize == 0 && decimalDigits == 0) {
            return DOUBLE;
        }

        // Worked cases: DECIMAL(12,2) gives DOUBLE, NUMERIC(9,0) gives INTEGER, and DECIMAL(15,0)
        // or any precision of 10 or more with zero scale gives LONG.
        if (Types.DECIMAL == dbType || Types.NUMERIC == dbType) {
            if (decimalDigits != 0) {
                return DOUBLE;
            }
            if (columnSize < 10) {
                return INTEGER;
            }
            if (columnSize < 20) {
                return LONG;
            }

            return LONG;
        }
        for (OlapBuilderInputType type : OlapBuilderInputType.values()) {
            int[] dbTypes = type.getDbTypes();
            if (dbTypes != null) {
                for (int currentType : dbTypes) {
                    if (currentType == dbType) {
                        return type;
                    }
                }
            }
        }
        // Checked only after the scan because no constant lists TIMESTAMP_WITH_TIMEZONE among its
        // codes.
        if (dbType == Types.TIMESTAMP_WITH_TIMEZONE) {
            return DATETIME;
        }
        return DB_TYPE_UNKNOWN;
    }

    // True for the same constant, or for two constants whose converters report the same Java
    // class.
    public boolean sameUnderlyingType(OlapBuilderInputType type) {
        return this == type || typeConverter.getType() == type.typeConverter.getType();
    }

    public Class getJavaNativeValueType() {
        return typeConverter.getType();
    }

    public IOlapBuilderInputTypeConverter getTypeConverter() {
        return typeConverter;
    }

    public boolean isDateType() {
        return this == DATE || this == DATETIME;
    }

    // Exhaustive switch: a newly added constant reaches default and throws, so it must be
    // classified here.
    public boolean isNumber() {
        switch (this) {
            case DB_TYPE_UNSUPPORTED:
            case DB_TYPE_UNKNOWN:
            case DATE:
            case DATETIME:
            case BOOLEAN:
            case STRING:
            case UPPERCASE_STRING:
            case JAVA_OBJECT:
                return false;
            case DOUBLE:
            case FLOAT:
            case SHORT:
            case INTEGER:
            case LONG:
                return true;
            default:
                throw new CdProgrammingException("missing switch case [" + this + "]");
        }
    }

    public boolean isFloatDouble() {
        return this == DOUBLE || this == FLOAT;
    }

    public boolean isInteger() {
        return this == LONG || this == INTEGER || this == SHORT;
    }

    public boolean isString() {
        return this == STRING || this == UPPERCASE_STRING;
    }

    // Only INTEGER counts as a lookup table, not SHORT or LONG.
    public boolean isLookupTable() {
        return this == INTEGER;
    }

    // For example, "<Type.Date>" becomes "<Date>".
    public String getShortName() {
        return getName().replace("Type.", "");
    }

    // Only the five numeric types qualify, so BOOLEAN, date and string columns cannot be array
    // fact columns.
    public boolean supportsArrayFactColumn() {
        switch (this) {
            case DOUBLE:
            case FLOAT:
            case SHORT:
            case INTEGER:
            case LONG:
                return true;
            default:
                return false;
        }
    }

    // Classes are compared with ==, so subclasses are not caught: GregorianCalendar or
    // java.sql.Date return null, as does any other unmapped class. A null argument throws
    // NullPointerException at isEnum.
    public static OlapBuilderInputType findByJavaClass(Class type) {
        // Any enum class maps to STRING, alongside String itself.
        if (type == String.class ||
                type.isEnum()
        ) {
            return STRING;
        }
        if (type == Boolean.class || type == boolean.class) {
            return BOOLEAN;
        }
        // BigDecimal maps to DOUBLE, matching the treatment of scaled DECIMAL columns in
        // findByDBType.
        if (type == Double.class || type == double.class ||
                type == BigDecimal.class
        ) {
            return DOUBLE;
        }
        if (type == Float.class || type == float.class) {
            return FLOAT;
        }
        if (type == Integer.class || type == int.class) {
            return INTEGER;
        }
        if (type == Long.class || type == long.class) {
            return LONG;
        }
        if (type == Short.class || type == short.class) {
            return SHORT;
        }
        // Timestamp is listed here by exact class, so it maps to DATETIME even though it extends
        // java.util.Date, which maps to DATE.
        if (type == Calendar.class ||
                type == Timestamp.class ||
                type == LocalDateTime.class
        ) {
            return DATETIME;
        }
        if (
                type == LocalDate.class ||
                        type == Date.class
        ) {
            return DATE;
        }
        return null;
    }
}
