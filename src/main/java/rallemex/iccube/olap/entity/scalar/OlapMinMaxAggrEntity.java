/*
 * A running MIN or MAX accumulator that holds the current extreme scalar and forwards nearly every
 * scalar query to it: types, strings, conversions, formatting, tidy values and zero checks.
 * aggregate skips MDX-null inputs and compares each other input with the held value through
 * OlapScalarOperators.compare. A winning input either replaces the held value in place or, when
 * this accumulator is flagged constant, goes into a new non-constant accumulator, leaving this one
 * unchanged. asConstant yields a constant copy sharing the current value. Equality and hashing
 * depend only on the held value.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.OlapEntityVarType;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapMinMaxAggrEntity extends OlapAbstractScalarEntity<OlapMinMaxAggrEntity>
    implements IAggregationScalarEntity {

  public static final String FRIENDLY_NAME = "min/max";
  private static final long serialVersionUID = -7883097882048630271L;

  /**
   * Decides whether aggregate may change this instance or must return a fresh accumulator.
   */
  private final boolean constant;
  /**
   * Not final because aggregate replaces it in place on non-constant accumulators.
   */
  private OlapScalarEntity minMax;

  public OlapMinMaxAggrEntity(OlapScalarEntity entity, boolean constant) {
    this.constant = constant;
    this.minMax = entity;
  }

  @Override
  public OlapEntityVarType getVarType() {
    return OlapEntityVarType.MIN_MAX;
  }

  @Override
  public OlapEntityVarType getValType() {
    return minMax.getValType();
  }

  @Override
  public CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options) {
    return minMax.getXmlaType(options);
  }

  @Override
  public String asXmlaString() {
    return minMax.asXmlaString();
  }

  @Override
  public String asString() {
    return minMax.asString();
  }

  @Override
  public Object asValue() {
    return minMax.asValue();
  }

  @Override
  public Class getUnderlyingJavaNativeValueType() {
    return minMax.getUnderlyingJavaNativeValueType();
  }

  @Override
  public boolean doIsConvertibleToJavaType(Class target) {
    return minMax.isConvertibleToJavaNativeValueType(target);
  }

  @Override
  public Object doAsJavaNativeValue(Class expectedClazz) {
    return minMax.asJavaNativeValue(expectedClazz);
  }

  @Override
  public int getOperatorIndex() {
    return minMax.getOperatorIndex();
  }

  @Override
  public OlapScalarEntity asEntityForOperator() {
    // Operators work on the held extreme rather than on the accumulator wrapper.
    return minMax;
  }

  @Override
  public boolean isFormattingNumeric() {
    return minMax.isFormattingNumeric();
  }

  @Override
  public String javaFormat(GFCellPropertyEvalContext context, Locale locale, String pattern) {
    return minMax.javaFormat(context, locale, pattern);
  }

  @Override
  public String excelFormat(GFCellPropertyEvalContext context, Locale locale, String format) {
    return minMax.excelFormat(context, locale, format);
  }

  @Override
  public boolean isMdxNull() {
    return minMax.isMdxNull();
  }

  @Nullable
  @Override
  public Object toTidyTableValue() {
    return minMax.toTidyTableValue();
  }

  @Override
  public OlapScalarEntityTidyType toTidyTableValueType() {
    return minMax.toTidyTableValueType();
  }

  @Nullable
  @Override
  public OlapScalarEntityTidyType toTidyTableValueSubType() {
    return minMax.toTidyTableValueSubType();
  }

  @Nullable
  @Override
  public Number toLatLongValue() {
    return minMax.toLatLongValue();
  }

  @Override
  public OlapScalarEntity multiplyByZero() {
    return minMax.multiplyByZero();
  }

  @Override
  public boolean isZero() {
    return minMax.isZero();
  }

  @Override
  public OlapScalarEntity asNonAggregating(boolean constant) {
    // Drops the accumulator and returns the held value's own non-aggregating form.
    return minMax.asNonAggregating(constant);
  }

  @Override
  public OlapScalarEntity asConstant() {
    // The copy shares the current value but is constant, so any later aggregate that finds a new
    // extreme branches into a new object instead of changing this snapshot.
    return new OlapMinMaxAggrEntity(minMax, true);
  }

  @Override
  public OlapMinMaxAggrEntity aggregate(OlapMember[] members,
                                        OlapMember measure,
                                        OlapScalarEntity entity,
                                        OlapAggregationType aggregationType) {
    // An MDX-null input never changes the extreme: for MIN holding 3, a null input returns this
    // still holding 3.
    if (entity.isMdxNull()) {
      return this;
    }
    // a constant entity is never modified : a new entity is returned instead
    switch (aggregationType) {
      case MIN:
        // For MIN holding 5, input 2 compares below and becomes the held value. An equal input 5
        // does not compare below, so ties keep the earlier value.
        if (OlapScalarOperators.compare(null, entity, minMax) < 0) {
          if (!this.constant) {
            minMax = entity;
            return this;
          } else {
            // The new accumulator is non-constant, so further aggregation steps update it in
            // place.
            return new OlapMinMaxAggrEntity(entity, false);
          }
        } else {
          return this;
        }
      case MAX:
        // The operands are reversed for MAX: holding 5, input 7 gives compare(5, 7) < 0, so 7
        // replaces 5.
        if (OlapScalarOperators.compare(null, minMax, entity) < 0) {
          if (!this.constant) {
            minMax = entity;
            return this;
          } else {
            return new OlapMinMaxAggrEntity(entity, false);
          }
        } else {
          return this;
        }
      default:
        // This accumulator handles only MIN and MAX, so any other aggregation type means the wrong
        // accumulator was chosen.
        throw new RuntimeException("internal error: inconsistent aggregation for MIN-MAX entity ["
                                       + aggregationType
                                       + "]");
    }
  }

  @Override
  public String getFriendlyTypeName() {
    return FRIENDLY_NAME;
  }

  @Override
  public String toStringForDebugger() {
    return "MIN/MAX: " + minMax.toStringForDebugger();
  }

  @Override
  public String toString() {
    return minMax.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    OlapMinMaxAggrEntity that = (OlapMinMaxAggrEntity) o;

    // The constant flag is ignored, so a constant copy equals the accumulator it was taken from.
    return minMax.equals(that.minMax);
  }

  @Override
  public int hashCode() {
    return minMax.hashCode();
  }
}
