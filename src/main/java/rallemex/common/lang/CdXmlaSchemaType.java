/*
 * Maps each data type between a numeric code, an XSD type name and the Java classes that may carry
 * it. JAXB writes each constant as the integer in its XmlEnumValue, and getPosition returns the
 * same code for CdAbstractEnumHelper lookups. valueOf(namespace, value) resolves a possibly
 * prefixed XSD name, and isCompatible decides whether a Java type fits a constant. The is*
 * predicates group the constants into numeric families.
 */
package rallemex.common.lang;

import rallemex.common.exception.CdRuntimeException;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

@XmlType
@XmlEnum(Integer.class)
public enum CdXmlaSchemaType
	implements CdAbstractEnum
{
	@XmlEnumValue("0") DBTYPE_EMPTY(0, "empty", "string"),
	@XmlEnumValue("1") DBTYPE_NULL(1, "null", "string"),
	@XmlEnumValue("10") DBTYPE_ERROR(10, "error", "string"),
	@XmlEnumValue("12") DBTYPE_VARIANT(12, "variant", "variant"),

	/* numbers */
	@XmlEnumValue("4") DBTYPE_R4(4, "float", "float", Float.class, float.class),
	@XmlEnumValue("5") DBTYPE_R8(5, "double", "double", Double.class, double.class),
	@XmlEnumValue("7") DBTYPE_DATE(7, "date", "date", Timestamp.class, LocalDateTime.class, LocalDate.class),
	@XmlEnumValue("135") DBTYPE_DBTIMESTAMP(135, "dateTime", "dateTime", Timestamp.class, LocalDateTime.class),
	@XmlEnumValue("136") DBTYPE_HCHAPTER(136, "hchapter", "string", String.class),

	/* boolean */
	@XmlEnumValue("11") DBTYPE_BOOL(11, "boolean", "boolean", Boolean.class, boolean.class),

	/* text */
	@XmlEnumValue("130") DBTYPE_WSTR(130, "string", "string", String.class, int.class, Integer.class, Enum.class),

	/* signed integer */
	@XmlEnumValue("16") DBTYPE_I1(16, "byte", "byte", byte.class, Byte.class, Enum.class),
	@XmlEnumValue("2") DBTYPE_I2(2, "short", "short", short.class, Short.class, Enum.class),
	@XmlEnumValue("3") DBTYPE_I4(3, "int", "int", int.class, Integer.class, Enum.class),
	@XmlEnumValue("20") DBTYPE_I8(20, "long", "long", long.class, Long.class, Enum.class),

	/* unsigned integer */
	@XmlEnumValue("17") DBTYPE_UI1(17, "unsignedByte", "unsignedByte", short.class, Short.class, Enum.class),
	@XmlEnumValue("18") DBTYPE_UI2(18, "unsignedShort", "unsignedShort", int.class, Integer.class, Enum.class),
	@XmlEnumValue("19") DBTYPE_UI4(19, "unsignedInt", "unsignedInt", int.class, Integer.class, Enum.class),
	@XmlEnumValue("21") DBTYPE_UI8(21, "unsignedLong", "unsignedLong", int.class, Integer.class, long.class, Long.class),

	@XmlEnumValue("16384") DBTYPE_BYREF(16384, "object", "object"),
	@XmlEnumValue("72") DBTYPE_GUID(72, "uuid", "uuid", String.class),
	@XmlEnumValue("-1") DBTYPE_XML(-1, "xmlDocument", "xmlDocument", String.class),
	;

	/**
	 * Equals the XmlEnumValue of each constant, so fromPosition and JAXB agree on the code.
	 */
	private final int			pos;
	/**
	 * Matched by valueOf and distinct for every constant, so a name resolves to exactly one type.
	 */
	private final String		uniqueName;
	/**
	 * Several constants share "string" here, so a serialized name cannot be mapped back to a
	 * single constant.
	 */
	private final String		serializingName;
	/**
	 * Read by isCompatible; it is empty for EMPTY, NULL and ERROR, so those accept no Java type.
	 */
	private		  Class[]		javaTypes;

	CdXmlaSchemaType(int pos, String uniqueName, String serializingName, Class... javaTypes)
	{
		this.pos = pos;
		this.uniqueName = uniqueName;
		this.serializingName = serializingName;
		this.javaTypes = javaTypes;
	}

	@Override
	public int getPosition()
	{
		return this.pos;
	}

	public String getSerializingName()
	{
		return this.serializingName;
	}

	public boolean isCompatible(Class<?> javaType)
	{
		// VARIANT and BYREF accept every Java type before any other check runs.
		if(this == DBTYPE_VARIANT || this == DBTYPE_BYREF)
		{
			return true;
		}

		// Java enums and bitmap enums are compared as Enum.class, so such a field fits DBTYPE_I4
		// but not DBTYPE_R8.
		if(javaType.isEnum() || CdAbstractBitmapEnum.class.isAssignableFrom(javaType))
		{
			javaType = Enum.class;
		}

		// Besides String, HCHAPTER also takes any List implementation, such as ArrayList.
		if(this == DBTYPE_HCHAPTER && List.class.isAssignableFrom(javaType))
		{
			return true;
		}

		// Requires an exact class in the list: int.class is rejected by DBTYPE_I8, whose list
		// holds only long, Long and Enum.
		return Arrays.asList(this.javaTypes).contains(javaType);
	}

	public boolean isInteger()
	{
		return this == DBTYPE_I1 || this == DBTYPE_I2 || this == DBTYPE_I4 || this == DBTYPE_I8;
	}

	public boolean isUnsigned()
	{
		return this == DBTYPE_UI1 || this == DBTYPE_UI2 || this == DBTYPE_UI4 || this == DBTYPE_UI8;
	}

	public boolean isNumeric()
	{
		// Counts DBTYPE_R8 and the eight signed and unsigned integer constants; DBTYPE_R4 is not
		// included.
		return this == DBTYPE_R8 || this.isInteger() || this.isUnsigned();
	}

	public static CdXmlaSchemaType valueOf(String namespace, String value)
	{
		/* xsd:int */
		String xsdTypeWithoutNS = value;
		// The prefix must equal namespace: "xsd:int" with namespace "xsd" yields DBTYPE_I4, with
		// "xs" it throws, and a bare "int" skips the check.
		String[] splits = value.split(":");
		if(splits.length > 1)
		{
			xsdTypeWithoutNS = splits[1];
			String ns = splits[0];
			if(!ns.equals(namespace))
			{
				throw new CdRuntimeException("Namespace name mismatch [requested:" + namespace + "][actual:" + ns + "]");
			}
		}

		for(CdXmlaSchemaType type : CdXmlaSchemaType.values())
		{
			if(type.uniqueName.equals(xsdTypeWithoutNS))
			{
				return type;
			}
		}

		// "decimal" has no constant of its own and falls back to DBTYPE_R8.
		if("decimal".equals(xsdTypeWithoutNS))
		{
			return CdXmlaSchemaType.DBTYPE_R8;
		}

		// Any other name, such as "xsd:token", raises CdRuntimeException.
		throw new CdRuntimeException("Missing XSD type [" + xsdTypeWithoutNS + "] [" + value + "][" + namespace + "]");
	}
}
