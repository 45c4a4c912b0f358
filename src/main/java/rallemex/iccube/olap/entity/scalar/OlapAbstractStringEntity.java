/*
 * Base for scalars that wrap a single immutable string. The same text serves as the XMLA string,
 * the native value, the tidy-table CHARACTER value and the output of both format methods, which
 * ignore their pattern. It converts to the boxed and primitive forms of double, long, float and
 * int by parsing the text. Concatenation builds the result through the abstract create, so each
 * subclass controls the concrete type of the combined value. Equality needs the same runtime class
 * and equal text.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.olap.entity.OlapEntityVarType;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public abstract class OlapAbstractStringEntity<T extends OlapAbstractStringEntity<T>> extends OlapAbstractScalarEntity<T> {
    public static final String FRIENDLY_NAME = "string";
    /**
     * Registered once per class load, so every string subclass shares one operator-table slot.
     */
    public static int operatorIndex = OlapScalarOperators.createIndex(OlapAbstractStringEntity.class);
    private final String value;

    public OlapAbstractStringEntity(String value) {
        this.value = value;
    }

    @Override
    public OlapEntityVarType getVarType() {
        return OlapEntityVarType.STRING;
    }

    public String value() {
        return value;
    }

    @Override
    public CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options) {
        return CdXmlaSchemaType.DBTYPE_WSTR;
    }

    @Override
    public String asXmlaString() {
        return asString();
    }

    @Override
    public String asString() {
        return value;
    }

    @Override
    public String asValue() {
        return value;
    }

    @Override
    public Class getUnderlyingJavaNativeValueType() {
        return String.class;
    }

    /**
     * isAssignableFrom accepts String and any supertype it has, such as Object or CharSequence.
     * The numeric targets are accepted before any parse is tried, so they can still fail later in
     * doAsJavaNativeValue.
     */
    @Override
    public boolean doIsConvertibleToJavaType(Class target) {
        return target.isAssignableFrom(String.class) ||
            Double.class.equals(target) || double.class.equals(target) ||
            Long.class.equals(target) || long.class.equals(target) ||
            Float.class.equals(target) || float.class.equals(target) ||
            Integer.class.equals(target) || int.class.equals(target);
    }

    /**
     * Returns null for any target not in the list. A numeric target parses the text with the
     * standard JDK parsers, which throw NumberFormatException for text that is not a number of
     * that kind. For example, "3.5" as int fails, but as double it gives 3.5.
     */
    @Override
    public Object doAsJavaNativeValue(Class expectedClazz) {
        // asValue
        if (expectedClazz.isAssignableFrom(String.class)) {
            return value;

            // to number
        } else if (expectedClazz == double.class || expectedClazz == Double.class) {
            return Double.parseDouble(value);
        } else if (expectedClazz == long.class || expectedClazz == Long.class) {
            return Long.parseLong(value);
        } else if (expectedClazz == float.class || expectedClazz == Float.class) {
            return Float.parseFloat(value);
        } else if  (expectedClazz == int.class || expectedClazz == Integer.class) {
            return Integer.parseInt(value);
        }
        return null;
    }


    @Override
    public int getOperatorIndex() {
        return operatorIndex;
    }

    /**
     * The pattern and locale are ignored, so a string cell always shows its own text unchanged.
     */
    @Override
    public String javaFormat(GFCellPropertyEvalContext context, Locale locale, String pattern) {
        return value;
    }

    @Override
    public String excelFormat(GFCellPropertyEvalContext context, Locale locale, String format) {
        return value;
    }


    @Override
    public Object toTidyTableValue() {
        return value;
    }

    @Override
    public OlapScalarEntityTidyType toTidyTableValueType() {
        return OlapScalarEntityTidyType.CHARACTER;
    }

    /**
     * Accepts only text that parses as a double. For example, "48.85" gives 48.85, while "north"
     * hits the parse exception and gives null.
     */
    @Override
    @Nullable
    public Number toLatLongValue() {
        try {
            return Double.parseDouble(value);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * For example, "ab" summed with "cd" passes "abcd" to create. Only this entity's create is
     * used, so the result has this entity's subtype whatever the other's is.
     */
    public OlapScalarEntity sum(OlapAbstractStringEntity other) {
        return create(value + other.value);
    }

    protected abstract OlapAbstractStringEntity create(String value);

    public boolean isExcelFormatString() {
        return false;
    }

    public boolean isJavaFormatString() {
        return false;
    }

    @Override
    public String getFriendlyTypeName() {
        return FRIENDLY_NAME;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public OlapScalarEntity asConstant() {
        return this;
    }

    /**
     * Equality needs the same runtime class, so two subclasses holding the same text are not
     * equal. hashCode uses only the text, which stays consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OlapAbstractStringEntity<?> that = (OlapAbstractStringEntity<?>)o;
        return value.equals(that.value);
    }

    @Override
    public boolean isStringForOperator() {
        return true;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
