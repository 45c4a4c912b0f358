/*
 * Represents an OLAP boolean scalar through two shared instances, TRUE and FALSE, which callers
 * get from value(boolean) because the constructor is private. Each instance reports BOOLEAN,
 * DBTYPE_BOOL and LOGICAL as its types. It converts to a Java boolean, to 1 or 0 for numeric
 * targets, or to the text "true" or "false" for string targets. The operator index is registered
 * once, while the class initializes, and every instance returns it.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.olap.entity.OlapEntityVarType;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapBooleanEntity extends OlapAbstractScalarEntity<OlapBooleanEntity> {
	public static final String FRIENDLY_NAME = "boolean";
	
	public static final OlapBooleanEntity TRUE  = new OlapBooleanEntity(true);
	public static final OlapBooleanEntity FALSE = new OlapBooleanEntity(false);
	
	/**
	 * Assigned during class initialization after TRUE and FALSE are built; the constructor never
	 * reads it, so that order does not matter.
	 */
	public static int operatorIndex = OlapScalarOperators.createIndex(OlapBooleanEntity.class);
	
	private final boolean value;
	
	private OlapBooleanEntity(boolean value) {
		this.value = value;
	}
	
	/**
	 * Always hands back one of the two shared instances, so no object is allocated per call;
	 * equals still compares by value.
	 */
	public static OlapBooleanEntity value(boolean value) {
		return value ? TRUE : FALSE;
	}
	
	@Override
	public OlapEntityVarType getVarType() {
		return OlapEntityVarType.BOOLEAN;
	}
	
	public boolean value() {
		return value;
	}
	
	@Override
	public CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options) {
		return CdXmlaSchemaType.DBTYPE_BOOL;
	}
	
	@Override
	public String asXmlaString() {
		return asString();
	}
	
	@Override
	public String asString() {
		return String.valueOf(value);
	}
	
	@Override
	public Boolean asValue() {
		return value;
	}
	
	@Override
	public Class getUnderlyingJavaNativeValueType() {
		return boolean.class;
	}
	
	@Override
	public boolean doIsConvertibleToJavaType(Class target) {
		// The last test accepts String itself and any of its supertypes, such as Object or
		// CharSequence.
		return Boolean.class.equals(target) ||
		       boolean.class.equals(target) ||
		       Long.class.equals(target) ||
		       long.class.equals(target) ||
		       Integer.class.equals(target) ||
		       int.class.equals(target) ||
		       target.isAssignableFrom(String.class);
	}
	
	@Override
	public Object doAsJavaNativeValue(Class expectedClazz) {
		if(expectedClazz == boolean.class || expectedClazz == Boolean.class) {
			return value;
		}
		// Numeric targets map true to 1 and false to 0 in the requested width, e.g. long gives 1L
		// and Float gives 1.0f.
		if(expectedClazz == long.class || expectedClazz == Long.class) {
			return value ? 1L : 0L;
		}
		if(expectedClazz == int.class || expectedClazz == Integer.class) {
			return value ? 1 : 0;
		}
		if(expectedClazz == double.class || expectedClazz == Double.class) {
			return value ? 1. : 0;
		}
		if(expectedClazz == float.class || expectedClazz == Float.class) {
			return (float) (value ? 1. : 0);
		}
		// Reached for Object as well, so an Object target receives the text "true" or "false"
		// rather than a Boolean.
		if(expectedClazz.isAssignableFrom(String.class)) {
			return asString();
		}
		// Any other target class, such as Short, yields null.
		return null;
	}
	
	@Override
	public int getOperatorIndex() {
		return operatorIndex;
	}
	
	@Override
	public String javaFormat(GFCellPropertyEvalContext context, Locale locale, String pattern) {
		// The pattern gets the primitive as its only argument, so "%b" or "%s" produces "true" or
		// "false".
		String formatted = String.format(locale, pattern, value);
		return formatted;
	}
	
	@Override
	public String excelFormat(GFCellPropertyEvalContext context, Locale locale, String format) {
		// Ignores locale and format and uses capitalised words, unlike asString, which gives lower
		// case.
		return value ? "True" : "False";
	}
	
	@Override
	public Object toTidyTableValue() {
		return value;
	}
	
	@Override
	public OlapScalarEntityTidyType toTidyTableValueType() {
		return OlapScalarEntityTidyType.LOGICAL;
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
	public OlapScalarEntity asConstant() {
		return this;
	}
	
	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;
		
		OlapBooleanEntity that = (OlapBooleanEntity) o;
		return value == that.value;
	}
	
	@Override
	public int hashCode() {
		// Matches equals: true hashes to 1 and false to 0.
		return value ? 1 : 0;
	}
}
