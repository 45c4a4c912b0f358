/*
 * Holds a named set bound to XML, made of a name and a formula, and writes it out as a CREATE
 * STATIC SET statement. The formula is read from either an attribute (the older form) or an
 * element. afterUnmarshal prefers the element, and beforeMarshal clears the attribute copy so that
 * only the element is written.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.iccube.builder.model.def.IOlapBuilderNamedSetDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "namedSet")
public class OlapBuilderNamedSet implements IOlapBuilderNamedSetDef, IOlapBuilderJaxbListener {

	@SuppressWarnings("all") public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderNamedSet.class, "name");
	@SuppressWarnings("all") public static final CdProperty FORMULA = new CdReadWriteProperty(OlapBuilderNamedSet.class, "formula");

	/*
	 * Storage
	 */

	@XmlAttribute(required = true, name = "name")
	private String name;

	/**
	 * Filled only by unmarshalling. It is copied into formula when no formula element was present.
	 */
	@XmlAttribute(required = true, name = "formula")	private String _formula;			/* unmarshalled value */
	@XmlElement	 (required = true, name = "formula")	private String formula;

	/*
	 * Factories
	 */

	public OlapBuilderNamedSet() {

	}

	public OlapBuilderNamedSet(String name, String formula) {

		this.name = name;
		this.formula = formula;
	}

	/*
	 * XML binding management
	 */

	@Override public void beforeMarshal() {

		_formula = null;			/* ensure this value is null to avoid this field to be marshalled */
	}

	@Override public void afterUnmarshal() {

		// When both forms are present, the element wins and the attribute value is dropped.
		if (formula == null)
			formula = _formula;
	}

	/*
	 * Data-driven UI management
	 */

	@Override public String getName() {

		return name;
	}

	public void setName(String name) {

		this.name = name;
	}

	@Override public String getFormula() {

		return formula;
	}

	public void setFormula(String formula) {
	
		this.formula = formula;
	}

	/*
	 * IOlapBuilderNamedSetDef interface implementation
	 */

	@Override public OlapBuilderValidator<IOlapBuilderSchemaDef, IOlapBuilderNamedSetDef> getValidator() {

		// Throws on every call instead of returning a validator, so no caller may ask a named set
		// for one.
		throw new RuntimeException("internal error: inconsistent call to this validator");
	}

	@Override public String getContextVisualId() {

		// The set's name serves as its visual id in validation context.
		return name;
	}

	@Override public void asCreateStatement(StringBuilder sb) {

		// Appends "CREATE STATIC SET <name> AS <formula>" followed by a newline. Name and formula
		// are inserted as they are.
		sb.append("CREATE STATIC SET ").append(name).append(" AS ").append(formula).append("\n");
	}
}
