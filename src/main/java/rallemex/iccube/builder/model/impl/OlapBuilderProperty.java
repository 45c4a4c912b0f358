/*
 * Holds a named property that is bound to XML. It is backed either by a data column, serialized as
 * a reference and resolved by solveReference, or by an attribute, whose type is copied and which
 * has no column. isAttribute tells the two apart by whether type is set. getPropertyType returns
 * the attribute type, or else the resolved column's type.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.validation.OlapBuilderPropertyValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "property")
public class OlapBuilderProperty implements IOlapBuilderPropertyDef {

	@SuppressWarnings("all")	public static final CdProperty NAME		= new CdReadWriteProperty(OlapBuilderProperty.class, "name");
	@SuppressWarnings("all")	public static final CdProperty COLUMN	= new CdReadWriteProperty(OlapBuilderProperty.class, "propertyColumnRef");

	/*
	 * Storage
	 */

	@XmlAttribute(required = true, name = "name")
	private String name;

	/**
	 * The serialized column link; it stays null for properties built from an attribute.
	 */
	@XmlElement(name = "column", required = true)
	private OlapBuilderDataColumnRef propertyColumnRef;

	/*
	 * Linkage
	 */

	@XmlTransient private IOlapBuilderDataColumnDef propertyColumn;
	/**
	 * Not serialized and set only by the attribute constructor, so every unmarshalled property is
	 * column-backed.
	 */
	@XmlTransient private OlapBuilderInputType type;

	/*
	 * Factories
	 */

	public OlapBuilderProperty() {

	}

	public OlapBuilderProperty(String name, IOlapBuilderDataColumnDef propertyColumn) {

		this.name = name;
		this.propertyColumn = propertyColumn;
		this.propertyColumnRef = OlapBuilderDataColumnRef.asRef(propertyColumn);
	}

	public OlapBuilderProperty(IOlapBuilderAttributeDef attributeDef) {

		this.name = attributeDef.getName();
		// Leaves propertyColumn and propertyColumnRef null, so the property relies on type alone.
		this.type = attributeDef.getType();
	}

	/*
	 * Data-driven UI management
	 */

	@Override public OlapBuilderInputType getPropertyType() {

		// For a column-backed property this needs propertyColumn set, either by the constructor or
		// by solveReference.
		return type != null ? type : propertyColumn.getType();
	}

	@Override public boolean isAttribute() {

		return type != null;
	}

	@Override public String getName() {

		return name;
	}

	@Override public boolean isAutoExportedToReportingMF() {

		// A case-sensitive prefix test: "ic3auto_color" returns true and "Ic3auto_color" returns
		// false. name must not be null.
		return name.startsWith("ic3auto_");
	}
	/*
	 * Factory backend interface implementation
	 */

	@Override public IOlapBuilderDataColumnDef getPropertyColumn() {

		return propertyColumn;
	}

	@Override public String toString() {

		return name;
	}

	@Override public String getContextVisualId() {

		return name;
	}

	/*
	 * Factory backend management
	 */

	public static IOlapBuilderPropertyDef createProperty(String name, IOlapBuilderDataColumnDef column) {

		return new OlapBuilderProperty(name, column);
	}

	/*
	 * Property backend interface implementation
	 */

	@Override public void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataView) {

		// Replaces propertyColumn with the column found for propertyColumnRef in dataView.
		propertyColumn = referenceSolver.getColumn(dataView, propertyColumnRef);
	}

	@Override public OlapBuilderValidator getValidator() {

		// Returns a new validator on each call, declared with the raw OlapBuilderValidator type.
		return new OlapBuilderPropertyValidator<>();
	}
}
