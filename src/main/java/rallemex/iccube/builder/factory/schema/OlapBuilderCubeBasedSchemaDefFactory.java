/*
 * Holds the schema-level settings read from XML together with an ordered list of cube factories,
 * and builds a schema definition by asking each cube factory for its cube. createSchemaDefinition
 * runs the cube factories in list order: it adds each cube and its dimensions to a new
 * OlapBuilderSchema and joins the create statements of their calculated members into one schema
 * script. A failing cube factory is recorded in the error manager under its own context and does
 * not stop the loop; once every factory has run, any recorded failure becomes a single
 * RuntimeException. Most optional settings are nullable fields whose getters substitute a default
 * when the XML leaves them out. setXmlFile passes the file down to every cube factory currently in
 * the list.
 */
package rallemex.iccube.builder.factory.schema;

import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdFilter;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.xml.CdLocaleXmlAdapter;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.factory.cube.IOlapBuilderCubeDefFactory;
import rallemex.iccube.builder.model.def.IOlapBuilderCalcMemberDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHeaderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.OlapBuilderStoragePolicy;
import rallemex.iccube.builder.model.impl.OlapBuilderSchema;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderDataSourceDateTimeFormatKind;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderHierarchyUniqueNameStyle;
import rallemex.iccube.builder.type.BackupType;
import rallemex.iccube.builder.type.DistinctCountOptimType;
import rallemex.iccube.builder.type.MemberPropertyConsistencyCheckType;
import rallemex.iccube.builder.type.MembersUpperLowerStrategyType;
import rallemex.iccube.builder.type.NonEmptyCachePersistency;
import rallemex.iccube.builder.type.NonEmptyCachePolicy;
import rallemex.iccube.builder.type.NonEmptyCacheType;
import rallemex.iccube.builder.type.SchemaGarbageCollectorType;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "cubeBasedSchemaFactory")
public class OlapBuilderCubeBasedSchemaDefFactory extends OlapBuilderBaseSchemaDefFactory {
    /**
     * Property descriptors built from this class and a property name. The CdReadProperty ones are
     * the read-only counterparts of the CdReadWriteProperty ones.
     */
    public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "schemaName");
    public static final CdProperty DESCRIPTION = new CdReadWriteProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "schemaDescription");
    public static final CdProperty GROUP = new CdReadWriteProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "schemaGroup");

    public static final CdProperty LOAD_ON_STARTUP = new CdReadWriteProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "loadOnStartup");
    public static final CdProperty AUTO_CLEANUP_TABLE_COLUMNS = new CdReadWriteProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "autoCleanUpTableColumns");
    public static final CdProperty ACTIVATE_INCREMENTAL_LOAD = new CdReadWriteProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "activateIncrementalLoad");
    public static final CdProperty USE_UNKNOWN_MEMBERS_IN_FACTS = new CdReadWriteProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "useUnknownMembersInFacts");
    public static final CdProperty DISTINCT_COUNT_OPTIM = new CdReadWriteProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "distinctCountOptim");
    public static final CdProperty STORAGE_POLICY = new CdReadWriteProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "storagePolicy");
    public static final CdProperty HIERARCHY_UNIQUE_NAME_STYLE = new CdReadWriteProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "hierarchyUniqueNameStyle");
    public static final CdProperty CACHE_TABLE = new CdReadWriteProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "cacheTable");
    public static final CdProperty USE_FACT_PARTITIONING = new CdReadProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "useFactPartitioning");
    public static final CdProperty CALL_GARBAGE_COLLECTOR = new CdReadWriteProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "callGarbageCollector");
    public static final CdProperty BACKUP = new CdReadWriteProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "backup");
    public static final CdProperty DISABLE_AUTO_ATTRIBUTES = new CdReadWriteProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "disableAutoAttributes");
    public static final CdProperty NON_EMPTY_CACHE_POLICY = new CdReadWriteProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "nonEmptyCachePolicy");
    public static final CdProperty NON_EMPTY_CACHE_TYPE = new CdReadWriteProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "nonEmptyCacheType");
    public static final CdProperty NON_EMPTY_CACHE_PERSISTENCY = new CdReadWriteProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "nonEmptyCachePersistency");
    public static final CdProperty FACTORY_FILE = new CdReadProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "xmlFile");
    public static final CdProperty LOCALE_FOR_STRING_COMPARE = new CdReadProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "localeForStringCompare");
    public static final CdProperty SCHEMA_LOCALIZATION_FALLBACK_LOCALE = new CdReadWriteProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "schemaLocalizationFallbackLocale");
    public static final CdProperty MEMBERS_UPPER_LOWER_CASE_STRATEGY = new CdReadProperty(OlapBuilderCubeBasedSchemaDefFactory.class, "membersUpperLowerCaseStrategy");

    /**
     * Final and set by every constructor. The no-argument constructor gives JAXB an empty holder
     * to fill, and this element is marked required in the XML.
     */
    @XmlElement(name = "cubeFactories", required = true)
    private final OlapBuilderCubeDefFactories cubeFactories;

    @XmlElement(name = "schemaName", required = true)
    private String schemaName;
    @XmlElement(name = "schemaDescription", required = true)
    private String schemaDescription;
    @XmlElement(name = "schemaGroup", required = true)
    private String schemaGroup;
    /**
     * The initializer makes a missing element mean true, because JAXB creates the object through
     * the no-argument constructor before it fills any field.
     */
    @XmlElement(name = "loadOnStartup", required = false)
    private boolean loadOnStartup = true;
    /**
     * The XML element is named upperLowerCaseStrategy, not the field name. There is no default, so
     * membersUpperLowerCaseStrategy() returns null when the element is absent.
     */
    @XmlElement(name = "upperLowerCaseStrategy", required = false)
    private MembersUpperLowerStrategyType membersUpperLowerCaseStrategy;
    @XmlElement(name = "activateIncrementalLoad", required = false)
    private boolean activateIncrementalLoad;
    @XmlElement(name = "acceptSpaceAsMemberName", required = false)
    private boolean acceptSpaceAsMemberName;
    @XmlElement(name = "autoCleanUpTableColumns", required = true)
    private boolean autoCleanUpTableColumns;
    @XmlElement(name = "useUnknownMembersInFacts", required = false)
    private boolean useUnknownMembersInFacts;
    @XmlElement(name = "callGarbageCollector", required = false)
    private SchemaGarbageCollectorType callGarbageCollector;
    @XmlElement(name = "memberPropertyConsistencyCheck", required = false)
    private MemberPropertyConsistencyCheckType memberPropertyConsistencyCheck;
    @XmlElement(name = "backup", required = false)
    private BackupType backup;
    /**
     * A Boolean lets a missing element stay null, and disableAutoAttributes() reads null as false.
     */
    @XmlElement(name = "disableAutoAttributes", required = false)
    private Boolean disableAutoAttributes;
    @XmlElement(name = "nonEmptyCachePolicy", required = false)
    private NonEmptyCachePolicy nonEmptyCachePolicy;
    @XmlElement(name = "nonEmptyCacheType", required = false)
    private NonEmptyCacheType nonEmptyCacheType;
    @XmlElement(name = "nonEmptyCachePersistency", required = false)
    private NonEmptyCachePersistency nonEmptyCachePersistency;
    @XmlElement(name = "distinctCountOptim", required = false)
    private DistinctCountOptimType distinctCountOptim;
    /**
     * When this is absent, getStoragePolicy falls back on the mmapFacts flag and then on DEFAULT.
     */
    @XmlElement(name = "storagePolicy")
    private OlapBuilderStoragePolicy storagePolicy;
    /**
     * Read only when storagePolicy is null, and then it selects FACTS_IN_FILES.
     */
    @XmlElement(name = "mmapFacts", required = false)
    private boolean _mmapFacts;
    /**
     * Null when the element is absent; isCacheTable reads null as false.
     */
    @XmlElement(name = "cacheTable", required = false)
    @Nullable
    private Boolean cacheTable;
    @XmlElement(name = "useFactPartitioning", required = false)
    private boolean useFactPartitioning;
    @XmlElement(name = "hierarchyUniqueNameStyle", required = false)
    private OlapBuilderHierarchyUniqueNameStyle hierarchyUniqueNameStyle;
    @XmlElement(name = "dataSourceDateTimeFormatKind", required = false)
    private OlapBuilderDataSourceDateTimeFormatKind dataSourceDateTimeFormatKind;
    @XmlElement(name = "mergeToSchema", required = false)
    @Nullable
    private String _mergeToSchema;
    /**
     * Null when absent; enableReverseLink turns it into a primitive result.
     */
    @XmlElement(name = "reverseLink", required = false)
    @Nullable
    private Boolean reverseLink;
    /**
     * The adapter converts between the XML text and a Locale. The XML element is named
     * localForStringCompare, and the getter returns null unchanged when the element is absent.
     */
    @XmlJavaTypeAdapter(CdLocaleXmlAdapter.class)
    @XmlElement(name = "localForStringCompare", required = false)
    @Nullable
    private Locale localForStringCompare;
    /**
     * Uses the same Locale adapter as localForStringCompare; null when absent, with no default
     * applied by the getter.
     */
    @XmlJavaTypeAdapter(CdLocaleXmlAdapter.class)
    @XmlElement(name = "schemaLocalizationFallbackLocale", required = false)
    @Nullable
    private Locale schemaLocalizationFallbackLocale;

    /**
     * Used by JAXB unmarshalling. Name, description and group stay null until the XML fills them.
     */
    public OlapBuilderCubeBasedSchemaDefFactory() {
        super();
        this.cubeFactories = new OlapBuilderCubeDefFactories();
    }

    /**
     * A null varargs array adds no factories, because add skips it. Null elements inside the array
     * are added as they are.
     */
    public OlapBuilderCubeBasedSchemaDefFactory(String schemaName, String schemaDescription, String schemaGroup,
            IOlapBuilderCubeDefFactory... cubeDefinitionFactories) {
        super();
        this.schemaName = schemaName;
        this.schemaDescription = schemaDescription;
        this.schemaGroup = schemaGroup;

        this.cubeFactories = new OlapBuilderCubeDefFactories();
        this.cubeFactories.add(cubeDefinitionFactories);
    }

    /**
     * Stores the given holder itself rather than a copy, so changes made through either reference
     * show in both. A null holder is stored as is.
     */
    public OlapBuilderCubeBasedSchemaDefFactory(String schemaName, String schemaDescription, String schemaGroup,
            OlapBuilderCubeDefFactories cubeDefinitionFactories) {
        super();
        this.schemaName = schemaName;
        this.schemaDescription = schemaDescription;
        this.schemaGroup = schemaGroup;

        this.cubeFactories = cubeDefinitionFactories;
    }

    @Override
    public boolean isCubeBased() {
        // Always true for this factory type.
        return true;
    }

    @Override
    public String getName() {
        // The factory's name is the schema name.
        return getSchemaName();
    }

    @Override
    public String getSchemaName() {
        return this.schemaName;
    }

    @Override
    public String getSchemaDescription() {
        return this.schemaDescription;
    }

    @Override
    public String getSchemaGroup() {
        return this.schemaGroup;
    }

    @Override
    public boolean isLoadOnStartup() {
        return this.loadOnStartup;
    }

    public void setLoadOnStartup(boolean loadOnStartup) {
        this.loadOnStartup = loadOnStartup;
    }

    @Override
    public boolean incrementalLoadActive() {
        return this.activateIncrementalLoad;
    }

    @Override
    public boolean isAcceptSpaceAsMemberName() {
        return this.acceptSpaceAsMemberName;
    }

    @Override
    public MembersUpperLowerStrategyType membersUpperLowerCaseStrategy() {
        return this.membersUpperLowerCaseStrategy;
    }

    @Override
    public DistinctCountOptimType getDistinctCountOptim() {
        return this.distinctCountOptim;
    }

    @Nullable
    public IOlapBuilderCubeDefFactory getCubeFactory(final String name) {
        return CdCollections.findFirst(this.cubeFactories.getFactories(), new CdFilter<IOlapBuilderCubeDefFactory>() {
            @Override
            public boolean accept(IOlapBuilderCubeDefFactory cubeFactory) {
                return cubeFactory.getCubeName().equals(name);
            }
        });
    }

    /**
     * Returns null here; a schema definition comes only from createSchemaDefinition.
     */
    @Override
    public IOlapBuilderSchemaDef getSchemaDefinition() {
        return null;
    }

    /**
     * Delegates with a null runtime context, which is passed on to every cube factory.
     */
    @Override
    public IOlapBuilderSchemaDef createSchemaDefinition(final OlapBuilderConnectionPool connectionPool,
            final OlapBuilderErrorManager errorManager) {
        return createSchemaDefinition(null, connectionPool, errorManager);
    }

    @Override
    public IOlapBuilderSchemaDef createSchemaDefinition(final OlapRuntimeContext context,
            final OlapBuilderConnectionPool connectionPool, final OlapBuilderErrorManager errorManager) {
        // Schema
        final OlapBuilderSchema schema = new OlapBuilderSchema(this.schemaName, this.schemaDescription,
                this.schemaGroup, this.autoCleanUpTableColumns, this.activateIncrementalLoad);

        // A MutableBoolean is used because the anonymous action cannot assign a local variable of
        // the enclosing method.
        final MutableBoolean hasValidationError = new MutableBoolean();
        // Shared by all iterations, so the text grows cube by cube across the whole loop.
        final StringBuilder script = new StringBuilder();
        CdCollections.apply(this.cubeFactories.getFactories(), new CdAction<IOlapBuilderCubeDefFactory>() {
            @Override
            public void apply(IOlapBuilderCubeDefFactory cubeFactory) {
                // Errors recorded during this cube are attributed to this factory. The context is
                // popped in finally so pushes and pops stay balanced even when the cube fails.
                errorManager.pushContext(cubeFactory);
                try {
                    // Cube
                    IOlapBuilderHeaderCubeDef cubeDef = cubeFactory.createCubeDefinition(context, connectionPool, errorManager);
                    schema.addCube(cubeDef);
                    // Dimensions are taken from the cube definition that was just added, so a cube
                    // that fails before this point contributes neither cube nor dimensions.
                    schema.addDimensions(cubeDef.getDimensions());

                    List<IOlapBuilderCalcMemberDef> calcMembers = cubeDef.getCalcMembers();
                    // Cubes without calculated members leave the script untouched, and if no cube
                    // has any, setScript is never called.
                    if (calcMembers != null && !calcMembers.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (IOlapBuilderCalcMemberDef calcMember : calcMembers) {
                            // Each statement ends with a newline. For example, two members in cube
                            // A and one in cube B give a script of two lines after A and three
                            // lines after B.
                            calcMember.asCreateStatement(sb, null);
                            sb.append("\n");
                        }
                        // Appends to the statements of earlier cubes, so the script holds the
                        // calculated members of every cube.
                        script.append(sb);
                        // Runs again after every cube that has calculated members and replaces the
                        // script with the full accumulated text, so the last call holds all
                        // statements.
                        schema.setScript(script.toString());
                    }
                } catch (OlapBuilderErrorException ex) {
                    // The exception carries a structured error, which is recorded before the loop
                    // moves on to the next factory.
                    errorManager.addError(ex.getError());
                    hasValidationError.setValue(true);
                } catch (RuntimeException ex) {
                    // Any other runtime failure is recorded as an exception and the loop still
                    // continues, so one pass reports the problems of all cubes.
                    errorManager.addException(ex);
                    hasValidationError.setValue(true);
                } finally {
                    errorManager.popContext();
                }
            }
        });

        // Checked only after every factory has run. The partly built schema is discarded, and the
        // recorded errors stay in the error manager while the exception carries only a marker
        // message.
        if (hasValidationError.booleanValue()) {
            throw new RuntimeException("marker:cube-def-factory-validation-error(s)");
        }

        return schema;
    }

    @Override
    public File getXmlFile() {
        // Returns the xmlFile field inherited from the base class, which super.setXmlFile sets.
        return xmlFile;
    }

    @Override
    @XmlTransient
    public void setXmlFile(File xmlFile) {
        super.setXmlFile(xmlFile);
        CdCollections.apply(this.cubeFactories.getFactories(), new CdAction<IOlapBuilderCubeDefFactory>() {
            @Override
            public void apply(IOlapBuilderCubeDefFactory cubeFactory) {
                cubeFactory.setXmlFile(xmlFile);
            }
        });
    }

    /**
     * Returns the live holder, so changes made through it act on this factory's cube list.
     */
    public OlapBuilderCubeDefFactories getCubeFactories() {
        return this.cubeFactories;
    }

    public void addCubeFactory(IOlapBuilderCubeDefFactory cubeFactory) {
        this.cubeFactories.add(cubeFactory);
    }

    /**
     * Returns whether a factory was removed, matching by the list's equals-based removal.
     */
    public boolean removeCubeFactory(IOlapBuilderCubeDefFactory cubeFactory) {
        return this.cubeFactories.remove(cubeFactory);
    }

    @Override
    public boolean useUnknownMembersInFacts() {
        return useUnknownMembersInFacts;
    }

    @Override
    public OlapBuilderStoragePolicy getStoragePolicy() {
        // Example: storagePolicy null with mmapFacts true gives FACTS_IN_FILES, and with mmapFacts
        // false gives DEFAULT; a set storagePolicy is returned as is and mmapFacts is ignored.
        if (storagePolicy == null && _mmapFacts) {
            return OlapBuilderStoragePolicy.FACTS_IN_FILES;
        }
        return storagePolicy == null ? OlapBuilderStoragePolicy.DEFAULT : storagePolicy;
    }

    @Override
    public boolean isCacheTable() {
        // Null, meaning the element was absent, counts as false.
        return cacheTable != null ? cacheTable.booleanValue() : false;
    }

    @Override
    public boolean useFactPartitioning() {
        return useFactPartitioning;
    }

    @Override
    public SchemaGarbageCollectorType callGarbageCollector() {
        // An absent element means NONE.
        return callGarbageCollector == null ? SchemaGarbageCollectorType.NONE : callGarbageCollector;
    }

    @Override
    public MemberPropertyConsistencyCheckType memberPropertyConsistencyCheck() {
        // An absent element means NONE.
        return memberPropertyConsistencyCheck == null ? MemberPropertyConsistencyCheckType.NONE
                : memberPropertyConsistencyCheck;
    }

    @Override
    public BackupType backup() {
        // An absent element means NONE.
        return backup == null ? BackupType.NONE : backup;
    }

    @Override
    public boolean disableAutoAttributes() {
        // The null check comes first, so null gives false instead of failing on unboxing.
        return disableAutoAttributes != null && disableAutoAttributes;
    }

    @Override
    public NonEmptyCachePolicy nonEmptyCachePolicy() {
        // An absent element means NONE.
        return nonEmptyCachePolicy == null ? NonEmptyCachePolicy.NONE : nonEmptyCachePolicy;
    }

    @Override
    public NonEmptyCacheType nonEmptyCacheType() {
        // An absent element means REGULAR.
        return nonEmptyCacheType == null ? NonEmptyCacheType.REGULAR : nonEmptyCacheType;
    }

    @Override
    public NonEmptyCachePersistency nonEmptyCachePersistency() {
        // An absent element means MEMORY.
        return nonEmptyCachePersistency == null ? NonEmptyCachePersistency.MEMORY : nonEmptyCachePersistency;
    }

    @Override
    public OlapBuilderHierarchyUniqueNameStyle getHierarchyUniqueNameStyle() {
        // An absent element means IncludeDimensionName.
        return hierarchyUniqueNameStyle == null ? OlapBuilderHierarchyUniqueNameStyle.IncludeDimensionName
                : hierarchyUniqueNameStyle;
    }

    @Override
    public OlapBuilderDataSourceDateTimeFormatKind getDataSourceDateTimeFormatKind() {
        // An absent element means SimpleDateFormat.
        return dataSourceDateTimeFormatKind == null ? OlapBuilderDataSourceDateTimeFormatKind.SimpleDateFormat
                : dataSourceDateTimeFormatKind;
    }

    @Override
    @Nullable
    public Locale getLocaleForStringCompare() {
        return localForStringCompare;
    }

    @Override
    @Nullable
    public Locale getSchemaLocalizationFallbackLocale() {
        return schemaLocalizationFallbackLocale;
    }

    @Override
    public boolean enableReverseLink() {
        // Compares by reference with the Boolean.TRUE instance; null gives false.
        return reverseLink == Boolean.TRUE;
    }
}
