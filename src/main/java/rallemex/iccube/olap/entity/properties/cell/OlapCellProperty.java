/*
 * Describes one cell property: its internal name, its XMLA name and type, and whether it may be
 * set. It resolves its value for a cell through the evaluation context. It also builds typed
 * MDX-backed values from an expression, choosing the value class from the XMLA type. Equality is
 * by identity, so each instance is a distinct key in maps.
 */
package rallemex.iccube.olap.entity.properties.cell;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.Nullable;

public class OlapCellProperty {

	private final String name;
	private final String xmlaName;
	private final CdXmlaSchemaType xmlaType;
	private final boolean readOnly;

	public OlapCellProperty(final String xmlaName, final String name, final CdXmlaSchemaType xmlaType) {
		this(xmlaName, name, xmlaType, false);
	}

	public OlapCellProperty(final String xmlaName, final String name, final CdXmlaSchemaType xmlaType, final boolean readOnly) {
		this.xmlaName = xmlaName;
		this.xmlaType = xmlaType;
		this.name = name;
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * These type checks all return false here; subclasses can override them to mark special
	 * properties.
	 */
	public boolean isCellOrdinal() {
		return false;
	}

	public boolean isFormattedValue() {
		return false;
	}

	public boolean isFormattedValueEx() {
		return false;
	}

	public boolean isValue() {
		return false;
	}

	public boolean isFormatString() {
		return false;
	}

	public String getName() {
		return name;
	}

	public String getXmlaName() {
		return xmlaName;
	}

	public CdXmlaSchemaType getXmlaType() {
		return xmlaType;
	}

	@Nullable
	public OlapScalarEntity eval(final GFCellPropertyEvalContext context, @Nullable final OlapScalarEntity cellValue) {
		// The property holds no value itself; the context supplies the value bound to this
		// property, and a missing binding gives null.
		final OlapCellPropertyValue value = context.getCellPropertyValue(this);
		return value == null ? null : value.eval(context, cellValue);
	}

	public OlapCellPropertyValue createValue(final String expression, final OlapInstr value) {
		// Read-only properties cannot be given a value from an expression.
		if(readOnly) {
			throw new CdProgrammingException("The cell property [" + getName() + "] is read-only.");
		}

		switch(xmlaType) {
			// String, signed integer and unsigned integer types each map to their own value class;
			// for example a DBTYPE_I4 property gets an OlapIntegerMdxCellPropertyValue.
			case DBTYPE_WSTR: {
				return new OlapStringMdxCellPropertyValue(this, expression, value);
			}
			case DBTYPE_I8:
			case DBTYPE_I4:
			case DBTYPE_I2: {
				return new OlapIntegerMdxCellPropertyValue(this, expression, value);
			}
			case DBTYPE_UI8:
			case DBTYPE_UI4:
			case DBTYPE_UI2: {
				return new OlapUnsignedIntegerMdxCellPropertyValue(this, expression, value);
			}
			default: {
				// Any other XMLA type cannot be built from an expression and is rejected.
				throw new CdProgrammingException("Inconsistent property [" + name + "] [" + "xmlaType:" + xmlaType + "]");
			}
		}
	}

	@Override
	public final boolean equals(final Object o) {
		return this == o;
	}

	@Override
	public final int hashCode() {
		return System.identityHashCode(this);
	}

	@Override
	public String toString() {
		return name;
	}
}
