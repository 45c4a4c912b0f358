/*
 * Wraps an arbitrary Java object as a scalar of UNKNOWN variant type, exposed over XMLA as a wide
 * string. Every text form except javaFormat goes through the object's toString, and javaFormat
 * returns null. Native conversion succeeds only when the requested class is assignable from the
 * object's runtime class. Equality and hashing delegate to the wrapped object.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.olap.entity.OlapEntityVarType;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapJavaObjectEntity<T> extends OlapAbstractScalarEntity<OlapJavaObjectEntity<T>> {

  public static final String FRIENDLY_NAME = "object";
  public static int operatorIndex = OlapScalarOperators.createIndex(OlapJavaObjectEntity.class);

  private final T value;

  public OlapJavaObjectEntity(T value) {
    this.value = value;
  }

  @Override
  public OlapEntityVarType getVarType() {
    return OlapEntityVarType.UNKNOWN;
  }

  @Override
  public CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options) {
    return CdXmlaSchemaType.DBTYPE_WSTR;
  }

  @Override
  public String asXmlaString() {
    return value.toString();
  }

  @Override
  public String asString() {
    return value.toString();
  }

  @Override
  public T asValue() {
    return value;
  }

  @Override
  public Class getUnderlyingJavaNativeValueType() {
    return value.getClass();
  }

  @Override
  public boolean doIsConvertibleToJavaType(Class target) {
    // Tests against the runtime class: for an Integer value, a target of Number or Object passes
    // and a target of String fails.
    return target.isAssignableFrom(this.value.getClass());
  }

  @Nullable
  @Override
  public T doAsJavaNativeValue(Class expectedClazz) {
    // Repeats the convertibility test, so an unassignable class gives null instead of an
    // exception.
    if (expectedClazz.isAssignableFrom(this.value.getClass())) {
      return this.value;
    } else {
      return null;
    }
  }

  @Override
  public int getOperatorIndex() {
    return -1;
  }

  @Override
  public String javaFormat(GFCellPropertyEvalContext context, Locale locale, String pattern) {
    return null;
  }

  @Override
  public String excelFormat(GFCellPropertyEvalContext context, Locale locale, String format) {
    return value.toString();
  }

  @Override
  public String toTidyTableValue() {
    return value.toString();
  }

  @Override
  public OlapScalarEntityTidyType toTidyTableValueType() {
    // Tidy tables see the value as UNKNOWN, which makes a list holding it report UNKNOWN as its
    // subtype.
    return OlapScalarEntityTidyType.UNKNOWN;
  }

  @Override
  public String toString() {
    return value.toString();
  }

  @Override
  public String getFriendlyTypeName() {
    return FRIENDLY_NAME;
  }

  @Override
  public OlapScalarEntity asConstant() {
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    OlapJavaObjectEntity that = (OlapJavaObjectEntity) o;

    return value.equals(that.value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }
}
