/*
 * Wraps an arbitrary Java object as a scalar entity. Its text forms come from String.valueOf, and
 * Java conversions succeed only when the requested class is the object's class or a supertype of
 * it. When the object is a Number, zero tests, multiplication by zero and latitude/longitude
 * values follow numeric rules; otherwise they defer to the superclass. Equality and hashing both
 * delegate to the wrapped object.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapWrappedEntity extends OlapAbstractObjectEntity {
	public static final String FRIENDLY_NAME = "object-wrapper";
	public static int operatorIndex = OlapScalarOperators.createIndex(OlapWrappedEntity.class);
	
	private final Object value;
	
	public OlapWrappedEntity(Object value) {
		this.value = value;
	}
	
	@Override
	public String asString() {
		return String.valueOf(value);
	}
	
	@Override
	public Object asValue() {
		return value;
	}
	
	@Override
	public Class getUnderlyingJavaNativeValueType() {
		return Object.class;
	}
	
	@Override
	public boolean doIsConvertibleToJavaType(Class target) {
		// True when the value's class is the requested class or a subclass of it.
		return target.isAssignableFrom(value.getClass());
	}
	
	@Override
	public Object doAsJavaNativeValue(Class expectedClazz) {
		// Uses the same assignability rule as doIsConvertibleToJavaType: an Integer requested as
		// Number is returned as is, while the same Integer requested as String gives null.
		if (expectedClazz.isAssignableFrom(value.getClass())) {
			return value;
		}
		return null;
	}
	
	@Override
	public int getOperatorIndex() {
		return operatorIndex;
	}
	
	@Override
	public String javaFormat(GFCellPropertyEvalContext context, Locale locale, String pattern) {
		// The pattern is a java.util.Formatter pattern with the value as its only argument; "%.2f"
		// applied to 3.14159 under Locale.US gives "3.14", and a conversion that does not fit the
		// value throws.
		String formatted = String.format(locale, pattern, value);
		return formatted;
	}
	
	@Override
	public String excelFormat(GFCellPropertyEvalContext context, Locale locale, String format) {
		// The Excel format string is ignored and the plain text form is returned.
		return toString();
	}
	
	@Override
	public Object toTidyTableValue() {
		return toString();
	}
	
	@Override
	@Nullable
	public Number toLatLongValue() {
		// Only numbers can be coordinates; a Double that is NaN or infinite yields null, and other
		// Number subclasses are returned unchanged.
		if (value instanceof Number) {
			if (value instanceof Double n) {
				if (Double.isNaN(n.doubleValue()) || Double.isInfinite(n.doubleValue())) {
					return null;
				}
			}
			return (Number) value;
		}
		return null;
	}
	
	@Override
	public OlapScalarEntityTidyType toTidyTableValueType() {
		return OlapScalarEntityTidyType.CHARACTER;
	}
	
	@Override
	public OlapScalarEntity multiplyByZero() {
		if (value instanceof Number) {
			// Any number times zero becomes a numeric 0.0 entity rather than another wrapper.
			return new OlapNumericEntity(0.0);
		}
		return super.multiplyByZero();
	}
	
	@Override
	public boolean isZero() {
		if (value instanceof Number) {
			// Compares through doubleValue, so Integer 0, Long 0 and Double -0.0 all count as
			// zero.
			return ((Number) value).doubleValue() == 0;
		}
		return super.isZero();
	}
	
	@Override
	public String toString() {
		return String.valueOf(value);
	}
	
	@Override
	public String getFriendlyTypeName() {
		return FRIENDLY_NAME;
	}
	
	@Override
	public String toStringForDebugger() {
		return "object";
	}
	
	@Override
	public String toStringForDebuggerAsValue() {
		return String.valueOf(value);
	}
	
	@Override
	public OlapScalarEntity asConstant() {
		return this;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		
		OlapWrappedEntity that = (OlapWrappedEntity) o;
		// Only wrappers of the same class whose wrapped objects are equal compare equal, which
		// matches hashCode.
		return value.equals(that.value);
	}
	
	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
