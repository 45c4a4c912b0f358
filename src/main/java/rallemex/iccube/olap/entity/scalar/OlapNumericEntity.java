/*
 * Represents an MDX numeric scalar as a single double plus an XMLA kind tag (I8 for integers, R8
 * for doubles), and that tag decides how the value is printed, converted and typed in XMLA output.
 * Arithmetic and aggregation follow one rule: arithmetic never changes a constant entity and
 * instead returns a new non-constant result from withNewValue, while a non-constant entity is
 * updated in place and returned, so it can act as a running accumulator. asInitialValueFor picks
 * or creates that accumulator, and aggregate folds each further value into it. Subclasses hook in
 * through withNewValue, doAsConstant and asFormatted to keep their extra data.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.common.formatter.ExcelPoiFormatter;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntityVarType;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.pub.olap.IOlapNumeric;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapNumericEntity extends OlapAbstractScalarEntity<OlapNumericEntity> implements IOlapNumeric {
    public static final String FRIENDLY_NAME = "numeric";
    public static final CdXmlaSchemaType INT_TYPE = CdXmlaSchemaType.DBTYPE_I8;
    public static final CdXmlaSchemaType DOUBLE_TYPE = CdXmlaSchemaType.DBTYPE_R8;

    /**
     * The shared zeros and one are constant, so arithmetic on them returns fresh entities instead
     * of changing these shared instances.
     */
    public static final OlapNumericEntity ZERO_AS_DOUBLE = new OlapNumericEntity(0.0, true);
    public static final OlapNumericEntity ZERO_AS_LONG = new OlapNumericEntity(0L, true);

    public static final OlapNumericEntity ONE_AS_LONG = new OlapNumericEntity(1L, true);

    /**
     * Obtained once per class from OlapScalarOperators; the unit subclass gets its own index and
     * overrides getOperatorIndex.
     */
    public static int operatorIndex = OlapScalarOperators.createIndex(OlapNumericEntity.class);

    /**
     * When true, arithmetic returns new entities; when false, arithmetic mutates this instance.
     */
    protected final boolean constant;
    /**
     * Not final because arithmetic widens it to R8 and resetXmlaType overwrites it.
     */
    protected CdXmlaSchemaType kind;
    /**
     * Integers are held as doubles too, so only integers up to 2^53 in magnitude are stored
     * exactly.
     */
    protected double value;

    /**
     * The kind-specific and single-argument constructors all make constant entities; only the
     * boolean overloads let a caller ask for a mutable one.
     */
    public OlapNumericEntity(CdXmlaSchemaType kind, long v) {
        this(kind, v, true);
    }

    public OlapNumericEntity(CdXmlaSchemaType kind, double v) {
        this(kind, v, true);
    }

    public OlapNumericEntity(long v) {
        this(INT_TYPE, v, true);
    }

    public OlapNumericEntity(long v, boolean constant) {
        this(INT_TYPE, v, constant);
    }

    public OlapNumericEntity(double v) {
        this(DOUBLE_TYPE, v, true);
    }

    public OlapNumericEntity(double v, boolean constant) {
        this(DOUBLE_TYPE, v, constant);
    }

    protected OlapNumericEntity(CdXmlaSchemaType kind, double v, boolean constant) {
        this.kind = kind;
        this.value = v;
        this.constant = constant;
    }

    @Override
    public OlapEntityVarType getVarType() {
        return OlapEntityVarType.NUMERIC;
    }

    /**
     * Returns a new constant zero on each call, R8 when emptyIsZeroFloat is set and I8 otherwise.
     */
    public static OlapScalarEntity asZeroForEmpty(boolean emptyIsZeroFloat) {
        if (emptyIsZeroFloat)
            return new OlapNumericEntity(0.0);
        else
            return new OlapNumericEntity(0L);
    }

    public boolean isConstant() {
        return constant;
    }

    @Override
    public double value() {
        return value;
    }

    @Override
    public boolean isDecimal() {
        // Any kind other than R8, including I8 and I4, counts as decimal.
        return !isDouble();
    }

    @Override
    public boolean isDouble() {
        return kind == DOUBLE_TYPE;
    }

    @Override
    public int intValue() {
        // Java casts truncate toward zero, e.g. 2.9 gives 2 and -2.9 gives -2, and NaN gives 0.
        return (int)value;
    }

    @Override
    public long longValue() {
        return (long)value;
    }

    @Override
    public float floatValue() {
        return (float)value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options) {
        // With excelXsdLong set, an I8 that fits under Integer.MAX_VALUE is reported as I4, for
        // example 5 becomes I4 and 3e9 stays I8. Negative values reported as I4
        // must also be at least Integer.MIN_VALUE.
        if ((kind == CdXmlaSchemaType.DBTYPE_I8) && (options != null)) {
            if (options.excelXsdLong) {
                if ((value <= Integer.MAX_VALUE) && (value >= Integer.MIN_VALUE))
                    return CdXmlaSchemaType.DBTYPE_I4;
            }
        }
        return kind;
    }

    /**
     * Changes the kind even on a constant entity; later arithmetic keeps an integer kind only when
     * both sides are I8.
     */
    public void resetXmlaType(CdXmlaSchemaType xmlaType) {
        kind = xmlaType;
    }

    @Override
    public String asXmlaString() {
        // Non-finite values are spelled NaN, INF and -INF; everything else goes through asString.
        if (Double.isNaN(value))
            return "NaN";
        else if (value == Double.POSITIVE_INFINITY)
            return "INF";
        else if (value == Double.NEGATIVE_INFINITY)
            return "-INF";
        else
            return asString();
    }

    @Override
    public String asString() {
        // R8 prints with String.valueOf, so 5 shows as 5.0; other kinds print the truncated long,
        // so 5.7 shows as 5.
        if (isDouble()) {
            return String.valueOf(value);
        } else {
            return Long.toString(longValue());
        }
    }

    @Override
    public Object asValue() {
        Object val;
        // Boxed as a Double for R8 and as a Long for every other kind.
        if (isDouble())
            val = value;
        else
            val = longValue();
        return val;
    }

    @SuppressWarnings({"unchecked", "EqualsBetweenInconvertibleTypes"})
    @Override
    public Class getUnderlyingJavaNativeValueType() {
        return isDouble() ? double.class : long.class;
    }

    @Override
    public boolean doIsConvertibleToJavaType(Class clazz) {
        // The last test accepts String and any supertype of it, such as Object or CharSequence.
        return
                Double.class.equals(clazz) ||
                        double.class.equals(clazz) ||

                        Long.class.equals(clazz) ||
                        long.class.equals(clazz) ||

                        Float.class.equals(clazz) ||
                        float.class.equals(clazz) ||

                        Integer.class.equals(clazz) ||
                        int.class.equals(clazz) ||

                        boolean.class.equals(clazz) ||

                        clazz.isAssignableFrom(String.class);
    }

    @Override
    public Object doAsJavaNativeValue(Class expectedClazz) {
        // Checks run in order; a boolean is true for any nonzero value, NaN included, while 0.0
        // and -0.0 both give false.
        if (expectedClazz == double.class || expectedClazz == Double.class)
            return value;
        else if (expectedClazz == long.class || expectedClazz == Long.class)
            return longValue();
        else if (expectedClazz == float.class || expectedClazz == Float.class)
            return floatValue();
        else if (expectedClazz == int.class || expectedClazz == Integer.class)
            return intValue();
        else if (expectedClazz == boolean.class || expectedClazz == Boolean.class) {
            return value != 0.0;
        } else if (expectedClazz.isAssignableFrom(String.class))
            return asString();

        // Classes not matched above yield null.
        return null;
    }

    @Override
    public OlapScalarEntity asInitialValueFor(OlapMember[] members,
                                              OlapMember measure,
                                              OlapAggregationType aggregationType) {
        // SUM, SUM_HIGH_PRECISION, MIN and MAX reuse this entity as the accumulator when it is
        // exactly this class; a subclass is copied into a plain non-constant entity, which drops
        // its unit or formatted text.
        switch (aggregationType) {
        case SUM:
        case SUM_HIGH_PRECISION:
        case MIN:
        case MAX:
            if (getClass() == OlapNumericEntity.class)
                return this;
            else
                return new OlapNumericEntity(kind, value, false);
        // Averaging wraps the value in a separate accumulator entity.
        case AVG_LEAVES:
            return new OlapAveragingAggrEntity(this, false);
        // Other aggregation types fall back to the parent class.
        default:
            OlapScalarEntity entity = super.asInitialValueFor(members, measure, aggregationType);
            return entity;
        }
    }

    @Override
    public OlapNumericEntity aggregate(OlapMember[] members,
                                       OlapMember measure,
                                       OlapScalarEntity entity,
                                       OlapAggregationType aggregationType) {
        // MDX nulls are skipped, leaving the accumulator as it was.
        if (entity.isMdxNull())
            return this;
        if (entity instanceof OlapNumericEntity) {
            OlapNumericEntity xentity = (OlapNumericEntity) entity;
            switch (aggregationType) {
            case SUM:
            case SUM_HIGH_PRECISION:
                // Follows the in-place versus new-entity rule of sum, e.g. a non-constant 3 (I8)
                // absorbing 2.5 (R8) becomes 5.5 (R8).
                return sum(xentity);
            case MIN:
                // Ties return the incoming entity; a NaN on either side makes the comparison
                // false, so the current accumulator is kept. MAX below works the same way.
                if (xentity.value <= value)
                    return xentity;
                return this;
            case MAX:
                if (xentity.value >= value)
                    return xentity;
                return this;
            default:
                // Any other aggregation type reaching a numeric accumulator is reported as an
                // internal error.
                throw new RuntimeException("internal error: inconsistent aggregation for NUMERIC entity [" + aggregationType + "]");
            }
        } else
            throw new OlapEvaluationException(IOlapEvaluationExceptionContext.NULL, OlapErrorCode.TYPE_MISMATCH, FRIENDLY_NAME, entity.getFriendlyTypeName());
    }

    @Override
    public int getOperatorIndex() {
        return operatorIndex;
    }

    @Override
    public String getFriendlyTypeName() {
        return FRIENDLY_NAME;
    }

    @Override
    public OlapScalarEntity asNonAggregating(boolean constant) {
        // Returns this when the flag already matches; otherwise a base-class copy carrying the new
        // flag.
        if (this.constant != constant)
            return new OlapNumericEntity(kind, value, constant);
        else
            return this;
    }

    @Override
    public final OlapScalarEntity asConstant() {
        // A constant entity is returned as is; otherwise doAsConstant builds the constant copy, so
        // subclasses can keep their extra fields.
        if (constant) {
            // dont wrap twice
            return this;
        }
        final OlapScalarEntity res = doAsConstant();
        return res;
    }

    protected OlapScalarEntity doAsConstant() {
        return new OlapNumericEntity(kind, value, true);
    }

    @Override
    public boolean isFormattingNumeric() {
        return true;
    }

    @Override
    public String javaFormat(GFCellPropertyEvalContext context,
                             Locale locale,
                             String pattern) {
        // The value is passed as a Double, so the pattern needs a floating conversion such as
        // %.2f; a %d conversion throws IllegalFormatConversionException.
        String formatted = String.format(locale, pattern, value);
        return asFormatted(formatted);
    }

    /**
     * Hook applied on both format paths; the unit subclass appends its unit here.
     */
    protected String asFormatted(String formatted) {
        return formatted;
    }

    @Override
    public String excelFormat(GFCellPropertyEvalContext context,
                              Locale locale,
                              String format) {
        String formatted = ExcelPoiFormatter.formatNumeric(format, locale, value);
        return asFormatted(formatted);
    }


    @Override
    @Nullable
    public Object toTidyTableValue() {
        // Non-finite doubles become null for tidy output, while non-R8 kinds are cast to long.
        if (isDouble()) {
            if (Double.isNaN(value) || Double.isInfinite(value))
                return null;
            else
                return value;
        } else {
            return (long)value;
        }
    }

    @Override
    @Nullable
    public Object toTidyTableValueEx() {
        // Unlike toTidyTableValue, NaN and infinities are passed through.
        if (isDouble())
            return value;
        else
            return (long)value;
    }

    @Override
    public OlapScalarEntityTidyType toTidyTableValueType() {
        return OlapScalarEntityTidyType.NUMERIC;
    }

    @Override
    @Nullable
    public Number toLatLongValue() {
        // Non-finite values yield null; finite ones are boxed as Double whatever the kind.
        if (Double.isNaN(value) || Double.isInfinite(value))
            return null;
        else
            return value;
    }

    @Override
    public OlapScalarEntity multiplyByZero() {
        // Keeps the kind and gives a constant zero.
        return new OlapNumericEntity(kind, 0.0);
    }

    @Override
    public boolean isZero() {
        // -0.0 also counts as zero.
        return value == 0.0;
    }

    @Override
    public String toString() {
        return value + " [" + kind + "] [" + constant + ']';
    }

    public OlapNumericEntity sum(OlapNumericEntity other) {
        // I8 with I8 stays I8; any other pair, e.g. I8 with R8 or I4 with I8, widens to R8.
        final CdXmlaSchemaType sumkind = (kind == INT_TYPE) && (other.kind == INT_TYPE) ? INT_TYPE : DOUBLE_TYPE;
        // A constant receiver returns a new non-constant entity from withNewValue, e.g. constant 2
        // + 3 gives a fresh 5 (I8); a non-constant one is changed and returned, so every holder of
        // it sees the new total.
        if (constant) {
            return withNewValue(sumkind, other.value + value);
        } else {
            kind = sumkind;
            value += other.value;
            return this;
        }
    }

    public OlapNumericEntity minus(OlapNumericEntity other) {
        final CdXmlaSchemaType sumkind = (kind == INT_TYPE) && (other.kind == INT_TYPE) ? INT_TYPE : DOUBLE_TYPE;
        if (constant) {
            return withNewValue(sumkind, value - other.value);
        } else {
            kind = sumkind;
            value -= other.value;
            return this;
        }
    }

    public OlapNumericEntity unaryMinus() {
        if (constant) {
            return withNewValue(kind, -value);
        } else {
            value = -value;
            return this;
        }
    }

    public OlapScalarEntity multiply(OlapNumericEntity other) {
        // Same kind rule and in-place rule as sum, e.g. 4 (I8) * 2.5 (R8) gives 10.0 (R8).
        final CdXmlaSchemaType sumkind = (kind == INT_TYPE) && (other.kind == INT_TYPE) ? INT_TYPE : DOUBLE_TYPE;
        if (constant) {
            return withNewValue(sumkind, other.value * value);
        } else {
            kind = sumkind;
            value *= other.value;
            return this;
        }
    }

    public OlapScalarEntity divide(OlapNumericEntity other) {
        // Division always yields R8, so 7 / 2 gives 3.5; IEEE rules apply to a zero divisor, e.g.
        // 1 / 0 gives Infinity.
        final CdXmlaSchemaType sumkind = DOUBLE_TYPE;
        if (constant) {
            return withNewValue(sumkind, value / other.value);
        } else {
            kind = sumkind;
            value /= other.value;
            return this;
        }
    }

    public OlapScalarEntity power(OlapNumericEntity other) {
        // Two longs keep the long kind unless the exponent is negative, since a result such as
        // 2^-1 = 0.5 would be truncated to 0 by asString and longValue.
        final CdXmlaSchemaType sumkind = (kind == INT_TYPE) && (other.kind == INT_TYPE) && (other.value >= 0) ? INT_TYPE : DOUBLE_TYPE;
        if (constant) {
            return withNewValue(sumkind, Math.pow(value, other.value));
        } else {
            kind = sumkind;
            value = Math.pow(value, other.value);
            return this;
        }
    }

    /**
     * Results are non-constant; subclasses override this to carry their extra data into arithmetic
     * results.
     */
    public OlapNumericEntity withNewValue(CdXmlaSchemaType kind, double value) {
        return new OlapNumericEntity(kind, value, false);
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if ((o == null) || (getClass() != o.getClass()))
            return false;

        OlapNumericEntity that = (OlapNumericEntity)o;

        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0; the
        // constant flag is not compared, and a subclass never equals the base class.
        if (Double.compare(that.value, value) != 0)
            return false;
        return kind == that.kind;
    }

    @Override
    public int hashCode() {
        // Built from the same bits Double.compare relies on, which keeps hashCode consistent with
        // equals.
        long valueB = Double.doubleToLongBits(value);
        int result = kind.hashCode();
        result = 31 * result + (int)(valueB ^ (valueB >>> 32));
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public OlapScalarEntity<OlapNumericEntity> withFormattedValue(String formattedValue) {
        // A null text gives a plain copy keeping the constant flag; otherwise the text travels in
        // the formatted subclass.
        if (formattedValue == null)
            return new OlapNumericEntity(kind, value, constant);
        return new OlapNumericFormattedEntity(kind, value, constant, formattedValue);
    }

    public OlapNumericEntity withUnit(String unit, boolean errorOnMismatch) {
        // Both the unit copy and the plain copy below are non-constant.
        return new OlapNumericWithUnitEntity(kind, value, false, unit, errorOnMismatch);
    }

    public OlapNumericEntity withoutDecoration() {
        return new OlapNumericEntity(kind, value, false);
    }

}
