/*
 * Holds one measure definition that is bound to XML. A measure has a name, an aggregation type
 * (SUM by default), an optional rollup hierarchy, cell properties, an empty-is-zero flag and a
 * fact column. Only the column reference, columnRef, is written to XML. The resolved column comes
 * from a constructor or from solveReference, and getKey, getInputValueType and
 * getFactDataTypeDecoration all read that resolved column, so it must be set before they are
 * called. The two JAXB callbacks make sure a UUID is present and carry cell properties over from
 * their older attribute form.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.validation.OlapBuilderMeasureValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.builder.type.OlapBuilderColumnDecorationType;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapAggregationType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "measure")
public class OlapBuilderMeasure implements IOlapBuilderMeasureDef, IOlapBuilderJaxbListener {

	/**
	 * Each constant pairs this class with a field-name string, so renaming a field means changing
	 * its string here. COLUMN names columnRef, the serialized reference, not the resolved column,
	 * and SELECTED names a transient field.
	 */
	@SuppressWarnings("all") public static final CdProperty UUID = new CdReadWriteProperty(OlapBuilderMeasure.class, "uuid");
	@SuppressWarnings("all") public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderMeasure.class, "name");
	@SuppressWarnings("all") public static final CdProperty ROLLUP_HIERARCHY = new CdReadWriteProperty(OlapBuilderMeasure.class, "rollupHierarchy");
	@SuppressWarnings("all") public static final CdProperty COLUMN = new CdReadWriteProperty(OlapBuilderMeasure.class, "columnRef");
	@SuppressWarnings("all") public static final CdProperty AGGREGATION_TYPE = new CdReadWriteProperty(OlapBuilderMeasure.class, "aggregationType");
    @SuppressWarnings("all") public static final CdProperty EMPTY_IS_ZERO = new CdReadWriteProperty(OlapBuilderMeasure.class, "emptyIsZero");
	@SuppressWarnings("all") public static final CdProperty CELL_PROPERTIES = new CdReadWriteProperty(OlapBuilderMeasure.class, "cellProperties");
	@SuppressWarnings("all") public static final CdProperty SELECTED = new CdReadWriteProperty(OlapBuilderMeasure.class, "selected");

	/*
	 * Storage
	 */

	@XmlAttribute(name = "uuid", required = true)
	private String uuid = java.util.UUID.randomUUID().toString();

	@XmlAttribute(required = true)
	private String name;

	@Nullable
	@XmlElement(name = "rollupHierarchy", required = false)
	private String rollupHierarchy;

	/**
	 * This is the part of the column link that survives marshalling; the column field below is
	 * rebuilt from it by solveReference.
	 */
	@XmlElement(name = "dataColumn", required = true)
	private OlapBuilderDataColumnRef columnRef;

	/**
	 * Stays SUM unless a constructor, a setter or the unmarshalled attribute replaces it.
	 */
	@XmlAttribute(required = true)
	private OlapAggregationType aggregationType = OlapAggregationType.SUM;

	/**
	 * Set only by the four-argument constructor or read from XML; while it is null,
	 * getFactDataType falls back to the resolved column's type.
	 */
	@Nullable
	@XmlAttribute	(required = false)
	private OlapBuilderInputType factDataType;		/* unmarshalled value */

	/**
	 * Older attribute form of the cell properties. afterUnmarshal copies it into cellProperties
	 * when the element is absent, and beforeMarshal clears it so that only the element is written.
	 */
	@Nullable
	@XmlAttribute	(name = "cellProperties", required = false)
	private String _cellProperties;					/* unmarshalled value */

	@Nullable
	@XmlElement		(name = "cellProperties", required = false)
	private String cellProperties;

	/**
	 * Boxed so that an absent XML element stays null, which emptyIsZero() reads as false.
	 */
	@Nullable
    @XmlElement		(name = "emptyIsZero")
    private Boolean emptyIsZero;

	/*
	 * Linkage
	 */

	@XmlTransient private IOlapBuilderDataColumnDef column;				/* fact table column */
	/**
	 * Set only by the four-argument constructor; it is transient, so it reads false after
	 * unmarshalling.
	 */
	@XmlTransient private boolean isManyToManyMember;
	/**
	 * Boxed and not serialized: null, the default, reads as false in isSelected, while proto sets
	 * it to true.
	 */
	@XmlTransient private Boolean selected;

	/*
	 * Factories
	 */

	public boolean isSelected() {

		return selected != null && selected.booleanValue();
	}

	public void setSelected(boolean selected) {

		this.selected = selected;
	}

	@SuppressWarnings("all")
	public static IOlapBuilderMeasureDef proto() {

		// The prototype carries no UUID; beforeMarshal generates one if the prototype is ever
		// marshalled.
		OlapBuilderMeasure proto = new OlapBuilderMeasure();
		proto.uuid = null;
		proto.selected = true;
		return proto;
	}

	@Override public IOlapBuilderMeasureDef setupForEmptyModel() {

		return this;
	}

	public OlapBuilderMeasure() {

	}

	public OlapBuilderMeasure(String name, OlapAggregationType aggregationType, OlapBuilderInputType factDataType, boolean isManyToMany) {

		// Builds a fresh column from the input type, using the type's name and the measure name.
		// factDataType is assigned only after delegating, because the delegated constructor leaves
		// it unset.
		this(name, aggregationType, new OlapBuilderDataColumn(factDataType, factDataType.getName(), name));
		this.factDataType = factDataType;
		this.isManyToManyMember = isManyToMany;
	}

	public OlapBuilderMeasure(String name, OlapAggregationType aggregationType) {

		// With no column given, the measure gets a double column named after the measure itself.
		this(name, aggregationType, OlapBuilderDataColumn.createDoubleColumn(name));
	}

	public OlapBuilderMeasure(String name, OlapAggregationType aggregationType, IOlapBuilderDataColumnDef column) {

		this(name, aggregationType, column, (String)null);
	}

	public OlapBuilderMeasure(String name, OlapAggregationType aggregationType, IOlapBuilderDataColumnDef column, @Nullable String cellProperties) {

		this(name, aggregationType, null, column, cellProperties);
	}

	public OlapBuilderMeasure(String name, OlapAggregationType aggregationType, @Nullable String rollupHierarchy, IOlapBuilderDataColumnDef column, @Nullable String cellProperties) {

		this.name = name;
		this.aggregationType = aggregationType;
		this.rollupHierarchy = rollupHierarchy;
		this.cellProperties = cellProperties;

		this.column = column;
		// column and columnRef are set together, so the measure works at once without
		// solveReference and still serializes its link.
		this.columnRef = OlapBuilderDataColumnRef.asRef(column);
	}

	/*
	 * XML binding management
	 */

	@Override public void beforeMarshal() {

		this._cellProperties = null;					/* ensure this value is null to avoid this field to be marshalled */

		// Covers instances whose uuid was cleared, such as the one proto returns.
		if (uuid == null)
			uuid = java.util.UUID.randomUUID().toString();
	}

	@Override public void afterUnmarshal() {

		/* backward compatibility: the cell properties were formerly serialized as an attribute */
		if (cellProperties == null)
			this.cellProperties = _cellProperties;

		// A document without a uuid gets a new random one on every load, so its id differs from
		// one load to the next.
		if (uuid == null)
			uuid = java.util.UUID.randomUUID().toString();
	}

	/*
	 * Data-driven UI management
	 */

	@Override public String getKey() {

		// The key is the resolved column's name, so column must be set, either by a constructor or
		// by solveReference.
		return getColumn().getName();
	}

	@Override public OlapBuilderInputType getFactDataType() {

		// Example: a measure loaded without a factDataType attribute, whose column resolves to a
		// double column, reports that column's type.
		return factDataType == null ? getInputValueType() : factDataType;
	}

	@Override @Nullable public OlapBuilderColumnDecorationType getFactDataTypeDecoration() {

		// Reads the column field directly, so it has the same requirement as getKey that the
		// column be resolved first.
		return column.getDecorationType();
	}


	/*
	 * IOlapBuilderMeasureDef interface implementation
	 */

	@Override public String getUUID() {

		return uuid;
	}

	@Override public String getName() {

		return name;
	}

	@Override public void setName(String name) {

		this.name = name;
	}

	@Override public @Nullable String getRollupHierarchy() {

		return rollupHierarchy;
	}

	public void setRollupHierarchy(@Nullable String rollupHierarchy) {

		this.rollupHierarchy = rollupHierarchy;
	}

	@Override public OlapBuilderInputType getInputValueType() {

		return getColumn().getType();
	}

	@Override public OlapAggregationType getAggregationType() {

		return aggregationType;
	}

	public void setAggregationType(OlapAggregationType aggregationType) {

		this.aggregationType = aggregationType;
	}

	@Override public boolean emptyIsZero() {

		return emptyIsZero != null && emptyIsZero.booleanValue();
	}

	public void setColumnRef(OlapBuilderDataColumnRef columnRef) {

		this.columnRef = columnRef;
	}

	@Override public IOlapBuilderDataColumnDef getColumn() {

		return column;
	}

	@Override public @Nullable String getCellProperties() {

		return cellProperties;
	}

	public void setCellProperties(@Nullable String cellProperties) {

		this.cellProperties = cellProperties;
	}

	/*
	 * Factory backend interface implementation
	 */

	@Override public void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataTable) {

		// Replaces column with the one found for columnRef in dataTable. setColumnRef changes only
		// the reference, so this must run again afterwards for column to follow.
		column = referenceSolver.getColumn(dataTable, columnRef);
	}

	@Override public boolean isManyToManyMember() {

		return isManyToManyMember;
	}

	@Override public OlapBuilderValidator<IOlapBuilderBaseFactsDef, IOlapBuilderMeasureDef> getValidator() {

		// Returns a new validator instance on each call.
		return new OlapBuilderMeasureValidator();
	}

	@Override public String getContextVisualId() {

		return name;
	}

	@Override public String toString() {

		return name;
	}
}
