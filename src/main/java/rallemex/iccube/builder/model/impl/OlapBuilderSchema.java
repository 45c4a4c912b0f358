/*
 * Holds one OLAP schema definition that JAXB reads from and writes to XML. It carries the schema's
 * attributes and settings, its lists of data sources, views, dimensions, cubes, perspectives and
 * links, and its localization, colors and single MDX script. Many settings have three accessors: a
 * raw name_() getter that returns the stored field, possibly null; a name_(value) setter that
 * stores and returns its argument; and a plain getter that, for several nullable fields,
 * substitutes a default. JAXB calls afterUnmarshal after a document is read, which maps legacy
 * elements onto current fields, builds or extends the script and transforms data sources and
 * views. beforeMarshal nulls those legacy fields again so they are not written back.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.xml.CdLocaleXmlAdapter;
import rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.iccube.builder.factory.schema.OlapBuilderBaseSchemaDefFactory;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderCalcMemberDef;
import rallemex.iccube.builder.model.def.IOlapBuilderColorsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDiagramTablePositionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderFunctionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderLocalizationDef;
import rallemex.iccube.builder.model.def.IOlapBuilderNamedSetDef;
import rallemex.iccube.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.iccube.builder.model.def.OlapBuilderStoragePolicy;
import rallemex.iccube.builder.model.impl.colors.OlapBuilderColors;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderBaseDimension;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderDataSourceDateTimeFormatKind;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderHierarchyUniqueNameStyle;
import rallemex.iccube.builder.model.impl.localization.OlapBuilderLocalization;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderBaseDataView;
import rallemex.iccube.builder.model.validation.OlapBuilderSchemaValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.builder.type.BackupType;
import rallemex.iccube.builder.type.DistinctCountOptimType;
import rallemex.iccube.builder.type.MemberPropertyConsistencyCheckType;
import rallemex.iccube.builder.type.MembersUpperLowerStrategyType;
import rallemex.iccube.builder.type.NonEmptyCachePersistency;
import rallemex.iccube.builder.type.NonEmptyCachePolicy;
import rallemex.iccube.builder.type.NonEmptyCacheType;
import rallemex.iccube.builder.type.SchemaGarbageCollectorType;

import jakarta.xml.bind.annotation.XmlAccessOrder;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorOrder;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Schema implementation.<br>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "schemaDefinition")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class OlapBuilderSchema implements IOlapBuilderSchemaDef, IOlapBuilderJaxbListener {

  /** incremental load is active only if both this switch and the schema flag are set */
  public static boolean TEST_INCR_LOAD_ACTIVATED = true;

  /**
   * view links.
   */
  @XmlElementRefs({ @XmlElementRef(name = "viewLinks", type = OlapBuilderDataViewLinks.class) })
  private final List<IOlapBuilderDataViewLinksDef> links = new ArrayList<>();
  /**
   * Dimensions in insertion order. hasDimension, getDimensionByName and getDimensionByUUID scan
   * this list, and beforeMarshal hands it to every cube.
   */
  @XmlElementRefs({ @XmlElementRef(name = "dimension", type = OlapBuilderBaseDimension.class) })
  private final List<IOlapBuilderDimensionDef> dimensions = new ArrayList<>();
  /**
   * Cubes in insertion order. migrateCalcMeasures and setScript(script, true) read and clear their
   * calculated measures, and getCube scans them by name or by facts.
   */
  @XmlElementRefs({ @XmlElementRef(name = "cube", type = OlapBuilderCube.class) })
  private final List<IOlapBuilderCubeDef> cubes = new ArrayList<>();
  /**
   * Perspectives in list order, which orderPerspectives can rearrange to follow a list of
   * reference names.
   */
  @XmlElementRefs({ @XmlElementRef(name = "perspectives", type = OlapBuilderPerspective.class) })
  private final List<IOlapBuilderPerspectiveDef> perspectives = new ArrayList<>();
  /** fall back for unknown tags */
  @XmlAnyElement
  private Object fallback;
  /**
   * Schema name, also returned by getContextVisualId and toString.
   */
  @XmlAttribute(required = true)
  private String name;
  @XmlAttribute(required = true)
  private String description;
  @XmlAttribute
  private String group;
  /**
   * Boxed so a missing attribute can be told apart from false. afterUnmarshal fills it from the
   * legacy element _loadOnStartup when the attribute is absent, so after a read it is never null.
   */
  @XmlAttribute(name = "loadOnStartup")
  private Boolean loadOnStartup; // replace _loadOnStartup
  /**
   * Only the stored half of the switch. Both getters AND it with the static
   * TEST_INCR_LOAD_ACTIVATED, so storing true does not by itself enable incremental load.
   */
  @XmlElement(name = "activateIncrementalLoad")
  private boolean activateIncrementalLoad;
  /**
   * Stays true when the element is absent, because JAXB builds the object through the no-argument
   * constructor and keeps field initializers for elements it does not find.
   */
  @XmlElement(name = "useUnknownMembersInFacts")
  private boolean useUnknownMembersInFacts = true;
  /**
   * No default is substituted for this setting: getDistinctCountOptim returns null when the
   * element is absent.
   */
  @XmlElement(name = "distinctCountOptim")
  private DistinctCountOptimType distinctCountOptim;
  /** clean up table columns which are not referenced in dimensions nor facts */
  @XmlElement(name = "autoCleanUpTableColumns")
  private boolean autoCleanUpTableColumns;
  /* accept a space as member name */
  @XmlElement(name = "acceptSpaceAsMemberName")
  private Boolean acceptSpaceAsMemberName;
  /**
   * enable/disable fact partitioning.
   */
  @XmlElement(name = "useFactPartitioning")
  private boolean useFactPartitioning;
  /**
   * Null when absent; callGarbageCollector() then reports SchemaGarbageCollectorType.NONE, while
   * callGarbageCollector_() returns the raw null.
   */
  @XmlElement(name = "callGarbageCollector")
  private SchemaGarbageCollectorType callGarbageCollector;
  /**
   * Nullable. memberPropertyConsistencyCheck() maps null to NONE, and setForFakeSchema copies this
   * value from the factory.
   */
  @XmlElement(name = "memberPropertyConsistencyCheck", required = false)
  @Nullable
  private MemberPropertyConsistencyCheckType memberPropertyConsistencyCheck;
  /**
   * Null when absent; backup() maps null to BackupType.NONE.
   */
  @XmlElement(name = "backup")
  private BackupType backup;
  /**
   * Boxed so absence can be kept. disableAutoAttributes() treats null as false, and both setters
   * store a boxed TRUE or FALSE.
   */
  @XmlElement(name = "disableAutoAttributes")
  private Boolean disableAutoAttributes;
  /**
   * When they are left null, the getters of the three non-empty cache settings fall back to NONE
   * (policy), REGULAR (type) and MEMORY (persistency).
   */
  @XmlElement(name = "nonEmptyCachePolicy")
  private NonEmptyCachePolicy nonEmptyCachePolicy;
  @XmlElement(name = "nonEmptyCacheType")
  private NonEmptyCacheType nonEmptyCacheType;
  @XmlElement(name = "nonEmptyCachePersistency")
  private NonEmptyCachePersistency nonEmptyCachePersistency;
  /**
   * Converted between XML text and Locale by CdLocaleXmlAdapter. The getter applies no default, so
   * callers must handle null.
   */
  @XmlJavaTypeAdapter(CdLocaleXmlAdapter.class)
  @XmlElement(name = "schemaLocalizationFallbackLocale", required = false)
  @Nullable
  private Locale schemaLocalizationFallbackLocale;
  @XmlJavaTypeAdapter(CdLocaleXmlAdapter.class)
  @XmlElement(name = "localeForStringCompare", required = false)
  @Nullable
  private Locale localeForStringCompare;
  /**
   * Legacy flag read only for mapping. When it is TRUE and no storage policy is set,
   * afterUnmarshal turns it into FACTS_IN_FILES and then nulls it. beforeMarshal nulls it as well,
   * so it is not written back.
   */
  @XmlElement(name = "mmapFacts", required = false)
  @Nullable
  private Boolean _mmapFacts; // replaced with OlapBuilderStoragePolicy
  /**
   * Null means unset; getStoragePolicy then returns OlapBuilderStoragePolicy.DEFAULT, while
   * storagePolicy_() returns the raw null.
   */
  @XmlElement(name = "storagePolicy")
  private OlapBuilderStoragePolicy storagePolicy;
  /**
   * Boxed so false can be omitted from the output: beforeMarshal turns an explicit FALSE into
   * null, so only TRUE is written. isCacheTable reads null as false.
   */
  @XmlElement(name = "cacheTable", required = false)
  @Nullable
  private Boolean cacheTable;
  /**
   * Null unless set; getHierarchyUniqueNameStyle falls back to IncludeDimensionName, while the
   * underscore getter returns null.
   */
  @XmlElement(name = "hierarchyUniqueNameStyle")
  private OlapBuilderHierarchyUniqueNameStyle hierarchyUniqueNameStyle;
  /**
   * Null unless set; getDataSourceDateTimeFormatKind falls back to SimpleDateFormat.
   */
  @XmlElement(name = "dataSourceDateTimeFormatKind")
  private OlapBuilderDataSourceDateTimeFormatKind dataSourceDateTimeFormatKind;
  @XmlElement(name = "mergeToSchema", required = false)
  @Nullable
  private String _mergeToSchema; // not used
  /**
   * afterUnmarshal replaces null with FALSE. enableReverseLink compares the field against
   * Boolean.TRUE, so null or FALSE both disable it.
   */
  @XmlElement(name = "reverseLink", required = false)
  @Nullable
  private Boolean reverseLink;
  /**
   * Not final, because afterUnmarshal replaces it with a new list of transformed data sources. A
   * list reference obtained earlier from getDataSources does not see that replacement.
   */
  @XmlElementRef(type = OlapBuilderBaseDataSource.class)
  private List<IOlapBuilderDataSource> datasources = new ArrayList<>();
  /**
   * Not final: setViews and afterUnmarshal each install a new list object.
   */
  @XmlElementRefs({ @XmlElementRef(name = "views", type = OlapBuilderBaseDataView.class) })
  private List<IOlapBuilderDataViewDef> views = new ArrayList<>();
  @XmlElementRefs({ @XmlElementRef(name = "diagramPosition", type = OlapBuilderDiagramTablePosition.class) })
  private List<IOlapBuilderDiagramTablePositionDef> diagramTablePositions = new ArrayList<>();
  /**
   * Created on the first getLocalization call when none was read or set.
   */
  @XmlElementRef(name = "localization", type = OlapBuilderLocalization.class)
  private IOlapBuilderLocalizationDef localization;
  /**
   * Created on the first getColors call when none was read or set.
   */
  @XmlElementRef(name = "colors", type = OlapBuilderColors.class)
  private IOlapBuilderColorsDef colors;
  /* script including functions, calculated members/measures and sets */
  @XmlElementRef(name = "script", type = OlapBuilderScript.class)
  private OlapBuilderScript script;
  /**
   * Legacy element form of loadOnStartup. It is consulted only by afterUnmarshal when the
   * attribute is missing, and it is nulled in beforeMarshal.
   */
  @XmlElement(name = "loadOnStartup")
  private Boolean _loadOnStartup; // replaced with loadOnStartup
  /**
   * Returned as is, possibly null; setForFakeSchema copies it from the factory.
   */
  @XmlElement(name = "membersUpperLowerCaseStrategy")
  private MembersUpperLowerStrategyType membersUpperLowerCaseStrategy;
  /**
   * This legacy list, together with the function and named-set lists below, only feeds the script
   * that afterUnmarshal builds. afterUnmarshal then sets all three to null, and beforeMarshal
   * nulls them too.
   */
  @XmlElementRefs({ @XmlElementRef(name = "calculatedMember", type = OlapBuilderCalcMember.class) })
  private List<IOlapBuilderCalcMemberDef> _calcMembers = new ArrayList<>();
  @XmlElementRefs({ @XmlElementRef(name = "function", type = OlapBuilderFunction.class) })
  private List<IOlapBuilderFunctionDef> _functions = new ArrayList<>();
  @XmlElementRefs({ @XmlElementRef(name = "namedSet", type = OlapBuilderNamedSet.class) })
  private List<IOlapBuilderNamedSetDef> _namedSets = new ArrayList<>();
  /* XML definition file */
  @XmlTransient
  private File xmlFile;

  /**
   * JAXB needs this no-argument constructor. The objects it builds keep the field initializers,
   * such as the empty lists and useUnknownMembersInFacts set to true.
   */
  public OlapBuilderSchema() {
  }

  /**
   * @param name
   * @param description
   * @param group
   */
  public OlapBuilderSchema(String name, String description, String group) {
    // Delegates with autoCleanUpTableColumns and activateIncrementalLoad both false.
    this(name, description, group, false, false);
  }

  /**
   * @param name
   * @param description
   * @param group
   * @param autoCleanUpTableColumns
   * @param activateIncrementalLoad
   */
  public OlapBuilderSchema(String name, String description, String group, boolean autoCleanUpTableColumns,
      boolean activateIncrementalLoad) {
    this.name = name;
    this.description = description;
    this.group = group;
    this.autoCleanUpTableColumns = autoCleanUpTableColumns;
    this.activateIncrementalLoad = activateIncrementalLoad;
  }

  /**
   * @return the xmlFile
   */
  @Override
  @Nullable
  public File getXmlFile() {
    // Null unless setXmlFile was called; the field is transient, so it never comes from the XML
    // itself.
    return xmlFile;
  }

  /**
   * @param xmlFile the xmlFile to set
   */
  public void setXmlFile(File xmlFile) {
    this.xmlFile = xmlFile;
  }

  /**
   * The underscore getter returns the raw field with no default applied.
   */
  public String name_() {
    return this.name;
  }

  /**
   * The underscore setter stores the value and returns it unchanged, so the call can be used
   * inline as an expression.
   */
  public String name_(String name) {
    this.name = name;
    return name;
  }

  @Override
  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String description_() {
    return this.description;
  }

  public String description_(String description) {
    this.description = description;
    return description;
  }

  @Override
  public String getDescription() {
    return this.description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String group_() {
    return this.group;
  }

  public String group_(String group) {
    this.group = group;
    return group;
  }

  @Override
  public String getGroup() {
    return this.group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public boolean activateIncrementalLoad_() {
    // Both flags must hold. For example, a stored true with TEST_INCR_LOAD_ACTIVATED false gives
    // false, and a stored false gives false whatever the switch says.
    return this.activateIncrementalLoad && TEST_INCR_LOAD_ACTIVATED;
  }

  public boolean activateIncrementalLoad_(boolean activateIncrementalLoad) {
    this.activateIncrementalLoad = activateIncrementalLoad;
    return activateIncrementalLoad;
  }

  @Override
  public boolean activateIncrementalLoad() {
    // Same combination as activateIncrementalLoad_(), so the interface view and the underscore
    // view always agree.
    return this.activateIncrementalLoad && TEST_INCR_LOAD_ACTIVATED;
  }

  public void setActivateIncrementalLoad(boolean activateIncrementalLoad) {
    this.activateIncrementalLoad = activateIncrementalLoad;
  }

  public boolean autoCleanUpTableColumns_() {
    return this.autoCleanUpTableColumns;
  }

  public boolean autoCleanUpTableColumns_(boolean autoCleanUpTableColumns) {
    this.autoCleanUpTableColumns = autoCleanUpTableColumns;
    return autoCleanUpTableColumns;
  }

  @Override
  public boolean autoCleanUpTableColumns() {
    return this.autoCleanUpTableColumns;
  }

  public void setAutoCleanUpTableColumns(boolean autoCleanUpTableColumns) {
    this.autoCleanUpTableColumns = autoCleanUpTableColumns;
  }

  public boolean useUnknownMembersInFacts_() {
    return this.useUnknownMembersInFacts;
  }

  public boolean useUnknownMembersInFacts_(boolean useUnknownMembersInFacts) {
    this.useUnknownMembersInFacts = useUnknownMembersInFacts;
    return useUnknownMembersInFacts;
  }

  public boolean isUseUnknownMembersInFacts() {
    return this.useUnknownMembersInFacts;
  }

  public void setUseUnknownMembersInFacts(boolean useUnknownMembersInFacts) {
    this.useUnknownMembersInFacts = useUnknownMembersInFacts;
  }

  public OlapBuilderStoragePolicy storagePolicy_() {
    return this.storagePolicy;
  }

  public OlapBuilderStoragePolicy storagePolicy_(OlapBuilderStoragePolicy storagePolicy) {
    this.storagePolicy = storagePolicy;
    return storagePolicy;
  }

  @Override
  public OlapBuilderStoragePolicy getStoragePolicy() {
    // Callers never see null here, even when storagePolicy_() still returns null.
    return this.storagePolicy == null ? OlapBuilderStoragePolicy.DEFAULT : this.storagePolicy;
  }

  public void setStoragePolicy(OlapBuilderStoragePolicy storagePolicy) {
    this.storagePolicy = storagePolicy;
  }

  public Boolean cacheTable_() {
    return this.cacheTable;
  }

  public Boolean cacheTable_(Boolean cacheTable) {
    this.cacheTable = cacheTable;
    return cacheTable;
  }

  @Override
  public boolean isCacheTable() {
    // Null and FALSE both give false.
    return this.cacheTable != null ? this.cacheTable : false;
  }

  public void setCacheTable(boolean cacheTable) {
    this.cacheTable = cacheTable;
  }

  public OlapBuilderHierarchyUniqueNameStyle hierarchyUniqueNameStyle_() {
    return this.hierarchyUniqueNameStyle;
  }

  public OlapBuilderHierarchyUniqueNameStyle hierarchyUniqueNameStyle_(
      OlapBuilderHierarchyUniqueNameStyle hierarchyUniqueNameStyle) {
    this.hierarchyUniqueNameStyle = hierarchyUniqueNameStyle;
    return hierarchyUniqueNameStyle;
  }

  public OlapBuilderDataSourceDateTimeFormatKind dataSourceDateTimeFormatKind_() {
    return this.dataSourceDateTimeFormatKind;
  }

  public OlapBuilderDataSourceDateTimeFormatKind dataSourceDateTimeFormatKind_(
      OlapBuilderDataSourceDateTimeFormatKind dataSourceDateTimeFormatKind) {
    this.dataSourceDateTimeFormatKind = dataSourceDateTimeFormatKind;
    return dataSourceDateTimeFormatKind;
  }

  public OlapBuilderHierarchyUniqueNameStyle getHierarchyUniqueNameStyle() {
    // Falls back to IncludeDimensionName when the style was never set or read.
    return this.hierarchyUniqueNameStyle == null
        ? OlapBuilderHierarchyUniqueNameStyle.IncludeDimensionName : this.hierarchyUniqueNameStyle;
  }

  public void setHierarchyUniqueNameStyle(OlapBuilderHierarchyUniqueNameStyle hierarchyUniqueNameStyle) {
    this.hierarchyUniqueNameStyle = hierarchyUniqueNameStyle;
  }

  @Override
  public OlapBuilderDataSourceDateTimeFormatKind getDataSourceDateTimeFormatKind() {
    // Falls back to SimpleDateFormat when the kind was never set or read.
    return this.dataSourceDateTimeFormatKind == null ? OlapBuilderDataSourceDateTimeFormatKind.SimpleDateFormat
        : this.dataSourceDateTimeFormatKind;
  }

  public void setDataSourceDateTimeFormatKind(OlapBuilderDataSourceDateTimeFormatKind dataSourceDateTimeFormatKind) {
    this.dataSourceDateTimeFormatKind = dataSourceDateTimeFormatKind;
  }

  public DistinctCountOptimType distinctCountOptim_() {
    return this.distinctCountOptim;
  }

  public DistinctCountOptimType distinctCountOptim_(DistinctCountOptimType distinctCountOptim) {
    this.distinctCountOptim = distinctCountOptim;
    return distinctCountOptim;
  }

  public DistinctCountOptimType getDistinctCountOptim() {
    // Unlike getStoragePolicy, this getter has no fallback and may return null.
    return this.distinctCountOptim;
  }

  public void setDistinctCountOptim(DistinctCountOptimType distinctCountOptim) {
    this.distinctCountOptim = distinctCountOptim;
  }

  public Boolean loadOnStartup_() {
    return this.loadOnStartup;
  }

  public Boolean loadOnStartup_(Boolean loadOnStartup) {
    this.loadOnStartup = loadOnStartup;
    return loadOnStartup;
  }

  public boolean isLoadOnStartup() {
    // Null and FALSE give false. After afterUnmarshal the field is never null, but a schema built
    // in code may still hold null.
    return this.loadOnStartup != null && this.loadOnStartup;
  }

  public void setLoadOnStartup(boolean loadOnStartup) {
    this.loadOnStartup = loadOnStartup;
  }

  public void setUseFactPartitioning(boolean useFactPartitioning) {
    this.useFactPartitioning = useFactPartitioning;
  }

  public boolean useFactPartitioning_() {
    return this.useFactPartitioning;
  }

  public boolean useFactPartitioning_(boolean useFactPartitioning) {
    this.useFactPartitioning = useFactPartitioning;
    return useFactPartitioning;
  }

  @Override
  public boolean useFactPartitioning() {
    return this.useFactPartitioning;
  }

  public SchemaGarbageCollectorType callGarbageCollector_() {
    return this.callGarbageCollector;
  }

  public SchemaGarbageCollectorType callGarbageCollector_(SchemaGarbageCollectorType callGarbageCollector) {
    this.callGarbageCollector = callGarbageCollector;
    return callGarbageCollector;
  }

  public SchemaGarbageCollectorType callGarbageCollector() {
    // Maps a missing setting to NONE.
    return this.callGarbageCollector == null ? SchemaGarbageCollectorType.NONE : this.callGarbageCollector;
  }

  public void setCallGarbageCollector(SchemaGarbageCollectorType callGarbageCollector) {
    this.callGarbageCollector = callGarbageCollector;
  }

  @Nullable
  public MemberPropertyConsistencyCheckType memberPropertyConsistencyCheck_() {
    return this.memberPropertyConsistencyCheck;
  }

  public MemberPropertyConsistencyCheckType memberPropertyConsistencyCheck_(
      MemberPropertyConsistencyCheckType memberPropertyConsistencyCheck) {
    this.memberPropertyConsistencyCheck = memberPropertyConsistencyCheck;
    return memberPropertyConsistencyCheck;
  }

  public MemberPropertyConsistencyCheckType memberPropertyConsistencyCheck() {
    // Maps a missing setting to NONE.
    return this.memberPropertyConsistencyCheck == null ? MemberPropertyConsistencyCheckType.NONE
        : this.memberPropertyConsistencyCheck;
  }

  public void setMemberPropertyConsistencyCheck(MemberPropertyConsistencyCheckType memberPropertyConsistencyCheck) {
    this.memberPropertyConsistencyCheck = memberPropertyConsistencyCheck;
  }

  public void setBackup(BackupType backup) {
    this.backup = backup;
  }

  public BackupType backup_() {
    return this.backup;
  }

  public BackupType backup_(BackupType backup) {
    this.backup = backup;
    return backup;
  }

  public BackupType backup() {
    // Maps a missing setting to NONE.
    return this.backup == null ? BackupType.NONE : this.backup;
  }

  public void setDisableAutoAttributes(boolean disableAttributes) {
    this.disableAutoAttributes = disableAttributes;
  }

  public boolean disableAutoAttributes() {
    // Null and FALSE both give false.
    return this.disableAutoAttributes != null && this.disableAutoAttributes;
  }

  public void schemaLocalizationFallbackLocale_(Locale fallback) {
    // Unlike the other underscore setters, this one returns nothing; it behaves like
    // setSchemaLocalizationFallbackLocale.
    this.schemaLocalizationFallbackLocale = fallback;
  }

  public void disableAutoAttributes_(boolean disableAutoAttributes) {
    // Stores the primitive boxed, so after this call disableAutoAttributes() reads a non-null
    // value.
    this.disableAutoAttributes = disableAutoAttributes;
  }

  public void setNonEmptyCachePolicy(NonEmptyCachePolicy nonEmptyCachePolicy) {
    this.nonEmptyCachePolicy = nonEmptyCachePolicy;
  }

  public NonEmptyCachePolicy nonEmptyCachePolicy_() {
    return this.nonEmptyCachePolicy;
  }

  public NonEmptyCachePolicy nonEmptyCachePolicy_(NonEmptyCachePolicy nonEmptyCachePolicy) {
    this.nonEmptyCachePolicy = nonEmptyCachePolicy;
    return nonEmptyCachePolicy;
  }

  public NonEmptyCachePolicy nonEmptyCachePolicy() {
    // Policy defaults to NONE.
    return this.nonEmptyCachePolicy == null ? NonEmptyCachePolicy.NONE : this.nonEmptyCachePolicy;
  }

  public NonEmptyCacheType nonEmptyCacheType_() {
    return this.nonEmptyCacheType;
  }

  public NonEmptyCacheType nonEmptyCacheType_(NonEmptyCacheType nonEmptyCacheType) {
    this.nonEmptyCacheType = nonEmptyCacheType;
    return nonEmptyCacheType;
  }

  public NonEmptyCacheType nonEmptyCacheType() {
    // Type defaults to REGULAR.
    return this.nonEmptyCacheType == null ? NonEmptyCacheType.REGULAR : this.nonEmptyCacheType;
  }

  public void setNonEmptyCacheType(NonEmptyCacheType nonEmptyCacheType) {
    this.nonEmptyCacheType = nonEmptyCacheType;
  }

  public void setNonEmptyCachePersistency(NonEmptyCachePersistency nonEmptyCachePersistency) {
    this.nonEmptyCachePersistency = nonEmptyCachePersistency;
  }

  public NonEmptyCachePersistency nonEmptyCachePersistency_() {
    return this.nonEmptyCachePersistency;
  }

  public NonEmptyCachePersistency nonEmptyCachePersistency_(NonEmptyCachePersistency nonEmptyCachePersistency) {
    this.nonEmptyCachePersistency = nonEmptyCachePersistency;
    return nonEmptyCachePersistency;
  }

  public NonEmptyCachePersistency nonEmptyCachePersistency() {
    // Persistency defaults to MEMORY.
    return this.nonEmptyCachePersistency == null ? NonEmptyCachePersistency.MEMORY : this.nonEmptyCachePersistency;
  }

  /**
   * @return the _mmapFacts
   */
  public Boolean mmapFacts_() {
    // Only non-null between reading a document and the end of afterUnmarshal, or after this class
    // sets it in code, since both lifecycle hooks null it.
    return _mmapFacts;
  }

  /**
   * @param _mmapFacts the _mmapFacts to set
   */
  public Boolean mmapFacts_(Boolean _mmapFacts) {
    this._mmapFacts = _mmapFacts;
    return _mmapFacts;
  }

  @Override
  public List<IOlapBuilderDataViewDef> getViews() {
    // Returns the live list, not a copy, so callers can change the schema's views through it.
    return this.views;
  }

  public void setViews(Set<IOlapBuilderDataViewDef> views) {
    // Copies the set into a new ArrayList, so list order follows the set's iteration order and
    // later changes to the set do not reach the schema.
    this.views = new ArrayList<>();
    this.views.addAll(views);
  }

  @Nullable
  public IOlapBuilderDataViewDef getView(String name) {
    // Linear scan. The first view whose name equals the argument is returned, and null when none
    // does.
    for (IOlapBuilderDataViewDef view : this.views) {
      if (view.getName().equals(name))
        return view;
    }
    return null;
  }

  @Override
  public List<IOlapBuilderCubeDef> getCubes() {
    return this.cubes;
  }

  @Override
  @Nullable
  public IOlapBuilderCubeDef getCube(IOlapBuilderBaseFactsDef facts) {
    for (IOlapBuilderCubeDef cube : this.cubes) {
      // The first cube whose hasFacts accepts the facts wins, so if several cubes share facts only
      // the earliest in the list is returned.
      if (cube.hasFacts(facts))
        return cube;
    }
    return null;
  }

  @Nullable
  public IOlapBuilderCubeDef getCube(String name) {
    for (IOlapBuilderCubeDef cube : this.cubes) {
      // The first cube with an equal name wins; null when none matches.
      if (cube.getName().equals(name))
        return cube;
    }
    return null;
  }

  @Override
  public List<IOlapBuilderPerspectiveDef> getPerspectives() {
    return this.perspectives;
  }

  /**
   * order perspectives based on reference names.
   * 
   * @param orderedNames
   * @return true if order is different
   */
  public boolean orderPerspectives(List<String> orderedNames) {
    // Delegates to the shared helper, which reorders the live perspectives list in place.
    return OlapBuilderNamedDefinitionHelper.order(this.perspectives, orderedNames);
  }

  /**
   * @param name
   * @return true if a dimension exists
   */
  public boolean hasDimension(String name) {
    List<IOlapBuilderDimensionDef> dims = getDimensions();
    if (dims != null) {
      // name must not be null, since equals is called on it. A dimension whose name is null simply
      // does not match.
      for (IOlapBuilderDimensionDef dim : dims) {
        if (name.equals(dim.getName()))
          return true;
      }
    }
    return false;
  }

  @Override
  public List<IOlapBuilderDimensionDef> getDimensions() {
    return this.dimensions;
  }

  @Nullable
  public IOlapBuilderDimensionDef getDimensionByUUID(String uuid) {
    for (IOlapBuilderDimensionDef dimension : this.dimensions) {
      // Matches on UUID rather than name and returns the first match.
      if (dimension.getUUID().equals(uuid))
        return dimension;
    }
    return null;
  }

  @Nullable
  public IOlapBuilderDimensionDef getDimensionByName(String name) {
    for (IOlapBuilderDimensionDef dimension : this.dimensions) {
      // Name match, with the first dimension in list order winning.
      if (dimension.getName().equals(name))
        return dimension;
    }
    return null;
  }

  public void addDimension(IOlapBuilderDimensionDef dimension) {
    this.dimensions.add(dimension);
  }

  public void addDimensions(List<IOlapBuilderDimensionDef> dimensions) {
    if (dimensions != null) {
      // A null list is ignored. Elements are appended in order with no duplicate check.
      this.dimensions.addAll(dimensions);
    }
  }

  public boolean removeDimension(IOlapBuilderDimensionDef dimension) {
    // List.remove drops only the first entry equal to the argument and reports whether one was
    // found.
    return this.dimensions.remove(dimension);
  }

  public void removeAllDimensions() {
    // Empties the shared list that cubes receive in beforeMarshal.
    this.dimensions.clear();
  }

  public void addCube(IOlapBuilderCubeDef cube) {
    this.cubes.add(cube);
  }

  public boolean removeCube(IOlapBuilderCubeDef cube) {
    return this.cubes.remove(cube);
  }

  @Override
  public List<IOlapBuilderDataSource> getDataSources() {
    return this.datasources;
  }

  @Nullable
  public IOlapBuilderDataSource getDataSource(String name) {
    for (IOlapBuilderDataSource datasource : this.datasources) {
      // Data sources are not checked for duplicate names when added, so with duplicates the first
      // one added is returned.
      if (datasource.getName().equals(name))
        return datasource;
    }
    return null;
  }

  public void addDataSource(IOlapBuilderDataSource dataSource) {
    this.datasources.add(dataSource);
  }

  public boolean removeDataSource(IOlapBuilderDataSource dataSource) {
    return this.datasources.remove(dataSource);
  }

  public void addDataView(IOlapBuilderDataViewDef dataView) {
    this.views.add(dataView);
  }

  public boolean removeDataView(IOlapBuilderDataViewDef dataView) {
    return this.views.remove(dataView);
  }

  public boolean removePerspective(IOlapBuilderPerspectiveDef perspective) {
    return this.perspectives.remove(perspective);
  }

  @Override
  public OlapBuilderValidator<IOlapBuilderValidationEnabled, IOlapBuilderSchemaDef> getValidator() {
    // Builds a new validator on every call; none is cached on the schema.
    return new OlapBuilderSchemaValidator();
  }

  @Override
  public String getContextVisualId() {
    // The schema name is used as the visual id, so it may be null for a schema built with the
    // no-argument constructor and never named.
    return this.name;
  }

  @Override
  public String toString() {
    return this.name;
  }

  @Nullable
  public IOlapBuilderPerspectiveDef getPerspective(String name) {
    for (IOlapBuilderPerspectiveDef perspective : this.perspectives) {
      if (perspective.getName().equals(name))
        return perspective;
    }
    return null;
  }

  public void addPerspective(IOlapBuilderPerspectiveDef perspectives) {
    this.perspectives.add(perspectives);
  }

  @Override
  public IOlapBuilderLocalizationDef getLocalization() {
    // The created object is stored, so the field stays non-null from this call on.
    if (this.localization == null) {
      this.localization = new OlapBuilderLocalization();
    }
    return this.localization;
  }

  public void setLocalization(IOlapBuilderLocalizationDef localization) {
    this.localization = localization;
  }
  
  @Override
  public IOlapBuilderColorsDef getColors() {
    // Lazily created and stored in the same way as the localization.
    if (this.colors == null) {
      this.colors = new OlapBuilderColors();
    }
    return this.colors;
  }

  public void setColors(IOlapBuilderColorsDef colors) {
    this.colors = colors;
  }  

  @Override
  public OlapBuilderScript getScript() {
    if (this.script == null) {
      // The default script holds only a comment header and DROP *. It has fewer sections than the
      // one afterUnmarshal builds from legacy definitions.
      this.script = new OlapBuilderScript(
          "-- \n-- Drop all calc. members, sets and functions declared at schema/cube levels. \n-- \n\nDROP *\n\n");
    }
    return this.script;
  }

  public void setScript(String script) {
    // Wraps the text in a new script object and leaves cube calculated measures untouched.
    this.script = new OlapBuilderScript(script);
  }

  public void setScript(OlapBuilderScript script) {
    // Delegates with calcMeasuresMigrated false, so cubes keep their calculated measures.
    setScript(script, false);
  }

  /**
   * Add calculated measures defined in cubes to the script.
   * 
   * @return the measures moved to the schema script.
   */
  public String migrateCalcMeasures() {
    // A single buffer is shared by all cubes, so the deprecation header appears at most once in
    // the result.
    StringBuilder sb = new StringBuilder();
    for (IOlapBuilderCubeDef cube : this.cubes) {
      // Collects every cube's measures first; the result is an empty string when no cube has any.
      migrateCalcMeasures(sb, cube.getName(), cube.getCalcMeasures());
    }
    // clear cubes calc measures.
    for (IOlapBuilderCubeDef cube : this.cubes) {
      // Clearing starts only after every cube has been read, and it runs even when nothing was
      // collected.
      cube.clearCalcMeasures();
    }
    return sb.toString();
  }

  /**
   * @param sb
   * @param cube
   * @param calcMeasures
   */
  private static void migrateCalcMeasures(StringBuilder sb, String cube,
      List<IOlapBuilderCalcMemberDef> calcMeasures) {
    if (calcMeasures.isEmpty())
      return;

    for (IOlapBuilderCalcMemberDef calcMeasure : calcMeasures) {
      // The header is written only while the buffer is still empty, that is, just before the first
      // measure of the first cube that has any.
      if (sb.length() == 0) {
        sb.append(
            "\n-- \n-- Calculated measures defined in cubes (deprecated) moved to this script. \n-- \n\n");
      }
      migrateCalcMeasure(sb, cube, calcMeasure);
      // EOL
      sb.append("\n");
    }
  }

  private static void migrateCalcMeasure(StringBuilder sb, String cube, IOlapBuilderCalcMemberDef calcMeasure) {
    // Example, for names that CdMdxUtils.escape returns unchanged: cube Sales with measure "
    // Margin " gives [Sales].[Margin] after trimming. A name that already starts with "[", such as
    // [Measures].[Margin], is appended unescaped, giving [Sales].[Measures].[Margin].
    String cubeName = "[" + CdMdxUtils.escape(cube) + "]";
    String name = calcMeasure.getName().trim();
    String uniqueName;
    if (name.startsWith("[")) {
      uniqueName = cubeName + "." + name;
    } else {
      uniqueName = cubeName + ".[" + CdMdxUtils.escape(name) + "]";
    }
    String formula = calcMeasure.getFormula();
    // Produces, for example, CREATE CALCULATED MEMBER [Sales].[Margin] AS followed by the formula
    // text exactly as stored.
    sb.append("CREATE CALCULATED MEMBER ").append(uniqueName).append(" AS ").append(formula);
    String cellProperties = calcMeasure.getCellProperties();
    // Blank or null cell properties are skipped; otherwise they follow the formula after a comma.
    if (CdStringUtils.isNotNullAndNotBlank(cellProperties)) {
      sb.append(", ").append(cellProperties);
    }

  }

  /**
   * @param script
   * @param calcMeasuresMigrated true if calculated measure migration has been done already
   */
  public void setScript(OlapBuilderScript script, boolean calcMeasuresMigrated) {
    // delete calc measures definitions now in script:
    if (calcMeasuresMigrated) {
      // Cubes are cleared only when the caller states that their measures are already in the given
      // script. Otherwise they remain, and a later migrateCalcMeasures would collect them again.
      for (IOlapBuilderCubeDef cube : this.cubes) {
        cube.clearCalcMeasures();
      }
    }
    this.script = script;
  }

  /*
   * (non-Javadoc)
   * 
   * @see rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener#beforeMarshal()
   */
  @Override
  public void beforeMarshal() {
    // Legacy fields are set to null so JAXB writes none of them, and only the current fields carry
    // these settings into the output.
    this._calcMembers = null;
    this._namedSets = null;
    this._functions = null;
    this._loadOnStartup = null;
    // Omit in XML if this is false:
    if (this.cacheTable != null && !this.cacheTable) {
      // FALSE becomes null so the element is left out, while TRUE is still written.
      this.cacheTable = null;
    }
    // Nulled here as well as after reading, so the legacy element never reappears in the output.
    this._mmapFacts = null;
    // forward beforeMarshal() to cubes:
    for (IOlapBuilderCubeDef cube : this.cubes) {
      // Each cube gets the schema's dimension list before it is written.
      cube.beforeMarshal(this.dimensions);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener#afterUnmarshal()
   */
  @Override
  public void afterUnmarshal() {
    // mapping:
    if (this.loadOnStartup == null) {
      // Mapping example: a missing attribute with the legacy element true gives true. Both missing
      // gives false.
      this.loadOnStartup = this._loadOnStartup != null && this._loadOnStartup;
    }
    // From here on the field is never null.
    this.reverseLink = (this.reverseLink == null) ? Boolean.FALSE : this.reverseLink;
    // create standard script:
    if (this.script == null) {
      // A script is built only when the document had none. It has a DROP * header, then the legacy
      // functions, named sets and calculated members, in that order, each followed by a newline.
      StringBuilder sb = new StringBuilder();
      sb.append("-- \n");
      sb.append("-- Drop all calc. members, sets and functions declared at schema/cube levels. \n");
      sb.append("-- \n");
      sb.append("\n");
      sb.append("DROP *\n");
      sb.append("\n");
      //
      // Functions:
      //
      sb.append("\n");
      sb.append("-- \n");
      sb.append("-- Functions \n");
      sb.append("-- \n");
      sb.append("\n");
      // Each legacy list is checked for null before it is iterated.
      if (_functions != null) {
        for (IOlapBuilderFunctionDef function : _functions) {
          function.asCreateStatement(sb);
          sb.append("\n");
        }
      }
      //
      // Sets:
      //
      sb.append("-- \n");
      sb.append("-- Sets. \n");
      sb.append("-- \n");
      sb.append("\n");
      if (_namedSets != null) {
        for (IOlapBuilderNamedSetDef namedSet : _namedSets) {
          namedSet.asCreateStatement(sb);
          sb.append("\n");
        }
      }
      //
      // Calculated measures/members:
      //
      sb.append("-- \n");
      sb.append("-- Calculated Measures/Members. \n");
      sb.append("-- \n");
      sb.append("\n");
      if (_calcMembers != null) {
        // Each calculated member is written as a schema-level CREATE statement.
        for (IOlapBuilderCalcMemberDef calcMember : _calcMembers) {
          // null for: all dims. (schema level)
          calcMember.asCreateStatement(sb, null);
          sb.append("\n");
        }
      }
      // The built script now replaces the legacy definitions.
      this.script = new OlapBuilderScript(sb.toString());
    }
    // The legacy lists are dropped whether or not they were used, so when the document already had
    // a script element, their content is ignored.
    this._functions = null;
    this._namedSets = null;
    this._calcMembers = null;
    // ****************************************************************
    // MAPPING: [MMap] => [Storage policy::FACTS_IN_FILES]
    // ****************************************************************
    if (this.storagePolicy == null && _mmapFacts != null && _mmapFacts) {
      // An explicit storagePolicy wins. The legacy flag applies only when no policy is set and the
      // flag is TRUE.
      this.storagePolicy = OlapBuilderStoragePolicy.FACTS_IN_FILES;
    }
    // ****************************************************************
    // transform:
    this.datasources = this.datasources.stream().map(IOlapBuilderDataSource::tranformAfterUnMarshall)
        .collect(Collectors.toList());
    // Each data source (previous statement) and each view is replaced by the object its
    // tranformAfterUnMarshall returns, collected into new lists in the same order.
    this.views = this.views.stream().map(IOlapBuilderDataViewDef::tranformAfterUnMarshall)
        .collect(Collectors.toList());
    this._mmapFacts = null;
    // migrate calculated measures to script:
    String calcMeasures = migrateCalcMeasures();
    // Cube-level calculated measures are appended to the script as a suffix and cleared from the
    // cubes. The script is non-null here because the block above creates one when it is missing.
    if (CdStringUtils.isNotNullAndNotBlank(calcMeasures)) {
     this.script.addSuffix(calcMeasures);
    }
    // fix native functions
    if (this.script != null) {
      // Called after the migrated measures are appended, as the last step of post-read processing.
      this.script.fixNativeFunctionsCode();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef#getSchemaLocalizationFallbackLocale()
   */
  @Override
  @Nullable
  public Locale getSchemaLocalizationFallbackLocale() {
    // Returned raw with no default; callers must handle null.
    return schemaLocalizationFallbackLocale;
  }

  public void setSchemaLocalizationFallbackLocale(@Nullable Locale fallback) {
    this.schemaLocalizationFallbackLocale = fallback;
  }

  /*
   * (non-Javadoc)
   * 
   * @see rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef#getLocaleForStringCompare()
   */
  @Override
  @Nullable
  public Locale getLocaleForStringCompare() {
    // Returned raw; null when the element was absent.
    return localeForStringCompare;
  }

  public void setLocaleForStringCompare(Locale localeForStringCompare) {
    this.localeForStringCompare = localeForStringCompare;
  }

  @Override
  public boolean acceptSpaceAsMemberName() {
    // Compares the boxed field with Boolean.TRUE, so null gives false.
    return this.acceptSpaceAsMemberName == Boolean.TRUE;
  }

  @Nullable
  public IOlapBuilderDataColumnDef getColumnDef(String tableOfViewId, String columnName) {
    // For each data source, its tables are searched for the id and then the views are. The first
    // id match returns that table's or view's lookupSelectedColumn result directly, and null is
    // returned when nothing matches.
    for (IOlapBuilderDataSource datasource : this.datasources) {
      List<IOlapBuilderDataTableDef> tables = datasource.getTables();
      for (IOlapBuilderDataTableDef table : tables) {
        if (table.getId().equals(tableOfViewId)) {
          return table.lookupSelectedColumn(columnName);
        }
      }
      for (IOlapBuilderDataViewDef view : this.views) {
        if (view.getId().equals(tableOfViewId)) {
          return view.lookupSelectedColumn(columnName);
        }
      }
    }
    return null;
  }

  /**
   * @param acceptSpaceAsMemberName the acceptSpaceAsMemberName to set
   */
  public void setAcceptSpaceAsMemberName(boolean acceptSpaceAsMemberName) {
    // Stored boxed, so the getter no longer sees null.
    this.acceptSpaceAsMemberName = acceptSpaceAsMemberName;
  }

  /**
   * Set up the schema with the given dimension and the factory parameters.
   * 
   * @param factory
   * @param dimensionDef
   */
  public void setForFakeSchema(OlapBuilderBaseSchemaDefFactory factory, IOlapBuilderDimensionDef dimensionDef) {
    // 1. add dimension:
    addDimension(dimensionDef);
    // 2. copy and set params to schema:
    setMemberPropertyConsistencyCheck(factory.memberPropertyConsistencyCheck());
    // After adding the one dimension, the consistency check and these three settings are copied
    // from the factory, so the schema reports the factory's values through its own getters.
    setDisableAutoAttributes(factory.disableAutoAttributes());
    setAcceptSpaceAsMemberName(factory.isAcceptSpaceAsMemberName());
    setMembersUpperLowerCaseStrategy(factory.membersUpperLowerCaseStrategy());
  }

  public boolean enableReverseLink() {
    // Null and FALSE give false; after afterUnmarshal the field is never null.
    return this.reverseLink == Boolean.TRUE;
  }
  
  /**
   * @param reverseLink the reverseLink to set
   */
  public void setReverseLink(Boolean reverseLink) {
    // Accepts null, which enableReverseLink treats as false.
    this.reverseLink = reverseLink;
  }

  @Override
  public MembersUpperLowerStrategyType membersUpperLowerCaseStrategy() {
    // No default: returns null when the element was absent and the value was never set.
    return this.membersUpperLowerCaseStrategy;
  }

  public void setMembersUpperLowerCaseStrategy(MembersUpperLowerStrategyType strat) {
    this.membersUpperLowerCaseStrategy = strat;
  }
}
