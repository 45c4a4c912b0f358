/*
 * Contract that every OLAP scalar value meets during evaluation: XMLA typing and text output,
 * conversion to Java values, aggregation, operator dispatch through an index, constant handling,
 * cell formatting, and tidy-table or lat-long export. The self-referencing type parameter lets
 * aggregate return the concrete entity type. Aggregation runs in two steps: asInitialValueFor
 * returns the accumulator for a measure and aggregation type, then aggregate folds each further
 * value into it and returns the accumulator to keep. The default methods mean no special formatter
 * and no formatted text.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.iccube.pub.olap.IOlapScalar;

import java.io.Serializable;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public interface OlapScalarEntity<T extends OlapScalarEntity<T>>
        extends IOlapScalar, OlapEntity, Serializable {
    CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options);

    String asXmlaString();

    String asString();

    Object asValue();

    @SuppressWarnings("rawtypes")
    Class getUnderlyingJavaNativeValueType();

    @SuppressWarnings("rawtypes")
    boolean isConvertibleToJavaNativeValueType(Class targetType);

    @Nullable
    Object asJavaNativeValue(Class<?> expectedClazz);

    OlapScalarEntity asInitialValueFor(OlapMember[] members,
                                       OlapMember measure,
                                       OlapAggregationType aggregationType);

    T aggregate(OlapMember[] members,
                OlapMember measure,
                OlapScalarEntity entity,
                OlapAggregationType aggregationType);

    int getOperatorIndex();

    OlapScalarEntity asEntityForOperator();

    boolean isStringForOperator();

    OlapScalarEntity asNonAggregating(boolean constant);

    OlapScalarEntity asConstant();

    default boolean isFormattingNumeric() {
        return false;
    }

    @Nullable
    String javaFormat(GFCellPropertyEvalContext context,
                      Locale locale,
                      String pattern);

    @Nullable
    String excelFormat(GFCellPropertyEvalContext context,
                       Locale locale,
                       String format);

    @Nullable
    Object toTidyTableValue();

    /**
     * Defaults to toTidyTableValue; the numeric implementation overrides it to keep NaN and
     * infinities.
     */
    default @Nullable
    Object toTidyTableValueEx() {
        return toTidyTableValue();
    }

    OlapScalarEntityTidyType toTidyTableValueType();

    @Nullable
    OlapScalarEntityTidyType toTidyTableValueSubType();

    @Nullable
    Number toLatLongValue();

    OlapScalarEntity multiplyByZero();

    boolean isZero();

    default boolean hasSpecialFormatter() {
        return false;
    }

    /**
     * Throws unless an implementation overrides it, so callers should check hasSpecialFormatter
     * first.
     */
    default String specialFormat(Locale locale, String format) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    default OlapScalarEntity<T> withFormattedValue(String formattedValue) {
        return this;
    }

    default @Nullable
    String getFormattedValue() {
        return null;
    }

}
