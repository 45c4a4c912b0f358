/*
 * Describes a multi-level dimension mapped to the multiLevelDimension XML element, whose
 * attributes configure dynamically generated hierarchies and an optional generated parent-child
 * hierarchy. The settings are held as raw strings plus one boolean and are not interpreted here.
 * createBuilder takes the builder produced by the tabular superclass, passes every one of these
 * settings to OlapBuilderDynamicHierarchies.build and attaches the result to that same builder.
 * Hierarchies of this dimension are always OlapBuilderMultiLevelHierarchy, and checking goes
 * through a dedicated multi-level validator.
 */
package rallemex.iccube.builder.model.impl.dimension;

import rallemex.common.collection.CdSingleItemList;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.builders.dimension.OlapBuilderDimensionBuilder;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.iccube.builder.model.validation.OlapBuilderMultiLevelDimensionValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * Each CdProperty key string below is identical to the name of the field holding its value,
 * including the parenChild spelling. All settings except includeUsedColumn are strings, so their
 * meaning is decided only after createBuilder hands them on.
 */
@XmlRootElement(name = "multiLevelDimension")
public class OlapBuilderMultiLevelDimension
		extends OlapBuilderTabularDataBasedDimension<OlapBuilderMultiLevelHierarchy> {
	/** Used columns */
	public static final CdProperty INCLUDE_USED_COLUMN = new CdReadWriteProperty(OlapBuilderMultiLevelDimension.class,
			"includeUsedColumn");

	/** Dynamic hierarchy is column name */
	public static final CdProperty DYN_HIER_IS_COLUMN = new CdReadWriteProperty(OlapBuilderMultiLevelDimension.class,
			"dynHierIsColumn");
	/** Dynamic hierarchy name */
	public static final CdProperty DYN_HIER_NAME = new CdReadWriteProperty(OlapBuilderMultiLevelDimension.class,
			"dynHierName");
	/** Dynamic hierarchy caption */
	public static final CdProperty DYN_HIER_CAPTION = new CdReadWriteProperty(OlapBuilderMultiLevelDimension.class,
			"dynHierCaption");
	/** Dynamic hierarchy level name */
	public static final CdProperty DYN_HIER_LEVEL_NAME = new CdReadWriteProperty(OlapBuilderMultiLevelDimension.class,
			"dynHierLevelName");
	/** Dynamic hierarchy is key column name */
	public static final CdProperty DYN_HIER_IS_KEY = new CdReadWriteProperty(OlapBuilderMultiLevelDimension.class,
			"dynHierIsKey");
	/** Dynamic hierarchy is order column name */
	public static final CdProperty DYN_HIER_IS_ORDER = new CdReadWriteProperty(OlapBuilderMultiLevelDimension.class,
			"dynHierIsOrder");
	/** Dynamic hierarchy order by */
	public static final CdProperty DYN_HIER_IS_ORDER_BY_NAME = new CdReadWriteProperty(
			OlapBuilderMultiLevelDimension.class, "dynHierIsOrderByName");
	/** Dynamic hierarchy order by desc column name */
	public static final CdProperty DYN_HIER_IS_ORDER_DESC = new CdReadWriteProperty(OlapBuilderMultiLevelDimension.class,
			"dynHierIsOrderDesc");
	/** Dynamic hierarchy ALL member */
	public static final CdProperty DYN_HIER_ALLMEMBER = new CdReadWriteProperty(OlapBuilderMultiLevelDimension.class,
			"dynHierAllMember");
	/** Dynamic hierarchy is property */
	public static final CdProperty DYN_HIER_IS_PROPERTY = new CdReadWriteProperty(OlapBuilderMultiLevelDimension.class,
			"dynHierIsProperty");
	/** Dynamic level is attribute */
	public static final CdProperty DYN_HIER_IS_ATTRIBUTE = new CdReadWriteProperty(OlapBuilderMultiLevelDimension.class,
			"dynHierIsAttribute");
	/** Dynamic level folder */
	public static final CdProperty DYN_FOLDER = new CdReadWriteProperty(OlapBuilderMultiLevelDimension.class,
			"dynFolder");
	/** MISSING dynamic level name */
	public static final CdProperty DYN_MISSING_ATTRIBUTE_NAME = new CdReadWriteProperty(
			OlapBuilderMultiLevelDimension.class, "dynMissingAttributeName");

	// parent child hierarchy
	/** is generated parent child hierarchy */
	public static final CdProperty IS_PARENT_CHILD_HIERARCHY = new CdReadWriteProperty(
			OlapBuilderMultiLevelDimension.class, "isParentChildHierarchy");
	/** parent child hierarchy - ID column */
	public static final CdProperty PARENT_CHILD_IS_ID_COL = new CdReadWriteProperty(OlapBuilderMultiLevelDimension.class,
			"parenChildIsIdCol");
	/** parent child hierarchy - ID key column */
	public static final CdProperty PARENT_CHILD_IS_KEY_COL = new CdReadWriteProperty(
			OlapBuilderMultiLevelDimension.class, "parentChildIsKeyCol");
	/** parent child hierarchy - PARENT ID column */
	public static final CdProperty PARENT_CHILD_IS_PARENT_ID_COL = new CdReadWriteProperty(
			OlapBuilderMultiLevelDimension.class, "parentChildIsParentIdCol");
	/** parent child hierarchy - add ALL member */
	public static final CdProperty DYN_ADD_ALL_MEMBER_TO_PARENT_CHILD = new CdReadWriteProperty(
			OlapBuilderMultiLevelDimension.class, "dynAddAllMemberToParentChild");


	/**
	 * False when the attribute is absent from the XML; the only non-string setting passed to the
	 * dynamic builder.
	 */
	@XmlAttribute(name = "includeUsedColumn")
	private boolean includeUsedColumn;

	@XmlAttribute(name = "dynHierIsColumn")
	private String dynHierIsColumn;
	@XmlAttribute(name = "dynHierIsProperty")
	private String dynHierIsProperty;
	@XmlAttribute(name = "dynHierIsAttribute")
	private String dynHierIsAttribute;
	@XmlAttribute(name = "dynHierName")
	private String dynHierName;
	@XmlAttribute(name = "dynHierCaption")
	private String dynHierCaption;
	@XmlAttribute(name = "dynHierLevelName")
	private String dynHierLevelName;
	@XmlAttribute(name = "dynHierIsKey")
	private String dynHierIsKey;
	@XmlAttribute(name = "dynHierIsOrder")
	private String dynHierIsOrder;
	@XmlAttribute(name = "dynHierIsOrderByName")
	private String dynHierIsOrderByName;
	@XmlAttribute(name = "dynHierIsOrderDesc")
	private String dynHierIsOrderDesc;
	/**
	 * This default survives when the XML omits dynHierAllMember, because the initializer runs
	 * before unmarshalling sets the attributes that are present; the $HierarchyName text is passed
	 * to the dynamic builder unchanged.
	 */
	@XmlAttribute(name = "dynHierAllMember")
	private String dynHierAllMember = "All $HierarchyName";
	@XmlAttribute(name = "dynFolder")
	private String dynFolder;

	@XmlAttribute(name = "dynMissingAttributeName")
	private String dynMissingAttributeName;

	@XmlAttribute(name = "isParentChildHierarchy")
	private String isParentChildHierarchy;
	@XmlAttribute(name = "parenChildIsIdCol")
	private String parenChildIsIdCol;
	@XmlAttribute(name = "dynHierIsKeyCol")
	private String parentChildIsKeyCol;
	@XmlAttribute(name = "parentChildIsParentIdCol")
	private String parentChildIsParentIdCol;
	@XmlAttribute(name = "dynAddAllMemberToParentChild")
	private String dynAddAllMemberToParentChild;


	/**
	 * Limits this dimension to one hierarchy type; a new single-item list is created on every
	 * call.
	 */
	@Override
	public List<Class<? extends IOlapBuilderHierarchyDef>> getPotentialHierarchies() {
		return new CdSingleItemList<>(OlapBuilderMultiLevelHierarchy.class);
	}

	@Override
	public OlapBuilderDimensionBuilder createBuilder(OlapBuilderContext context, OlapDimension olapDimension) {
		// Depends on the superclass returning an OlapBuilderDimensionBuilder; any other builder
		// type makes this cast throw ClassCastException.
		OlapBuilderDimensionBuilder builder = (OlapBuilderDimensionBuilder)super.createBuilder(context,
				olapDimension);
		// All arguments but the first are strings, so the compiler cannot catch two that are
		// swapped. The key column is passed before the ID column, the reverse of the field order,
		// and each position must match what build expects.
		OlapBuilderDynamicHierarchies dynBuilder = OlapBuilderDynamicHierarchies.build(olapDimension, includeUsedColumn,
				dynHierIsColumn, dynHierIsAttribute, dynHierIsProperty, dynHierName, dynHierCaption, dynHierLevelName,
				dynHierIsKey, dynHierIsOrder, dynHierIsOrderByName, dynHierIsOrderDesc, dynHierAllMember, dynFolder,
				dynMissingAttributeName, isParentChildHierarchy, parentChildIsKeyCol, parenChildIsIdCol,
				parentChildIsParentIdCol, dynAddAllMemberToParentChild);
		// The dynamic part is stored on the base builder rather than returned on its own, so
		// callers get a single builder carrying both.
		builder.setDynamicBuilder(dynBuilder);
		return builder;
	}

	/**
	 * Matches the single type listed by getPotentialHierarchies.
	 */
	@Override
	public IOlapBuilderHierarchyDef createEmptyHierarchy() {
		return new OlapBuilderMultiLevelHierarchy();
	}

	@Override
	public OlapBuilderValidator<IOlapBuilderCubeDef, IOlapBuilderDimensionDef<OlapBuilderMultiLevelHierarchy> > getValidator() {
		// A new validator instance is returned on each call.
		return new OlapBuilderMultiLevelDimensionValidator<>();
	}

	/**
	 * Only part of the settings has a getter: includeUsedColumn, dynHierIsProperty,
	 * dynHierIsAttribute, dynHierCaption and dynFolder are private and, within this class, read
	 * only by createBuilder.
	 */
	public String getDynHierIsColumn() {
		return dynHierIsColumn;
	}

	public String getDynHierName() {
		return dynHierName;
	}

	public String getDynHierLevelName() {
		return dynHierLevelName;
	}

	public String getDynHierIsKey() {
		return dynHierIsKey;
	}

	public String getDynHierIsOrder() {
		return dynHierIsOrder;
	}

	public String getDynHierAllMember() {
		// Returns the initializer default when the XML did not set the attribute.
		return dynHierAllMember;
	}

	public String getDynHierIsOrderByName() {
		return dynHierIsOrderByName;
	}

	public String getDynHierIsOrderDesc() {
		return dynHierIsOrderDesc;
	}

	public String getIsParentChildHierarchy() {
		return isParentChildHierarchy;
	}

	public String getParenChildIsIdCol() {
		return parenChildIsIdCol;
	}

	public String getParentChildIsKeyCol() {
		return parentChildIsKeyCol;
	}

	public String getParentChildIsParentIdCol() {
		return parentChildIsParentIdCol;
	}

	public String getDynAddAllMemberToParentChild() {
		return dynAddAllMemberToParentChild;
	}

	public String getDynMissingAttributeName() {
		return dynMissingAttributeName;
	}
}
