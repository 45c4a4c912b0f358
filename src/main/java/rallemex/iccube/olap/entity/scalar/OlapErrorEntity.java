/*
 * Wraps an OlapException as a scalar value, so an evaluation error can move through expressions
 * like any other cell value. Every text form (asString, the XMLA string, Java and Excel
 * formatting, tidy-table value and toString) yields the exception message, while asValue hands
 * back the exception itself. Conversion to a Java native type is refused. Equality and hashing
 * delegate to the wrapped exception.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.olap.entity.OlapEntityVarType;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapErrorEntity extends OlapAbstractScalarEntity<OlapErrorEntity> {

  /**
   * Slot obtained from OlapScalarOperators once, when the class loads; getOperatorIndex returns it
   * so operators can dispatch on error values.
   */
  public static int operatorIndex = OlapScalarOperators.createIndex(OlapErrorEntity.class);
  public static final String FRIENDLY_NAME  = "error";

  private final OlapException error;

  public OlapErrorEntity(OlapException error) {
    this.error = error;
  }

  public OlapException error() {
    return error;
  }

  @Override
  public OlapEntityVarType getVarType() {
    return OlapEntityVarType.ERROR;
  }

  @Override
  public CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options) {
    return CdXmlaSchemaType.DBTYPE_ERROR;
  }

  @Override
  public String asXmlaString() {
    return asString();
  }

  @Override
  public String asString() {
    return error.getMessage();
  }

  @Override
  public Object asValue() {
    return error;
  }

  @Override
  public Class getUnderlyingJavaNativeValueType() {
    return OlapException.class;
  }

  @Override
  public boolean doIsConvertibleToJavaType(Class target) {
    // Reporting no convertible target is why doAsJavaNativeValue throws instead of producing a
    // value.
    return false;
  }

  @Override
  public Object doAsJavaNativeValue(Class expectedClazz) {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public int getOperatorIndex() {
    return operatorIndex;
  }

  @Override
  public String javaFormat(GFCellPropertyEvalContext context, Locale locale, String pattern) {
    return error.getMessage();
  }

  @Override
  public String excelFormat(GFCellPropertyEvalContext context, Locale locale, String format) {
    return error.getMessage();
  }

  @Override
  public OlapScalarEntity multiplyByZero() {
    // An error times zero stays the same error rather than becoming zero, so the failure keeps
    // propagating; isZero below is false for the same reason.
    return this;
  }

  @Override
  public boolean isZero() {
    return false;
  }

  @Override
  public String toString() {
    return error.getMessage();
  }

  @Override
  public String getFriendlyTypeName() {
    return FRIENDLY_NAME;
  }

  @Override
  public OlapScalarEntity asConstant() {
    return this;
  }

  @Nullable
  @Override
  public Object toTidyTableValue() {
    return error.getMessage();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    OlapErrorEntity that = (OlapErrorEntity) o;

    // Two error entities are equal only when their exceptions are equal by OlapException.equals.
    return error.equals(that.error);
  }

  @Override
  public int hashCode() {
    return error.hashCode();
  }
}
