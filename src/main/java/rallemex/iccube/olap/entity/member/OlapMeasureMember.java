/*
 * Models one measure on a measures-dimension level. It keeps the measure's name, cube data type,
 * hierarchy aggregation type and measure group, and builds captions, descriptions, unique names
 * and display folders from its own cell properties or from the schema localization. Three things
 * are resolved on first use and then cached: the shallow size estimate, the cluster measure
 * references (found in the schema's cluster definition by cube and measure name) and the fact
 * manager (found through the schema). When the aggregation type asks for no-empty aggregation, the
 * constructor builds a companion NO_EMPTY measure; otherwise the member is its own companion.
 * User-defined properties live in a concurrent map, and an optional table-aggregator factory gives
 * a fresh aggregator on each request.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.olap.OlapEntityType;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cluster.shared.schema.S_CubeDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureIndex;
import rallemex.iccube.cluster.shared.schema.S_MeasureRef;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEntityVarType;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.iccube.olap.entity.properties.cell.OlapStringMdxCellPropertyValue;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.facts.aggregation.table.IOlapFactTableAggregator;
import rallemex.iccube.olap.eval.facts.aggregation.table.IOlapFactTableAggregatorFactory;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.facts.IOlapFactMeasureGroupManagerForEval;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.localization.OlapSchemaLocalization;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class OlapMeasureMember extends OlapTerminalMember implements IOlapMeasure {
	public static final String FRIENDLY_NAME = "measure";

	/**
	 * Size estimate shared by every instance of exactly this class; -1 means it has not been
	 * computed yet. Subclasses declare their own field, so each class keeps its own value.
	 */
	private static long SHALLOW_SIZE_OF = -1;

	//=============================================================================================
	// Fields
	//=============================================================================================

	protected final String name;
	protected final OlapAggregationType hierarchyAggregationType;
	protected final OlapBuilderInputType cubeDataType;
	/**
	 * Fixed in the constructor: the aggregation type decides whether its output scalar is a
	 * double, given whether the cube data type is float/double.
	 */
	protected final boolean emptyIsZeroAsDouble;

	private final S_MeasureIndex index;
	private final IOlapBuilderBaseFactsDef measureGroup;
	/**
	 * Either a separate measure with NO_EMPTY aggregation or this very instance, depending on the
	 * aggregation type; asNoEmptyMeasure returns it unchanged.
	 */
	private final OlapMeasureMember asNoEmptyMeasure;
	/**
	 * Concurrent map so lookups and writes from several threads need no extra locking; the map
	 * rejects null names and null values with NullPointerException.
	 */
	private final Map<String, OlapScalarEntity> properties = new ConcurrentHashMap<>();

	protected boolean emptyIsZero;
	/**
	 * Volatile so a lazily resolved array written by one thread is visible to others; the vector
	 * subclass stores its per-element array in this same field.
	 */
	protected volatile S_MeasureRef[] measureRefs;

	@Nullable protected OlapCellProperties cellProperties;
	@Nullable private OlapHierarchy rollupHierarchy;
	/**
	 * Volatile for the same lazy-publication reason as measureRefs; it is filled by
	 * getFactManager.
	 */
	private volatile IOlapFactMeasureGroupManagerForEval factsManager;
	@Nullable private IOlapFactTableAggregatorFactory tableAggregator;
	private OlapMember parent;

	//=============================================================================================
	// Construction
	//=============================================================================================

	protected OlapMeasureMember(OlapLevel level, S_MeasureIndex index, String name,
								IOlapBuilderBaseFactsDef measureGroup, OlapBuilderInputType cubeDataType, OlapAggregationType hierarchyAggregationType,
								boolean emptyIsZero, @Nullable OlapNoEmptyMeasureMemberFactory factory) {
		// Only the level goes to the terminal-member superclass; the parent is kept in this
		// class's own field and set later through setParent.
		super(null, level, null, null);

		this.index = index;
		this.name = name;
		this.measureGroup = measureGroup;
		this.cubeDataType = cubeDataType;
		this.hierarchyAggregationType = hierarchyAggregationType;
		this.emptyIsZero = emptyIsZero;
		this.emptyIsZeroAsDouble = hierarchyAggregationType.outputScalarTypeIsDouble(cubeDataType.isFloatDouble());

		// The companion reads level, index, group, data type and empty-is-zero through getters, so
		// those fields must be assigned above before this step; it is named after this member's
		// log name.
		if (hierarchyAggregationType.useNoEmptyAggregation()) {
			// With no factory the companion is a plain OlapMeasureMember built with a null
			// factory; with a factory, the factory picks the concrete companion type.
			if (factory == null) {
				asNoEmptyMeasure = new OlapMeasureMember(getLevel(), getMeasureIndex(),
						ONames.name4Log(this),
						getMeasureGroup(),
						getCubeDataType(),
						OlapAggregationType.NO_EMPTY, isEmptyIsZero(),
						null);
			} else {
				asNoEmptyMeasure = factory.create(getLevel(), getMeasureIndex(),
						ONames.name4Log(this),
						getMeasureGroup(),
						getCubeDataType(),
						OlapAggregationType.NO_EMPTY, isEmptyIsZero());
			}
		} else {
			asNoEmptyMeasure = this;
		}
	}

	@Override protected long shallowSizeOf() {
		// Computes the estimate on the first call and stores it in the static field, so later
		// instances of this class reuse it without measuring again.
		return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
	}

	@Override public OlapEntityVarType getVarType() {
		return OlapEntityVarType.MEASURE;
	}
	@Override public OlapEntityVarType getValType() {
		// The value type follows the cube data type, while the variable type is always MEASURE.
		OlapBuilderInputType dataType = getCubeDataType();
		return OlapEntityVarType.fromInputType(dataType);
	}

	/**
	 * Regular measures answer true; the vector subclass overrides this to false.
	 */
	public boolean isRegular() {
		return true;
	}

	//=============================================================================================
	// Properties (Cell)
	//=============================================================================================

	public void addCellProperty(OlapStringMdxCellPropertyValue cellPropertyValue) {
		// The container is created only when the first value is added. Until then, isCached,
		// captions, descriptions and cell property lookups treat the missing container as null.
		if (cellProperties == null) {
			cellProperties = new OlapCellProperties();
		}
		cellProperties.addCellPropertyValue(cellPropertyValue);
	}

	/**
	 * Returns null rather than false when no cell properties exist, so callers can tell an
	 * unspecified setting from an explicit one.
	 */
	@Nullable public Boolean isCached() {
		return cellProperties != null
				? cellProperties.isCached()
				: null;
	}

	//=============================================================================================
	// Tree Navigation
	//=============================================================================================

	@Override protected boolean useDataHandler() {
		return false;
	}

	/**
	 * Null until setParent has been called.
	 */
	@Override @Nullable public OlapMember getParent() {
		return parent;
	}

	@Override protected void setParent(OlapMember parent) {
		this.parent = parent;
	}

	//=============================================================================================
	// Naming
	//=============================================================================================

	@Override public String getName(OlapNameContext nameContext) {
		return nameContext.getMemberName(this, this.name);
	}

	//=============================================================================================
	// Naming (NXP)
	//=============================================================================================

	@Nullable @Override protected String doGetCaption(Locale locale) {
		// Caption order: a non-blank cell-property caption for the locale wins; otherwise the
		// schema localization's measure caption is used, and that may itself be null.
		if (cellProperties != null) {
			String myCaption = cellProperties.getCaption(locale);
			if (CdStringUtils.isNotNullAndNotBlank(myCaption)) {
				return myCaption;
			}
		}

		OlapSchema schema = getDimension().getSchema();
		OlapSchemaLocalization localization = schema.getLocalization();
		return localization.getMeasureCaption(locale, this);
	}

	/**
	 * Description order is the reverse of the caption order: localization first, then the
	 * cell-property description, and null otherwise. A blank string counts as absent at both
	 * steps.
	 */
	@Override @Nullable public String getDescription(Locale locale) {
		OlapSchema schema = getDimension().getSchema();
		OlapSchemaLocalization localization = schema.getLocalization();
		String descriptionL = localization.getMeasureDescription(locale, this);
		if (CdStringUtils.isNotNullAndNotBlank(descriptionL)) {
			return descriptionL;
		}

		String caption = ((cellProperties != null) ? cellProperties.getDescription(locale) : null);
		if (CdStringUtils.isNotNullAndNotBlank(caption)) {
			return caption;
		}

		return null;
	}

	//=============================================================================================
	// Dataset Keys
	//=============================================================================================

	@Override public OlapMemberKey getKey() {
		// Measures carry no key, so the key and the key value are both the shared no-value
		// singleton.
		return OlapNoValueMemberKey.INSTANCE;
	}
	@Override public Comparable getKeyValue() {
		return OlapNoValueMemberKey.INSTANCE;
	}

	//=============================================================================================
	// Behaviour to be customized for some implementations
	//=============================================================================================

	@Override public boolean isMeasure() {
		return true;
	}
	@Override public OlapMeasureMember getMeasureMember() {
		return this;
	}

	//=============================================================================================
	// Measure facilities
	//=============================================================================================

	public OlapBuilderInputType getCubeDataType() {
		return cubeDataType;
	}

	@Override @Nullable public String getDisplayFolder(Locale locale, OlapNameContext context) {
		// Passes the display folder from the cell properties, or null when there are none, to the
		// inherited overload.
		return getDisplayFolder(locale, context, (cellProperties != null) ? cellProperties.getDisplayFolder() : null);
	}

	@Override public String getMeasureGroupName() {
		return measureGroup.getMeasureGroupName();
	}
	@Override public String getMeasureGroupNameForPermissions() {
		return measureGroup.getMeasureGroupName();
	}
	/**
	 * Falls back to the raw measure group name when localization returns a null or blank caption
	 * for this cube and group.
	 */
	public String getMeasureGroupCaption(Locale locale, OlapNameContext nameContext) {
		OlapSchema schema = getDimension().getSchema();
		OlapSchemaLocalization localization = schema.getLocalization();
		OlapCube cube = getCube();
		String measureGroupName = getMeasureGroupName();
		String caption = localization.getMeasureGroupCaption(locale, cube, measureGroupName);
		if (CdStringUtils.isNullOrBlank(caption)) {
			return measureGroupName;
		}
		return caption;
	}
	public IOlapBuilderBaseFactsDef getMeasureGroup() {
		return measureGroup;
	}

	public S_MeasureIndex getMeasureIndex() {
		return index;
	}

	@Override public OlapAggregationType getHierarchyAggregationType() {
		return hierarchyAggregationType;
	}
	@Nullable public OlapHierarchy getRollupHierarchy() {
		return rollupHierarchy;
	}
	public void setRollupHierarchy(@Nullable OlapHierarchy rollupHierarchy) {
		this.rollupHierarchy = rollupHierarchy;
	}

	public boolean isEmptyIsZero() {
		return emptyIsZero;
	}

	//=============================================================================================
	// Properties
	//=============================================================================================

	@Nullable public OlapScalarEntity setPropertyValue(String name, OlapScalarEntity value) {
		// Returns the value previously stored under the name, or null if there was none.
		return properties.put(name, value);
	}

	@Nullable @Override protected OlapScalarEntity doGetPropertyValue(@Nullable OlapMemberFilter memberFilter,
													   String propertyName) {
		return properties.get(propertyName);
	}
	@Override public boolean hasUserDefinedProperty(String propName) {
		// A property counts as user-defined only if it is present in this member's own map.
		return properties.get(propName) != null;
	}

	@Nullable @Override public OlapCellProperties getCellProperties() {
		return cellProperties;
	}
	public void setCellProperties(@Nullable OlapCellProperties cellProperties) {
		this.cellProperties = cellProperties;
	}

	@Nullable @Override public OlapCellPropertyValue getCellPropertyValue(OlapCellProperty property) {
		return (cellProperties != null)
				? cellProperties.getCellPropertyValue(property)
				: null;
	}

	//=============================================================================================
	// Extras
	//=============================================================================================

	@Override public String getUniqueName(OlapNameContext nameContext) {
		// Built as the dimension unique name + ".[" + escaped member name + "]". For example, if
		// the dimension's unique name is [Measures] and the name is Sales, the result is
		// [Measures].[Sales]. getUniqueNameWithoutKeys builds the same string because measures
		// have no keys.
		return getDimension().getUniqueName(nameContext) + ".[" + CdMdxUtils.escape(this.getName(nameContext)) + "]";
	}

	@Override public OlapMemberUniqueNameType getUniqueNameType() {
		return OlapMemberUniqueNameType.X_MEASURE;
	}

	@Override public String getUniqueNameWithoutKeys(OlapNameContext nameContext) {
		return getDimension().getUniqueName(nameContext) + ".[" + CdMdxUtils.escape(getName(nameContext)) + "]";
	}

	@Override public OlapEntityType getEntityType() {
		return OlapEntityType.MEASURE;
	}

	@Override public String getFriendlyTypeName() {
		return FRIENDLY_NAME;
	}

	//=============================================================================================
	// Measure Kind
	//=============================================================================================

	public OlapMeasureMember asNoEmptyMeasure() {
		return asNoEmptyMeasure;
	}

	//=============================================================================================
	// Cluster stuff
	//=============================================================================================

	public S_MeasureRef[] getClusterRefs() {
		// Check-then-set without a lock. Concurrent first calls may each resolve the array, and
		// whichever write comes last is kept.
		if (measureRefs == null) {
			measureRefs = resolveClusterMeasureRefs();
		}
		return measureRefs;
	}
	private S_MeasureRef[] resolveClusterMeasureRefs() {
		// A regular measure always resolves to exactly one cluster reference.
		return new S_MeasureRef[] { resolveClusterMeasureRef() };
	}
	/**
	 * Protected so the vector subclass can resolve each element one by one. The path runs schema →
	 * cluster schema def → cube def (by the cube's NameX) → measure def (by this member's NameX) →
	 * ref. The cast throws ClassCastException if the dimension is not a measures dimension.
	 */
	protected S_MeasureRef resolveClusterMeasureRef() {
		OlapMeasuresDimension dimension = (OlapMeasuresDimension) getDimension();
		OlapSchema schema = dimension.getSchema();
		S_SchemaDef schemaDef = schema.getClusterSchemaDef();
		OlapCube cube = dimension.getCube();
		String cubeName = cube.getNameX();
		S_CubeDef cubeDef = schemaDef.resolveCube(cubeName);
		S_MeasureDef def = cubeDef.getMeasure(getNameX());
		S_MeasureRef ref = def.getRef();
		return ref;
	}

	//=============================================================================================
	// Facts manager facility
	//=============================================================================================

	@Nullable public OlapFactMeasureGroupBaseManager getMeasureGroupForNonEmptyBehavior() {
		// Returns the fact manager only when it is an OlapFactMeasureGroupBaseManager; any other
		// manager type gives null.
		IOlapFactMeasureGroupManagerForEval facts = getFactManager();
		if (facts instanceof OlapFactMeasureGroupBaseManager) {
			return (OlapFactMeasureGroupBaseManager) facts;
		}
		return null;
	}

	public IOlapFactMeasureGroupManagerForEval getFactManager() {
		// Same lazy pattern as getClusterRefs: the schema is asked once for this measure's
		// manager, and the result is cached.
		if (this.factsManager == null) {
			this.factsManager = resolveFactManager();
		}
		return this.factsManager;
	}

	private IOlapFactMeasureGroupManagerForEval resolveFactManager() {
		OlapSchema schema = getDimension().getSchema();
		IOlapFactMeasureGroupManagerForEval factManager = schema.getFactManager(this);
		return factManager;
	}

	@Override public boolean existAllways() {
		return true;
	}

	public boolean measureHasNullsInFactColumns() {
		// Delegates to the fact manager, which causes it to be resolved on first use.
		return getFactManager().measureHasNullsInFactColumns(this);
	}

	//=============================================================================================
	// Table aggregation facility
	//=============================================================================================

	@Nullable public IOlapFactTableAggregator getTableAggregator() {
		// Each call asks the factory for a new aggregator, so callers never share aggregator
		// state. Returns null when no factory is set.
		return (tableAggregator == null) ? null : tableAggregator.newInstance();
	}

	public void setTableAggregator(IOlapFactTableAggregatorFactory tableAggregator) {
		this.tableAggregator = tableAggregator;
	}

	public boolean hasTableAggregation() {
		// The vector subclass refuses any element measure for which this returns true.
		return tableAggregator != null;
	}
}
