/*
 * Holds an array of scalar entities as one list-valued scalar, reported as a wide string over XMLA
 * and as LIST in tidy tables. Positional access through get treats an out-of-range index or a null
 * slot as the empty entity. The tidy-table conversions map each element and put the empty entity's
 * value in place of nulls. Aggregation raises an evaluation error and getOperatorIndex throws, so
 * a list never takes part in operator dispatch. multiplyByZero, isZero and the tidy subtype are
 * worked out element by element.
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
import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapListScalarEntity<T extends OlapScalarEntity<T>> extends OlapAbstractScalarEntity<T> {

  /**
   * The array constructor stores the caller's array as is, and asValue returns it directly, so
   * changes made by any holder show up here.
   */
  private final OlapScalarEntity<?>[] values;

  public OlapListScalarEntity(Collection<OlapScalarEntity<?>> entities) {
    // The collection is copied into a new array through toArray.
    values = entities.toArray(new OlapScalarEntity[0]);
  }

  public OlapListScalarEntity(OlapScalarEntity<?>[] values) {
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
  public OlapScalarEntity<?>[] asValue() {
    return values;
  }

  @Override
  public Class getUnderlyingJavaNativeValueType() {
    return OlapScalarEntity[].class;
  }

  @Override
  public boolean isConvertibleToJavaNativeValueType(Class target) {
    // Object is accepted before the narrower check, which accepts only this list class or the
    // scalar array type.
    if (Object.class.equals(target)) {
      return true;
    }
    return doIsConvertibleToJavaType(target);
  }

  @Override
  protected boolean doIsConvertibleToJavaType(Class target) {
    if (OlapListScalarEntity.class.equals(target)) {
      return true;
    }
    return OlapScalarEntity[].class.equals(target);
  }

  @Nullable
  @Override
  public Object doAsJavaNativeValue(Class<?> expectedClazz) {
    // Asking for the list class returns this entity, asking for the array type returns the backing
    // array, and any other class yields null.
    if (OlapListScalarEntity.class.equals(expectedClazz)) {
      return this;
    }
    if (OlapScalarEntity[].class == expectedClazz) {
      return asValue();
    }
    return null;
  }

  @Override
  public OlapScalarEntity asInitialValueFor(OlapMember[] members,
                                            OlapMember measure,
                                            OlapAggregationType aggregationType) {
    // Lists have no initial aggregation value, so any aggregation type fails here with
    // AGGREGATION_NOT_SUPPORTED_FOR_TYPE naming "scalar-list".
    throw new OlapEvaluationException(new OlapError(OlapErrorCode.AGGREGATION_NOT_SUPPORTED_FOR_TYPE,
                                                    aggregationType,
                                                    getFriendlyTypeName()));
  }

  @Override
  public T aggregate(OlapMember[] members,
                     OlapMember measure,
                     OlapScalarEntity entity,
                     OlapAggregationType aggregationType) {
    throw new OlapEvaluationException(new OlapError(OlapErrorCode.AGGREGATION_NOT_SUPPORTED_FOR_TYPE,
                                                    aggregationType,
                                                    getFriendlyTypeName()));
  }

  @Override
  public int getOperatorIndex() {
    throw new CdShouldNotBeHereProgrammingException();
  }

  public OlapScalarEntity<?> get(int pos) {
    // For a list of size 3, get(-1) and get(3) both fall outside the array and give the empty
    // entity, as does a null slot, so callers never receive null.
    OlapScalarEntity<?> value = ((pos < 0) || (pos >= values.length)) ? null : values[pos];
    return value != null ? value : OlapEmptyEntity.INSTANCE;
  }

  public int size() {
    return values.length;
  }

  @Override
  public String getFriendlyTypeName() {
    return "scalar-list";
  }

  @Nullable
  @Override
  public String javaFormat(GFCellPropertyEvalContext context, Locale locale, String pattern) {
    return null;
  }

  @Nullable
  @Override
  public String excelFormat(GFCellPropertyEvalContext context, Locale locale, String format) {
    return null;
  }

  @Override
  public OlapScalarEntity multiplyByZero() {
    // Each element is multiplied by zero on its own, and the results are wrapped in an
    // OlapCellMeasureVectorScalarEntity rather than a new list.
    OlapScalarEntity[] newEntities = new OlapScalarEntity[values.length];
    for (int ii = 0; ii < values.length; ++ii) {
      newEntities[ii] = values[ii].multiplyByZero();
    }
    return new OlapCellMeasureVectorScalarEntity<>(newEntities);
  }

  @Override
  public boolean isZero() {
    // True only if every element is zero, so an empty list counts as zero.
    for (OlapScalarEntity entity : values) {
      if (!entity.isZero()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toStringForDebugger() {
    return "list";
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

  @Nullable
  @Override
  public Object toTidyTableValue() {
    Object[] valuesT = new Object[values.length];
    for (int ii = 0; ii < valuesT.length; ++ii) {
      OlapScalarEntity<?> value = values[ii];
      // A null element becomes the empty entity's tidy value, which keeps positions aligned with
      // the source array.
      valuesT[ii] = value != null ? value.toTidyTableValue() : OlapEmptyEntity.INSTANCE.toTidyTableValue();
    }
    return valuesT;
  }

  @Nullable
  @Override
  public Object toTidyTableValueEx() {
    Object[] valuesT = new Object[values.length];
    for (int ii = 0; ii < valuesT.length; ++ii) {
      OlapScalarEntity<?> value = values[ii];
      // Elements use their extended tidy value, but a null slot still gets the empty entity's
      // plain tidy value.
      valuesT[ii] = value != null ? value.toTidyTableValueEx() : OlapEmptyEntity.INSTANCE.toTidyTableValue();
    }
    return valuesT;
  }

  @Override
  public OlapScalarEntityTidyType toTidyTableValueType() {
    return OlapScalarEntityTidyType.LIST;
  }

  @Override
  public OlapScalarEntityTidyType toTidyTableValueSubType() {
    // Null slots and NULL types are skipped, and the first UNKNOWN or MIXED element decides the
    // result at once. Elements typed X, NULL, X give X, while X followed by Y gives MIXED. A list
    // that is empty or all null returns null.
    OlapScalarEntityTidyType subType = null;
    for (OlapScalarEntity<?> value : values) {
      OlapScalarEntityTidyType vType = value != null ? value.toTidyTableValueType() : OlapScalarEntityTidyType.NULL;
      if (vType != OlapScalarEntityTidyType.NULL) {
        if (vType == OlapScalarEntityTidyType.UNKNOWN) {
          subType = OlapScalarEntityTidyType.UNKNOWN;
          break;
        }
        if (vType == OlapScalarEntityTidyType.MIXED) {
          subType = OlapScalarEntityTidyType.MIXED;
          break;
        }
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

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    OlapListScalarEntity that = (OlapListScalarEntity) o;

    // Arrays.equals compares element by element in order, using each element's own equals.
    return Arrays.equals(values, that.values);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(values);
  }
}
