/*
 * Wraps an array of scalar entities so that a list of arguments can travel as one scalar. It
 * reports the LIST var type and the wide-string XMLA type, and it converts only to itself or to
 * the raw array, with no copy made. Aggregation and operator dispatch are refused, while zero
 * tests and multiply-by-zero act on each element. The tidy-table export turns each element into
 * its own tidy value, using the empty entity's value for null slots. It also works out one common
 * element type for the list. Equality and hashing go element by element over the array.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.collection.CdArrays;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.exception.OlapError;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapEntityVarType;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;

import java.util.Arrays;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapArgArrayWrapperScalarEntity<T extends OlapScalarEntity<T>> extends OlapAbstractScalarEntity<T>{

    /**
     * Held by reference, not copied, so changes made by the caller to the array show through
     * asValue and the other methods. Slots may be null, and get and the tidy methods handle that
     * case.
     */
    private final OlapScalarEntity<?>[] values;

    public OlapArgArrayWrapperScalarEntity(OlapScalarEntity<?>[] values) {
        this.values = values;
    }

    @Override
    public OlapEntityVarType getVarType() {
        return OlapEntityVarType.LIST;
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
        return CdArrays.toString(values, 1024);
    }

    @Override
    public OlapScalarEntity<?> [] asValue() {
        return values;
    }

    @Override
    public Class getUnderlyingJavaNativeValueType() {
        return OlapScalarEntity[].class;
    }

    @Override
    public boolean isConvertibleToJavaNativeValueType(Class target) {
        if (Object.class.equals(target)) {
            return true;
        }
        return doIsConvertibleToJavaType(target);
    }

    @Override
    protected boolean doIsConvertibleToJavaType(Class target) {
        // Only two targets pass: the wrapper class itself and OlapScalarEntity[]. Object is
        // already accepted by the caller before this check runs.
        if (OlapArgArrayWrapperScalarEntity.class.equals(target)) {
            return true;
        }
        return OlapScalarEntity[].class.equals(target);
    }

    @Override
    @Nullable
    public Object doAsJavaNativeValue(Class<?> expectedClazz) {
        // Returns the wrapper itself or the live backing array. Any other class gives null.
        if (OlapArgArrayWrapperScalarEntity.class.equals(expectedClazz)) {
            return this;
        }

        if (OlapScalarEntity[].class == expectedClazz) {
            return asValue();
        }
        return null;
    }

    /**
     * Unlike the base class, a list cannot even be the first value of an aggregation, so it fails
     * for every aggregation type.
     */
    @Override
    public OlapScalarEntity asInitialValueFor(
        OlapMember[] members,
        OlapMember measure,
        OlapAggregationType aggregationType
    ) {
        throw new OlapEvaluationException(
            new OlapError(OlapErrorCode.AGGREGATION_NOT_SUPPORTED_FOR_TYPE, aggregationType, getFriendlyTypeName())
        );
    }

    @Override
    public T aggregate(
        OlapMember[] members,
        OlapMember measure,
        OlapScalarEntity entity,
        OlapAggregationType aggregationType
    ) {
        throw new OlapEvaluationException(
            new OlapError(OlapErrorCode.AGGREGATION_NOT_SUPPORTED_FOR_TYPE, aggregationType, getFriendlyTypeName())
        );
    }

    /**
     * Lists take no part in scalar operator dispatch, so no operator index exists for them.
     */
    @Override
    public int getOperatorIndex() {
        throw new CdShouldNotBeHereProgrammingException();
    }

    /**
     * Reads never fail. A negative index, an index past the end or a null slot all give
     * OlapEmptyEntity.INSTANCE, so callers can treat missing arguments as empty.
     */
    public OlapScalarEntity<?> get(int pos) {
        OlapScalarEntity<?> value = pos >= 0 && pos < values.length ? values[pos] : null;
        return value != null ? value : OlapEmptyEntity.INSTANCE;
    }

    public int size() {
        return values.length;
    }

    @Override
    public String getFriendlyTypeName() {
        return "scalar-list";
    }

    @Override
    @Nullable
    public String javaFormat(GFCellPropertyEvalContext context, Locale locale, String pattern) {
        return null;
    }

    @Override
    @Nullable
    public String excelFormat(GFCellPropertyEvalContext context, Locale locale, String format) {
        return null;
    }

    /**
     * Builds a new vector of the same length from each element's multiplyByZero result. The
     * wrapper itself is left unchanged.
     */
    @Override
    public OlapScalarEntity multiplyByZero() {
        OlapScalarEntity[] newEntities = new OlapScalarEntity[values.length];
        for (int ii = 0; ii < values.length; ii++) {
            newEntities[ii] = values[ii].multiplyByZero();
        }
        return new OlapCellMeasureVectorScalarEntity<>(newEntities);
    }

    /**
     * True only when every element reports zero, which also makes an empty list count as zero.
     */
    @Override
    public boolean isZero() {
        for (OlapScalarEntity entity : values) {
            if (!entity.isZero()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toStringForDebugger() {
        return "array";
    }

    @Override
    public String toStringForDebuggerAsValue() {
        return CdArrays.toString(values, 1024);
    }

    @Override
    public String toString() {
        return asString();
    }

    @Override
    public OlapScalarEntity asConstant() {
        return this;
    }

    /**
     * The result is an Object[] of the same length, holding each element's tidy value in order. A
     * null slot takes the empty entity's tidy value.
     */
    @Override
    @Nullable
    public Object toTidyTableValue() {
        Object[] valuesT = new Object[values.length];

        for (int ii = 0; ii < valuesT.length; ii++) {
            OlapScalarEntity<?> value = values[ii];
            valuesT[ii] = value != null ? value.toTidyTableValue() : OlapEmptyEntity.INSTANCE.toTidyTableValue();
        }

        return valuesT;
    }

    @Override
    @Nullable
    public Object toTidyTableValueEx() {
        Object[] valuesT = new Object[values.length];

        for (int ii = 0; ii < valuesT.length; ii++) {
            OlapScalarEntity<?> value = values[ii];
            // Non-null elements use the extended export, but null slots still fall back to the
            // empty entity's plain toTidyTableValue.
            valuesT[ii] = value != null ? value.toTidyTableValueEx() : OlapEmptyEntity.INSTANCE.toTidyTableValue();
        }

        return valuesT;
    }

    @Override
    public OlapScalarEntityTidyType toTidyTableValueType() {
        return OlapScalarEntityTidyType.LIST;
    }

    /**
     * Works out one element type for the whole list. NULL entries and null slots are skipped.
     * UNKNOWN or MIXED from any element ends the scan with that type. Two different concrete types
     * give MIXED. For example, CHARACTER, null, CHARACTER gives CHARACTER, and CHARACTER then LIST
     * gives MIXED. An empty or all-null list gives null.
     */
    @Override
    public OlapScalarEntityTidyType toTidyTableValueSubType() {
        OlapScalarEntityTidyType subType = null;

        for (OlapScalarEntity<?> value : values) {
            OlapScalarEntityTidyType vType =
                value != null ? value.toTidyTableValueType() : OlapScalarEntityTidyType.NULL;

            if (vType == OlapScalarEntityTidyType.NULL) {
                continue;

            } else if (vType == OlapScalarEntityTidyType.UNKNOWN) {
                subType = OlapScalarEntityTidyType.UNKNOWN;
                break;
            } else if (vType == OlapScalarEntityTidyType.MIXED) {
                subType = OlapScalarEntityTidyType.MIXED;
                break;

            } else {
                // The first non-null concrete type becomes the candidate. Any later element with a
                // different type makes the result MIXED.
                if (subType == null) {
                    subType = vType;
                } else if (subType != vType) {
                    subType = OlapScalarEntityTidyType.MIXED;
                    break;
                }
            }
        }
        return subType;
    }

    /**
     * Arrays.equals compares position by position using each element's equals, so two wrappers
     * with equal elements in the same order are equal even if the arrays differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OlapArgArrayWrapperScalarEntity<?> that = (OlapArgArrayWrapperScalarEntity<?>)o;
        return Arrays.equals(values, that.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
