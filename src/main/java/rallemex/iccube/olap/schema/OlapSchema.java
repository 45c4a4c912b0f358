/*
 * Holds one loaded OLAP schema in memory: its shared dimensions, regular cubes, perspectives, data
 * sources, set declarations, actions, calculated members, per-role permissions, bridges and lookup
 * tables, native-function class loader and backup or restore state. Most settings come from the
 * optional definition factory and take fixed defaults when it is absent. Lifecycle events such as
 * partition loads, incremental loads, script statements and permission changes go to the static
 * set, perspective and category member managers, in that order. Some lookup maps are filled lazily
 * under a lock guarded by a volatile flag. Counters hand out unique dimension, hierarchy and level
 * indexes.
 */
package rallemex.iccube.olap.schema;

import rallemex.common.collection.CdActionEx;
import rallemex.common.exception.CdError;
import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.javacompiler.CompiledCode;
import rallemex.common.javacompiler.DynamicClassLoader;
import rallemex.common.utils.CdSizeUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleSchemaFullControlPermissions;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleSchemaNotCreatedPermissions;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleSchemaOnErrorPermissions;
import rallemex.iccube.authorizationx.permissions.schema.OlapRoleSchemaPermissions;
import rallemex.iccube.authorizationx.permissions.schemas.OlapRoleSchemasRegularPermissions;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderLoadMeasureGroupContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.builder.model.builders.IOlapBuilderTableListener;
import rallemex.iccube.builder.model.builders.bridge.IOlapBridgeResolver;
import rallemex.iccube.builder.model.builders.bridge.OlapBridgeDef;
import rallemex.iccube.builder.model.builders.bridge.OlapBridgeMapContainer;
import rallemex.iccube.builder.model.builders.bridge.OlapBridgeResolver;
import rallemex.iccube.builder.model.builders.bridge.OlapSingleBridgeBaseMap;
import rallemex.iccube.builder.model.builders.bridge.OlapSingleBridgeDef;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactSolveRowError;
import rallemex.iccube.builder.model.builders.lookuptable.OlapLookupTable;
import rallemex.iccube.builder.model.builders.lookuptable.OlapLookupTableKey;
import rallemex.iccube.builder.model.builders.lookuptable.OlapLookupTableSizeHelper;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.OlapBuilderStoragePolicy;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.builder.model.impl.OlapBuilderDataSourceVisibility;
import rallemex.iccube.builder.model.impl.OlapBuilderSchema;
import rallemex.iccube.builder.model.impl.OlapBuilderScript;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderHierarchyUniqueNameStyle;
import rallemex.iccube.builder.type.BackupType;
import rallemex.iccube.builder.type.DistinctCountOptimType;
import rallemex.iccube.builder.type.MemberPropertyConsistencyCheckType;
import rallemex.iccube.builder.type.MembersUpperLowerStrategyType;
import rallemex.iccube.builder.type.SchemaGarbageCollectorType;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.master.backup.restore.M_RestoreContext;
import rallemex.iccube.cluster.master.backup.restore.M_RestorePartitionManager;
import rallemex.iccube.cluster.master.backup.save.M_BackupContext;
import rallemex.iccube.cluster.master.backup.save.M_BackupShrinker;
import rallemex.iccube.cluster.node.schema.N_Schema;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;
import rallemex.iccube.cluster.shared.schema.S_SchemaRef;
import rallemex.iccube.configuration.component.OlapUserDefinedProperties;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.iccube.olap.compiler.ast.MdxEntityCompiler;
import rallemex.iccube.olap.compiler.ast.function.MdxNativeFunctionExpressionCompiler;
import rallemex.iccube.olap.compiler.exception.OlapCompilationExceptionContext;
import rallemex.iccube.olap.component.context.OlapEngineApplicationContext;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapPerspectiveCube;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.OlapMeasureGroup;
import rallemex.iccube.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.iccube.olap.entity.cmember.OlapSchemaCalculatedMemberManager;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.dimension.OlapDimensionality;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapValidateMarkerMember;
import rallemex.iccube.olap.entity.memory.IOlapAutoExistBitmapProvider;
import rallemex.iccube.olap.entity.memory.autoexist.OlapAutoExistGutsContainer;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyManager;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityHelper;
import rallemex.iccube.olap.eval.action.OlapActionManager;
import rallemex.iccube.olap.eval.action.OlapDrillthroughAction;
import rallemex.iccube.olap.eval.catmember.OlapSchemaCategoryMemberManager;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.eval.select.context.OlapCreateFunctionStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.eval.select.context.sets.OlapSetEvaluation;
import rallemex.iccube.olap.eval.select.context.sets.OlapSetEvaluationController;
import rallemex.iccube.olap.eval.set.OlapSchemaSetManager;
import rallemex.iccube.olap.eval.set.OlapSetDeclaration;
import rallemex.iccube.olap.eval.set.OlapSetDeclarationManager;
import rallemex.iccube.olap.eval.set.OlapSetInfo;
import rallemex.iccube.olap.eval.set.OlapSetInfoEx;
import rallemex.iccube.olap.facts.IOlapCubeFactsForEval;
import rallemex.iccube.olap.facts.IOlapFactMeasureGroupManagerForEval;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturn;
import rallemex.iccube.olap.goodies.incrload.IncrLoadInstanceManager;
import rallemex.iccube.olap.goodies.incrload.IncrLoadSavePoints;
import rallemex.iccube.olap.goodies.incrload.IncrLoadTableSavePoint;
import rallemex.iccube.olap.goodies.perspective.OlapPerspective;
import rallemex.iccube.olap.goodies.perspective.OlapPerspectiveManager;
import rallemex.iccube.olap.goodies.unresolverows.OlapUnresolvedRowsManager;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.colors.OlapSchemaColors;
import rallemex.iccube.olap.schema.localization.OlapSchemaLocalization;
import rallemex.iccube.olap.schema.stats.OlapCategoryStats;
import rallemex.iccube.olap.schema.stats.OlapDimensionStats;
import rallemex.iccube.olap.schema.stats.OlapFactsStats;
import rallemex.iccube.olap.schema.stats.OlapIncrLoadStats;
import rallemex.iccube.olap.schema.stats.OlapSavePointStats;
import rallemex.iccube.olap.schema.stats.OlapSchemaFullLoadGCStats;
import rallemex.iccube.olap.schema.stats.OlapSchemaFullLoadStats;
import rallemex.iccube.olap.schema.stats.OlapSchemaStats;
import rallemex.iccube.olap.schema.stats.OlapSchemaStatsHolder;
import rallemex.iccube.olap.schema.stats.OlapSchemaTableStats;
import rallemex.iccube.olap.schema.stats.OlapSchemaTimingStats;
import rallemex.iccube.olap.schema.stats.OlapStatsContext;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class OlapSchema implements IOlapSchema {

    /**
     * Static and mutable, and checked before the definition factory by isIndexInFiles and
     * isFactsInFiles. It can only force a storage option on: when it answers false, the decision
     * falls through to the factory as if it were unset.
     */
    public static OlapBuilderStoragePolicy TEST_STORAGE_POLICY = null;

    // ------------------------------------------------------------------------
    // cluster & commons
    private final S_SchemaRef clusterRef;
    /**
     * Random for each instance, so two schemas with the same name that are loaded one after
     * another still get different identifiers.
     */
    private final String uuid = UUID.randomUUID().toString();
    /**
     * Null for schemas built without definition information. Every reader below checks for null
     * and returns a default (null, -1, a fixed date or no-op), except the statistics and
     * incremental-load deactivation paths, which read it directly.
     */
    private final OlapSchemaInformation information;
    private final String name;
    private final String description;
    private final String group;
    private final OlapSchemaLocalization localization;
    private final OlapSchemaColors colors;
    /**
     * Built in the constructor from this schema. Name lookups that take no permission argument use
     * it, so they see every dimension, and containsSecurityPermissions checks it before the
     * registered role permissions.
     */
    private final OlapRoleSchemaFullControlPermissions fullControlPermissions;
    // ------------------------------------------------------------------------
    // definition
    @Nullable
    private final IOlapBuilderSchemaDefFactory definitionFactory;
    /**
     * Read from the application context, and null when the constructor gets a null context.
     */
    @Nullable
    private final OlapUserDefinedProperties userDefinedProperties;
    // ------------------------------------------------------------------------
    // Calculated Member Manager
    private final OlapSchemaCalculatedMemberManager calcMemberManager = new OlapSchemaCalculatedMemberManager();
    // ------------------------------------------------------------------------
    // Member Properties Manager
    private final OlapMemberPropertyManager memberPropertyManager;
    // ------------------------------------------------------------------------
    private final OlapSchemaFunctionRepository functionRepository;
    // ------------------------------------------------------------------------
    private final List<OlapDimension> dimensions = new ArrayList<>();
    /**
     * Filled once, on the first getDimensionDefinition call, from a freshly created schema
     * definition and keyed by dimension definition id. Writers synchronize on the map itself.
     */
    private final Map<String, IOlapBuilderDimensionDef> dimDefinitions = new HashMap<>();
    /**
     * Maps a level's unique index to the level, for the levels of the shared dimensions and of
     * every cube's measures dimension. It is filled once by setupLevels while holding this map's
     * monitor.
     */
    private final Map<Integer, OlapLevel> levels = new HashMap<>();
    // all declared cubes
    private final List<OlapRegularCube> allCubesForSaveRestore = new ArrayList<>();
    /**
     * Regular cubes seen by lookups, stats and events. addCube appends each cube to both this list
     * and allCubesForSaveRestore, so the two hold the same cubes in the same order.
     */
    private final List<OlapRegularCube> cubes;
    /**
     * Holds drillthrough actions. It is built with this schema and changed only through the
     * delegating action methods below.
     */
    private final OlapActionManager actions;
    // ------------------------------------------------------------------------
    private final OlapSetDeclarationManager setDeclarations = new OlapSetDeclarationManager();
    private final OlapSetEvaluationController setEvaluationController = new OlapSetEvaluationController();
    /**
     * Evaluates static set declarations for this schema. It is notified of partition loads,
     * incremental loads, script statements and security changes, and of each declaration removed
     * through removeSetDeclaration.
     */
    private final OlapSchemaSetManager staticSetManager = new OlapSchemaSetManager(this);
    /**
     * Receives the same lifecycle and security notifications as the static set manager and is also
     * told when the schema is unloaded.
     */
    private final OlapSchemaCategoryMemberManager categoryMemberManager = new OlapSchemaCategoryMemberManager(this);
    // ------------------------------------------------------------------------
    private final Map<String, OlapBuilderBaseDataSource> dataSources = new HashMap<>();
    // ------------------------------------------------------------------------
    private final boolean useUnknownMembers;
    /**
     * The perspective cubes it returns are listed ahead of the regular cubes in
     * getCubes(permissions), and they hide regular cubes with the same name.
     */
    private final OlapPerspectiveManager perspectivesManager = new OlapPerspectiveManager(this);
    // ------------------------------------------------------------------------
    private final Map<IOlapSchemasPermission, IOlapSchemaPermission> allSchemaPermissions = new HashMap<>();
    // ------------------------------------------------------------------------
    private final IncrLoadSavePoints incrementalLoad;
    // ------------------------------------------------------------------------
    private final OlapUnresolvedRowsManager unresolvedRows;
    // ------------------------------------------------------------------------
    // Next dimension index.
    private final AtomicInteger nextDimensionIndex = new AtomicInteger(0);
    // Next hierarchy index.
    private final Object nextHierarchyIndexLOCK = new Object();
    /**
     * A LIFO stack of released hierarchy indexes that are handed out again before new ones. It
     * must only be read or changed while holding nextHierarchyIndexLOCK, the same lock that guards
     * nextMaxHierarchyIndex.
     */
    private final ArrayDeque<Integer> availableHierarchyIndex = new ArrayDeque<>();  // synchronized by nextHierarchyIndexLOCK
    // Next level unique index.
    private final AtomicInteger nextLevelIndex = new AtomicInteger(0);
    private final AtomicInteger nextPartitionIndex = new AtomicInteger(0);
    /**
     * Handed out by getNextCalcMemberDeclarationOrder. The first call gets 0 and each later call
     * gets a larger number.
     */
    private final AtomicLong nextCalcMemberDeclarationOrder = new AtomicLong(0);
    // ------------------------------------------------------------------------
    // BRIDGES
    private final OlapBridgeMapContainer bridges = new OlapBridgeMapContainer();
    /**
     * One resolver per bridge definition. setupBridges builds them, restoreBridges rebuilds them
     * after a restore, getBridgeResolverForFacts reads them, and clearMany2ManyAndBridges empties
     * the map.
     */
    private final ConcurrentHashMap<OlapBridgeDef, OlapBridgeResolver> bridgeResolvers = new ConcurrentHashMap<>();
    /**
     * Keyed by table id plus source column. Every setupBridges call that hits the same key adds
     * its target column to the one shared table.
     */
    private final ConcurrentHashMap<OlapLookupTableKey, OlapLookupTable> lookupTables = new ConcurrentHashMap<>();
    // -----------------------------------------------------------------------
    // Stats
    private final OlapSchemaStatsHolder statsHolder;
    // -----------------------------------------------------------------------
    @Nullable
    private final Locale localeForStringCompare;
    // -----------------------------------------------------------------------
    private final ConcurrentHashMap<Integer, OlapValidateMarkerMember> validateMarkerMember = new ConcurrentHashMap<>();
    // -----------------------------------------------------------------------
    private final ConcurrentHashMap<String, OlapCacheValue> cache = new ConcurrentHashMap<>();
    /**
     * Per-hierarchy auto-exist bitmap providers. Their memory size is part of the schema
     * statistics.
     */
    private final OlapAutoExistGutsContainer autoExistContainer = new OlapAutoExistGutsContainer();
    // -----------------------------------------------------------------------
    // cluster
    @Nullable
    private N_Schema n_schema;

    // -----------------------------------------------------------------------
    private int nextMaxHierarchyIndex = OlapTupleDimensionalityHelper.SINGLE_MEASURE_DIMENSIONALITY_OFF
            ? 0 : 1;
    /**
     * Volatile so that the unlocked read in getDimensionDefinition sees the map fully filled once
     * this is true. It is set last, inside the synchronized setup.
     */
    private volatile boolean dimDefinitionsSetup = false;
    /**
     * Same publishing rule as dimDefinitionsSetup, applied to the levels map and setupLevels.
     */
    private volatile boolean levelsSetup = false;
    @Nullable
    private volatile OlapSchemaTimingStats timingStats;
    /**
     * Starts true so that a fresh schema asks for member post-processing. It is cleared by
     * onLoadSchemaMembersPostProcessingDone or by the setter.
     */
    private volatile boolean requiresLoadSchemaMembersPostProcessing = true;
    /**
     * Null until setClusterDef is called. getClusterSchemaDef throws while it is unset, and
     * hasClusterSchemaDef lets callers test first.
     */
    private volatile S_SchemaDef clusterDef;
    @Nullable
    private volatile File backupDir;
    private volatile boolean backupDisabledOnError;
    private volatile boolean restoring;
    private volatile M_RestorePartitionManager restoringPartitionManager;
    /**
     * Replaced rather than changed in place. registerScriptNativeFunctions installs a new loader,
     * removeDeclaredFunction swaps in the loader that dropCode returns, and
     * removeAllDeclaredFunctions sets it to null.
     */
    private volatile DynamicClassLoader nativeFunctionsCL;
    private volatile M_BackupShrinker backupShrinker;
    // -----------------------------------------------------------------------

    public OlapSchema(OlapEngineApplicationContext context,
                      OlapProperties properties,
                      IncrLoadInstanceManager incrLoadInstanceManager,
                      String name,
                      String description,
                      String group,
                      OlapFunctionRepository functionRepository,
                      OlapSchemaLocalization localization,
                      OlapSchemaColors colors) {
        // Builds a schema with no information and no definition factory. Every factory-backed
        // setting then takes its default, incremental load stays off, and getDefinitionFactory
        // throws.
        this(context, properties, incrLoadInstanceManager, null, name, description, group, null,
                functionRepository, localization, colors);
    }

    public OlapSchema(OlapEngineApplicationContext context,
                      OlapProperties properties,
                      IncrLoadInstanceManager incrLoadInstanceManager,
                      OlapSchemaInformation information,
                      IOlapBuilderSchemaDefFactory definitionFactory,
                      OlapFunctionRepository functionRepository,
                      OlapSchemaLocalization localization,
                      OlapSchemaColors colors) {
        // Name, description and group are read from the factory, so the factory must not be null
        // here, although the shared constructor accepts null.
        this(context, properties, incrLoadInstanceManager, information,
                definitionFactory.getSchemaName(), definitionFactory.getSchemaDescription(),
                definitionFactory.getSchemaGroup(), definitionFactory, functionRepository, localization, colors);
    }

    /**
     * Shared by both public constructors. Each field that depends on the factory is computed from
     * it when present; otherwise it gets a fixed default: no unknown members, no incremental load,
     * no string-compare locale and no fallback locale for member properties.
     */
    private OlapSchema(OlapEngineApplicationContext context,
                       OlapProperties properties,
                       IncrLoadInstanceManager incrLoadInstanceManager,
                       @Nullable OlapSchemaInformation information,
                       String name,
                       String description,
                       String group,
                       @Nullable IOlapBuilderSchemaDefFactory definitionFactory,
                       OlapFunctionRepository functionRepository,
                       OlapSchemaLocalization localization,
                       OlapSchemaColors colors) {
        this.clusterRef = new S_SchemaRef(name, this);
        this.fullControlPermissions = new OlapRoleSchemaFullControlPermissions(this);
        this.information = information;
        this.name = name;
        this.statsHolder = new OlapSchemaStatsHolder(name);
        this.localization = localization;
        this.colors = colors;
        // Checked after the cluster reference, permissions and stats holder have been built with
        // the name. A null name or a blank one such as "  " makes construction fail with a runtime
        // exception.
        if (this.name == null || this.name.trim().isEmpty()) {
            throw new CdRuntimeException("Missing schema name!");
        }
        this.description = description;
        this.group = group;
        this.definitionFactory = definitionFactory;
        this.userDefinedProperties = context != null ? context.getUserDefinedProperties() : null;
        this.memberPropertyManager = new OlapMemberPropertyManager(
                definitionFactory != null ? definitionFactory.getSchemaLocalizationFallbackLocale() : null);
        this.functionRepository = new OlapSchemaFunctionRepository(functionRepository);
        this.cubes = new ArrayList<>();
        this.useUnknownMembers = definitionFactory != null && definitionFactory.useUnknownMembersInFacts();
        // The save-point holder exists only when the factory turns incremental load on.
        // acceptIncrLoad, incrLoads, upgradeToRealTime, onSchemaIncrLoaded and
        // updateIncrLoadSavePoints use it without a null check, so they rely on that setting.
        this.incrementalLoad = (definitionFactory != null) && definitionFactory.incrementalLoadActive()
                ? new IncrLoadSavePoints(incrLoadInstanceManager, name) : null;
        this.localeForStringCompare = definitionFactory == null
                ? null : definitionFactory.getLocaleForStringCompare();
        // The capacity of the unresolved-row tracker comes from engine properties, not from the
        // schema definition.
        this.unresolvedRows = new OlapUnresolvedRowsManager(name, properties.getMaxUnresolvedRowsCount());
        // Used only for the creation log message, which prints a placeholder when there is no
        // factory file.
        File xmlFile = definitionFactory == null ? null : definitionFactory.getXmlFile();
        this.backupDir = null;
        this.backupDisabledOnError = false;
        this.restoring = false;
        this.restoringPartitionManager = null;
        this.actions = new OlapActionManager(this);
        if (OlapLoggers.SCHEMA.isInfoEnabled()) {
            OlapLoggers.SCHEMA.info("[schema] schema [" + name + "] created (" + (xmlFile == null ? "no-factory-file"
                    : xmlFile.getAbsolutePath()) + ")");
        }
    }

    /**
     * Stores the cluster node schema. createStats asks it for category statistics only once it has
     * been set.
     */
    public void registerNSchema(N_Schema schema) {
        this.n_schema = schema;
    }

    public OlapSchemaLocalization getLocalization() {
        return localization;
    }

    public OlapSchemaColors getColors() {
        return colors;
    }

    public boolean isMonitoring() {
        return definitionFactory != null && definitionFactory.isMonitoring();
    }

    public boolean isMonitoringUsingSchemaPerms() {
        return definitionFactory != null && definitionFactory.isMonitoringUsingSchemaPerms();
    }

    /**
     * True only when a factory exists and its hierarchy unique-name style excludes the dimension
     * name. Without a factory, dimension names stay in hierarchy unique names.
     */
    public boolean excludeDimensionName() {
        return definitionFactory != null
                && definitionFactory.getHierarchyUniqueNameStyle() == OlapBuilderHierarchyUniqueNameStyle.ExcludeDimensionName;
    }

    public boolean disableAutoAttributes() {
        return definitionFactory != null && definitionFactory.disableAutoAttributes();
    }

    /**
     * Falls back to the default strategy both when there is no factory and when the factory
     * returns null.
     */
    public MembersUpperLowerStrategyType membersUpperLowerCaseStrategy() {
        if (definitionFactory == null) {
            return MembersUpperLowerStrategyType.getDefault();
        }
        MembersUpperLowerStrategyType type = definitionFactory.membersUpperLowerCaseStrategy();
        return type == null ? MembersUpperLowerStrategyType.getDefault() : type;
    }

    public boolean isIncrLoadActive() {
        return definitionFactory != null && definitionFactory.incrementalLoadActive();
    }

    /**
     * Uses the same two-step fallback: DEFAULT when there is no factory or when the factory leaves
     * the option unset.
     */
    public DistinctCountOptimType getDistinctCountOptim() {
        if (definitionFactory != null && definitionFactory.getDistinctCountOptim() != null) {
            return definitionFactory.getDistinctCountOptim();
        }
        // default
        return DistinctCountOptimType.DEFAULT;
    }

    /**
     * Resolution order, as an example: if the test policy says index-in-files, the answer is true
     * even without a factory. If the test policy says false or is unset, the factory's storage
     * policy decides. Without a factory the answer is false.
     */
    public boolean isIndexInFiles() {
        if (TEST_STORAGE_POLICY != null) {
            if (TEST_STORAGE_POLICY.isIndexInFiles()) {
                return true;
            }
        }
        if (definitionFactory == null) {
            return false;
        }
        OlapBuilderStoragePolicy storagePolicy = definitionFactory.getStoragePolicy();
        return storagePolicy.isIndexInFiles();
    }

    /**
     * Uses the same resolution order as isIndexInFiles, applied to fact storage. A factory's
     * storage policy is dereferenced directly, so a factory must return one.
     */
    public boolean isFactsInFiles() {
        if (TEST_STORAGE_POLICY != null) {
            if (TEST_STORAGE_POLICY.isFactsInFiles()) {
                return true;
            }
        }
        if (definitionFactory == null) {
            return false;
        }
        OlapBuilderStoragePolicy storagePolicy = definitionFactory.getStoragePolicy();
        return storagePolicy.isFactsInFiles();
    }

    public boolean useFactsPartitioning() {
        return definitionFactory != null && definitionFactory.useFactPartitioning();
    }

    /**
     * NONE when there is no factory; otherwise whatever the factory's garbage-collector setting
     * returns.
     */
    public SchemaGarbageCollectorType getCallGC() {
        return definitionFactory == null ? SchemaGarbageCollectorType.NONE : definitionFactory.callGarbageCollector();
    }

    public boolean hasMemberPropertyConsistencyCheck() {
        return definitionFactory != null
                && definitionFactory.memberPropertyConsistencyCheck() == MemberPropertyConsistencyCheckType.ACTIVE;
    }

    /**
     * Identity equality, final so subclasses cannot change it. Two schema objects with equal names
     * stay distinct keys in maps and sets; hashCode below matches it.
     */
    @Override
    public final boolean equals(Object obj) {
        // IDENTITY
        return super.equals(obj);
    }

    @Override
    public final int hashCode() {
        // IDENTITY
        return super.hashCode();
    }

    // --------------------------------------------------------------------------------------------
    // COMMONS
    // --------------------------------------------------------------------------------------------

    public S_SchemaRef getClusterRef() {
        return clusterRef;
    }

    public String getUuid() {
        return uuid;
    }

    @Nullable
    public String getOfflineSnapshot() {
        if (information == null) {
            return null;
        }
        return information.getOfflineSnapshot();
    }

    public OlapRoleSchemaPermissions getFullControlPermissions() {
        return fullControlPermissions;
    }

    public OlapSchemaCategoryMemberManager getCategoryMemberManager() {
        return categoryMemberManager;
    }

    public OlapSchemaCalculatedMemberManager getCalcMemberManager() {
        return calcMemberManager;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        // Never returns null: a missing description becomes an empty string.
        return description == null ? "" : description;
    }

    public String getGroup() {
        return group;
    }

    @Nullable
    public OlapSchemaTimingStats getTimingStats() {
        return timingStats;
    }

    public void setTimingStats(OlapSchemaTimingStats timingStats) {
        this.timingStats = timingStats;
    }

    public OlapSchemaStatsHolder getStatsHolder() {
        return statsHolder;
    }

    public OlapSchemaFullLoadGCStats getFullLoadGCStats() {
        return statsHolder.getFullLoadGCStats();
    }

    @Nullable
    public OlapSchemaFullLoadStats getFullLoadStats() {
        return statsHolder.getFullLoadStats();
    }

    public void setFullLoadStats(OlapSchemaFullLoadStats stats) {
        statsHolder.setFullLoadStats(stats);
    }

    @Nullable
    public OlapSchemaStats getStats() {
        return statsHolder.getStats();
    }

    /**
     * Each regular cube appends its partitions to one shared list, so the result is grouped by
     * cube in cube order. Perspective cubes add nothing.
     */
    public List<OlapSchemaPartitionInformation> listPartitions() {
        List<OlapSchemaPartitionInformation> partitions = new ArrayList<>();
        for (OlapRegularCube cube : cubes) {
            cube.listPartitions(partitions);
        }
        return partitions;
    }

    /**
     * Writes the file into a fixed directory, named after the schema, and throws IOException
     * instead of overwriting an existing file. FileOutputStream does not create missing
     * directories, so the directory must already exist. Returns the absolute path written.
     */
    public String dumpFactsIndex(OlapEngineRequestContext context) throws IOException {
        File file = new File("/tmp/ic3-index/", getName() + ".icc-index");
        if (file.exists()) {
            throw new IOException("[DumpSchemaIndex] delete first: " + file.getAbsolutePath());
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            OlapLoggers.GENERAL.info(
                    "[DumpSchemaIndex] schema : " + this.getName() + " writing index to : " + file.getAbsolutePath());
            OlapSchemaDumpIndexHierarchies hierarchies = new OlapSchemaDumpIndexHierarchies();
            // Every hierarchy of every shared dimension is collected before any cube writes, so
            // each cube's dump can refer to hierarchies of all dimensions.
            this.getDimensions().forEach(d -> d.getHierarchies().forEach(hierarchies::add));
            for (OlapRegularCube cube : this.cubes) {
                cube.dumpIndex(out, hierarchies);
            }
            // Wraps the same file stream to append one trailing int after all cube data. It is
            // flushed explicitly because the try block closes only the raw stream and would drop
            // anything still buffered.
            DataOutputStream dOut = new DataOutputStream(new BufferedOutputStream(out));
            dOut.writeInt(-43);
            dOut.flush();
        }
        return file.getAbsolutePath();
    }

    public OlapSchemaStats refreshStats(@Nullable IcCubeRequestStatusManager requests) {
        // Refreshes through the stats holder, then logs the total RAM both in readable size form
        // and as a formatted number.
        OlapSchemaStats stats = statsHolder.refreshStats(requests, this);
        long ram = stats.getTotalRamSize();
        OlapLoggers.BUILDER.info(String.format("[stats] " + name + " RAM : %s %s",
                CdSizeUtils.format(ram), CdStringUtils.formatNice(ram)));
        return stats;
    }

    public OlapSchemaInformation getInformation() {
        return information;
    }

    /**
     * Polls every 10 ms, for up to 10 seconds, until the initial load sets the timing stats. If
     * the wait times out, the returned info carries null timing stats. An interrupt during the
     * wait is turned into a RuntimeException.
     */
    public OlapSchemaInformationForTests getInformationForPerformanceTests() {
        // waits (up to 10 seconds) for the timing stats of the initial load
        long expiryMS = System.currentTimeMillis() + 10_000;
        while (timingStats == null && System.currentTimeMillis() < expiryMS) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
        OlapSchemaStats stats = this.refreshStats(null);
        long totalRamSize = stats.getTotalRamSize();
        // The info starts from the schema information, the timing stats and the freshly refreshed
        // RAM total; each regular cube then adds its own figures.
        OlapSchemaInformationForTests info = new OlapSchemaInformationForTests(information, timingStats, totalRamSize);
        for (OlapRegularCube cube : cubes) {
            cube.getInformationForPerformanceTests(info);
        }
        return info;
    }

    /**
     * Fails fast with a programming exception for schemas built without a factory, unlike the
     * setting getters above, which fall back to defaults.
     */
    public IOlapBuilderSchemaDefFactory getDefinitionFactory() {
        if (definitionFactory == null) {
            throw new CdProgrammingException("missing schema-def-factory [" + getName() + "]");
        }
        return definitionFactory;
    }

    public IOlapBuilderSchemaDef getSchemaDefinition() {
        if (definitionFactory == null) {
            throw new CdProgrammingException("missing schema-def-factory [" + getName() + "]");
        }
        return definitionFactory.getSchemaDefinition();
    }

    // --------------------------------------------------------------------------------------------
    // CUBES
    // --------------------------------------------------------------------------------------------

    public void addCube(OlapRegularCube cube) {
        // Goes into both cube lists, with logging in between, keeping the save/restore list and
        // the lookup list aligned.
        allCubesForSaveRestore.add(cube);
        if (OlapLoggers.SCHEMA.isInfoEnabled()) {
            OlapLoggers.SCHEMA.info("[schema] schema [" + name + "] : add cube [" + ONames.name4Log(cube) + "]");
        }
        cubes.add(cube);
    }

    @Nullable
    public OlapPerspectiveCube lookupCubePerspectiveByName(OlapNameContext nameContext, String name) {
        // Perspective names are compared exactly, case included, unlike lookupCubeByName, which
        // ignores case.
        List<OlapPerspectiveCube> perspectives = perspectivesManager.getCubePerspectives();
        for (OlapPerspectiveCube perspective : perspectives) {
            if (perspective.getName(nameContext).equals(name)) {
                return perspective;
            }
        }
        return null;
    }

    @Nullable
    public OlapRegularCube lookupCubeByName(OlapNameContext nameContext, String name) {
        // Looks at regular cubes only, compares names with equalsIgnoreCase, and returns the first
        // match in insertion order.
        for (int ii = 0, size = cubes.size(); ii < size; ii++) {
            OlapRegularCube cube = cubes.get(ii);
            if (cube.getName(nameContext).equalsIgnoreCase(name)) {
                return cube;
            }
        }
        return null;
    }

    @Override
    public boolean hasCubes() {
        // Counts regular cubes only; perspectives do not make a schema have cubes.
        return getCubeCount() != 0;
    }

    public int getCubeCount() {
        return cubes.size();
    }

    public List<OlapRegularCube> getCubes() {
        return cubes;
    }

    public OlapUnresolvedRowsManager getUnresolvedRowsManager() {
        return unresolvedRows;
    }

    public OlapSetEvaluationController getSetEvaluationController() {
        return setEvaluationController;
    }

    public OlapPerspectiveManager getPerspectiveManager() {
        return perspectivesManager;
    }

    // --------------------------------------------------------------------------------------------
    // Member Properties Manager
    // --------------------------------------------------------------------------------------------

    public OlapMemberPropertyManager getMemberPropertyManager() {
        return memberPropertyManager;
    }

    // --------------------------------------------------------------------------------------------
    // Set Declarations / Functions
    // --------------------------------------------------------------------------------------------

    public OlapSetDeclarationManager getSetDeclarationManager() {
        return setDeclarations;
    }

    public OlapSchemaFunctionRepository getFunctionRepository() {
        return functionRepository;
    }

    public OlapSchemaFunctionRepositorySnapshot getFunctionRepositorySnapshot() {
        return functionRepository.createSnapshot();
    }

    // --------------------------------------------------------------------------------------------
    // DIMS / HIERARCHY / LEVELS ...
    // --------------------------------------------------------------------------------------------

    public void addDimension(OlapDimension dimension) {
        this.dimensions.add(dimension);
    }

    @Override
    public boolean hasDimensions() {
        return !dimensions.isEmpty();
    }

    public List<OlapDimension> getDimensions() {
        return dimensions;
    }

    /**
     * The measures dimension is always kept, whatever the permission says. Other dimensions need
     * isDimensionAuthorized. A new list is built on every call, in schema order.
     */
    public List<OlapDimension> getDimensions(IOlapDimensionsPermission permissions) {
        List<OlapDimension> authorized = new ArrayList<>();
        for (int ii = 0, size = dimensions.size(); ii < size; ii++) {
            OlapDimension dimension = dimensions.get(ii);
            if (dimension.isMeasures() || permissions.isDimensionAuthorized(dimension)) {
                authorized.add(dimension);
            }
        }
        return authorized;
    }

    @Nullable
    public OlapDimension lookupDimensionByName(OlapNameContext nameContext, String name) {
        // Uses the full control permissions, so every dimension is a candidate.
        return lookupDimensionByName(fullControlPermissions, nameContext, name);
    }

    @Nullable
    public OlapDimension lookupDimensionByName(
            IOlapDimensionsPermission schemaPermissions,
            OlapNameContext nameContext, String name) {
        List<OlapDimension> authDimensions = getDimensions(schemaPermissions);
        for (int ii = 0, size = authDimensions.size(); ii < size; ii++) {
            OlapDimension dimension = authDimensions.get(ii);
            // Compares through OlapCaseInsensitiveName, and only among dimensions the permission
            // allows; the first match wins.
            if (OlapCaseInsensitiveName.equals(dimension.getName(nameContext), name)) {
                return dimension;
            }
        }
        return null;
    }

    @Nullable
    public OlapHierarchy lookupHierarchyByUniqueName(
            IOlapDimensionsPermission permissions,
            OlapNameContext nameContext, String uniqueName) {
        List<OlapDimension> authDimensions = getDimensions(permissions);
        for (OlapDimension dimension : authDimensions) {
            for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
                String hUN = hierarchy.getUniqueName(nameContext);
                // Unique names are compared exactly. Once a hierarchy of a dimension matches, the
                // remaining hierarchies of that dimension are skipped whether or not it is
                // authorized, and the search goes on with the next dimension.
                if (hUN.equals(uniqueName)) {
                    IOlapDimensionPermission perms = permissions.getDimensionPermissions(dimension);
                    if (perms.isHierarchyAuthorized(hierarchy)) {
                        return hierarchy;
                    }
                    break;
                }
            }
        }
        return null;
    }

    // --------------------------------------------------------------------------------------------
    // Set Declarations / Definitions
    // --------------------------------------------------------------------------------------------

    @Nullable
    public OlapSetDeclaration lookupSetDeclaration(String name) {
        return this.setDeclarations.get(name);
    }

    /**
     * Double-checked setup: the volatile flag is read without a lock, and
     * setupDimensionDefinitions checks it again under the map's monitor. An unknown id raises an
     * UNEXPECTED_ERROR builder exception instead of returning null.
     */
    public IOlapBuilderDimensionDef getDimensionDefinition(String id) {
        if (!dimDefinitionsSetup) {
            setupDimensionDefinitions();
        }
        IOlapBuilderDimensionDef dim = dimDefinitions.get(id);
        if (dim == null) {
            throw new OlapBuilderErrorException(
                    OlapBuilderErrorCode.UNEXPECTED_ERROR,
                    "schema [" + name + "] missing dimension definition [" + id + "]");
        }
        return dim;
    }

    private void setupDimensionDefinitions() {
        synchronized (dimDefinitions) {
            if (dimDefinitionsSetup) {
                return;
            }
            IOlapBuilderSchemaDefFactory factory = getDefinitionFactory();
            // Creates a new schema definition with both arguments null, only to read its dimension
            // definitions; a later definition with the same id replaces an earlier one.
            IOlapBuilderSchemaDef definition = factory.createSchemaDefinition(null, null);
            for (IOlapBuilderDimensionDef dimDef : definition.getDimensions()) {
                dimDefinitions.put(dimDef.getId(), dimDef);
            }
            // Set only after every entry has been added, so a reader that sees true finds the map
            // complete.
            this.dimDefinitionsSetup = true;
        }
    }

    /**
     * The levels map is built on the first call. An unknown level index, or a member index beyond
     * the level's data, becomes an UNEXPECTED_ERROR builder exception naming the schema and the
     * index.
     */
    public OlapMember getMember(int levelIndex, int uniqueLevelMemberIndex) {
        if (!levelsSetup) {
            setupLevels();
        }
        OlapLevel level = levels.get(levelIndex);
        if (level == null) {
            throw new OlapBuilderErrorException(
                    OlapBuilderErrorCode.UNEXPECTED_ERROR,
                    "schema [" + name + "] missing level [" + levelIndex + "]");
        }
        try {
            OlapMember member = level.getMemberAtDataIdx(uniqueLevelMemberIndex);
            return member;
        } catch (IndexOutOfBoundsException ex) {
            throw new OlapBuilderErrorException(
                    OlapBuilderErrorCode.UNEXPECTED_ERROR,
                    "schema [" + name + "] level [" + level.getNameX() + "] missing member [" + uniqueLevelMemberIndex + "]");
        }
    }

    /**
     * Reads dimensions and cubes as they are at the first call. Since the flag then stays true,
     * levels of dimensions or cubes added later are not picked up.
     */
    private void setupLevels() {
        synchronized (this.levels) {
            if (levelsSetup) {
                return;
            }
            for (OlapDimension dimension : this.dimensions) {
                for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
                    for (OlapLevel level : hierarchy.getLevels()) {
                        levels.put(level.getUniqueIndex(), level);
                    }
                }
            }
            // Measures dimensions belong to cubes, not to the schema's dimension list, so their
            // levels are indexed in a second pass.
            for (OlapRegularCube cube : this.cubes) {
                OlapMeasuresDimension dimension = cube.getMeasuresDimension();
                for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
                    for (OlapLevel level : hierarchy.getLevels()) {
                        levels.put(level.getUniqueIndex(), level);
                    }
                }
            }
            this.levelsSetup = true;
        }
    }

    // === STATIC SET INFO ===

    public List<OlapSetDeclaration> getSetDeclarations() {
        // Passing null as the permission to the manager.
        return this.setDeclarations.getDeclarations(null);
    }

    public List<OlapSetDeclaration> getSetDeclarations(@Nullable IOlapSchemaPermission perms) {
        return this.setDeclarations.getDeclarations(perms);
    }

    public void addSetDeclarationIfNotContained(
            OlapInstrLocationRange definitionRange,
            IOlapSchemaPermission schemaPermissions,
            @Nullable String cube, String name, boolean sessionScoped, boolean dynamicEvaluation,
            String mdx, OlapInstr formula,
            @Nullable String displayFolder, @Nullable String description) {
        this.setDeclarations.addIfNotContained(
                definitionRange,
                schemaPermissions,
                cube, name, sessionScoped, dynamicEvaluation, mdx, formula, displayFolder, description);
    }

    public void removeSetDeclaration(
            @Nullable OlapErrorLocation errorLocation,
            IOlapSchemaPermission schemaPermissions,
            String name) {
        // The static set manager is told only when a declaration was actually removed, so an
        // unknown name changes nothing there.
        OlapSetDeclaration declaration = this.setDeclarations.remove(errorLocation, schemaPermissions, name);
        if (declaration != null) {
            this.staticSetManager.removeSetDeclaration(errorLocation, schemaPermissions, declaration);
        }
    }

    @Nullable
    public OlapSetInfoEx getSetInfoEx(OlapNameContext context, IOlapSchemaPermission perms, OlapSetDeclaration set) {
        // Returns null when the static set manager has no info for this permission. A null
        // dimensionality stays null; otherwise each hierarchy in it is turned into its unique name
        // in the given naming context, in schema dimension order.
        OlapSetInfo info = staticSetManager.getSetInfo(perms, set);
        if (info == null) {
            return null;
        }
        List<String> dimensionalityEx = null;
        if (info.dimensionality != null) {
            dimensionalityEx = new ArrayList<>();
            List<OlapHierarchy> hierarchies = getHierarchies(info.dimensionality);
            for (OlapHierarchy hierarchy : hierarchies) {
                dimensionalityEx.add(hierarchy.getUniqueName(context));
            }
        }
        return new OlapSetInfoEx(info.name, dimensionalityEx, info.estimatedSize);
    }

    // --------------------------------------------------------------------------------------------
    // ACTIONS
    // --------------------------------------------------------------------------------------------

    public int getDrillthroughActionCount() {
        return actions.getDrillthroughActionCount();
    }

    public List<OlapDrillthroughAction> getDrillthroughActions(String cubeName, OlapTuple tuple) {
        return actions.getDrillthroughActions(cubeName, tuple);
    }

    public void addDrillthroughActionIfNotContained(
            OlapInstrLocationRange definitionRange,
            IOlapSchemaPermission schemaPermissions,
            String name, @Nullable Long maxRows, List<OlapDrillthroughReturn> returns, @Nullable OlapEntityIdentifier target) {
        actions.addDrillthroughIfNotContained(definitionRange, schemaPermissions, name, maxRows, returns, target);
    }

    public void removeAction(
            @Nullable OlapErrorLocation errorLocation,
            IOlapSchemaPermission schemaPermissions,
            String name) {
        actions.remove(errorLocation, schemaPermissions, name);
    }

    // --------------------------------------------------------------------------------------------

    public void removeAllDeclaredFunctions(
            @Nullable OlapErrorLocation errorLocation,
            IOlapSchemaPermission schemaPermissions) {
        // The class loader is dropped together with the declarations, so no compiled native
        // function code stays reachable from this schema.
        this.functionRepository.removeAllDeclaredFunctions(errorLocation, schemaPermissions);
        this.nativeFunctionsCL = null;
    }

    public void removeDeclaredFunction(
            @Nullable OlapErrorLocation errorLocation,
            IOlapSchemaPermission schemaPermissions,
            String name) {
        this.functionRepository.removeDeclaredFunction(errorLocation, schemaPermissions, name);
        if (this.nativeFunctionsCL != null) {
            // Removes only the compiled class derived from the function name and keeps the loader
            // that dropCode returns. With no loader there is no compiled code to remove.
            this.nativeFunctionsCL = this.nativeFunctionsCL.dropCode("icCube.nativeFunctions." + name);
        }
    }

    public void removeAllCalcMembers(
            @Nullable OlapErrorLocation errorLocation,
            IOlapSchemaPermission schemaPermissions) {
        // Schema-level calculated members go first, then each regular cube's, each cube using the
        // permission the schema permission derives for it.
        this.calcMemberManager.deleteAll(errorLocation, schemaPermissions);
        for (OlapCube cube : this.cubes) {
            OlapCubeCalculatedMemberManager cubeCalcMemberManager = cube.getCalcMemberManager();
            IOlapCubePermission cubePermissions = schemaPermissions.getCubePermissions(cube);
            cubeCalcMemberManager.deleteAll(errorLocation, cubePermissions);
        }
    }

    public void removeAllUserMeasures(
            @Nullable OlapErrorLocation errorLocation,
            IOlapSchemaPermission schemaPermissions) {
        for (OlapCube cube : this.cubes) {
            OlapCubeCalculatedMemberManager cubeCalcMemberManager = cube.getCalcMemberManager();
            IOlapCubePermission cubePermissions = schemaPermissions.getCubePermissions(cube);
            cubeCalcMemberManager.deleteAllUserMeasures(errorLocation, cubePermissions);
        }
    }

    public void removeAllSetDeclarations(
            @Nullable OlapErrorLocation errorLocation,
            IOlapSchemaPermission schemaPermissions) {
        // Names are read once before any removal. Each removal then goes through
        // removeSetDeclaration, so the static set manager is also told.
        List<String> names = this.setDeclarations.getNames();
        for (String name : names) {
            removeSetDeclaration(errorLocation, schemaPermissions, name);
        }
    }

    public void removeAllCategoryHierarchies(
            @Nullable OlapErrorLocation errorLocation,
            IOlapSchemaPermission schemaPermissions) {
        // Works on the shared dimensions only; measures dimensions of cubes are not touched.
        for (OlapDimension dimension : this.dimensions) {
            dimension.removeAllCategoryHierarchies();
        }
    }

    public void removeAllActions(
            @Nullable OlapErrorLocation errorLocation,
            IOlapSchemaPermission schemaPermissions) {
        this.actions.clear(errorLocation, schemaPermissions);
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public String toString() {
        return name;
    }

    public void addDataSource(OlapBuilderBaseDataSource dataSource) {
        // Keyed by data source name, so adding a second source with the same name replaces the
        // first.
        dataSources.put(dataSource.getName(), dataSource);
    }

    /**
     * Category members are notified before resource cleanup, and the method reports true on every
     * call.
     */
    public boolean onSchemaUnloaded(OlapFileCleaner cleaner) {
        this.categoryMemberManager.onSchemaUnloaded();
        cleanupResources(cleaner);
        return true;
    }

    public void onBuildError(OlapFileCleaner cleaner) {
        cleanupResources(cleaner);
    }

    private void cleanupResources(OlapFileCleaner cleaner) {
    }

    public boolean useUnknownMembers() {
        return useUnknownMembers;
    }

    public int getNextDimensionIndexAndIncrement() {
        return nextDimensionIndex.getAndIncrement();
    }

    /**
     * Reuses the most recently released index first, otherwise hands out the next unused one.
     * Example with the counter starting at 1: three calls return 1, 2, 3; after releasing 2, the
     * next call returns 2 and the one after that returns 4.
     */
    public int getNextHierarchyIndexAndIncrement() {
        synchronized (nextHierarchyIndexLOCK) {
            if (!availableHierarchyIndex.isEmpty()) {
                return availableHierarchyIndex.pop();
            }
            // Post-increment returns the current high-water mark and then raises it by one.
            return nextMaxHierarchyIndex++;
        }
    }

    /**
     * Pushes the index onto the reuse stack as given, so the next allocation returns it before any
     * new index.
     */
    public void releaseNextHierarchyIndex(int index) {
        synchronized (nextHierarchyIndexLOCK) {
            availableHierarchyIndex.push(index);
        }
    }

    public int getNextLevelIndexAndIncrement() {
        return this.nextLevelIndex.getAndIncrement();
    }

    public int getNextDimensionIndex() {
        return nextDimensionIndex.get();
    }

    /**
     * Returns the high-water mark, not the number of indexes in use: released indexes waiting for
     * reuse still count.
     */
    public int getNextHierarchyIndex() {
        synchronized (nextHierarchyIndexLOCK) {
            return nextMaxHierarchyIndex;
        }
    }

    public long getNextCalcMemberDeclarationOrder() {
        return nextCalcMemberDeclarationOrder.getAndIncrement();
    }

    public int getDimensionCount() {
        return dimensions.size();
    }

    /**
     * Sums the hierarchies of the shared dimensions only; cube measures dimensions are not
     * counted.
     */
    public int getHierarchyCount() {
        int count = 0;
        for (OlapDimension dimension : getDimensions()) {
            count += dimension.getHierarchyCount();
        }
        return count;
    }

    /**
     * Without information, a fixed default date at the start of day in the system time zone is
     * returned instead of null. getNullableLastDataUpdatedTime returns null in that case.
     */
    public Date getLastDataUpdatedTime() {
        if (information == null) {
            return Date.from(LocalDate.of(2000, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        return information.getLastDataUpdatedTime();
    }

    public void setLastDataUpdatedTime(Date lastUpdate) {
        // Does nothing when there is no information to update.
        if (information != null) {
            information.setLastDataUpdatedTime(lastUpdate);
        }
    }

    /**
     * Returns -1 when no information is available.
     */
    public long getLastDataUpdatedTimeX() {
        if (information == null) {
            return -1;
        }
        return information.getLastDataUpdatedTimeX();
    }

    @Nullable
    public Date getNullableLastDataUpdatedTime() {
        if (information == null) {
            return null;
        }
        return information.getLastDataUpdatedTime();
    }

    @Nullable
    public Date getNullableLastRefreshTime() {
        if (information == null) {
            return null;
        }
        return information.getRefreshTimeStart();
    }

    // --------------------------------------------------------------------------------------------
    // Perspective
    // --------------------------------------------------------------------------------------------

    public void addPerspective(OlapPerspective perspective) {
        perspectivesManager.addPerspective(perspective);
    }

    @Nullable
    public OlapPerspective getDefaultPerspective() {
        return perspectivesManager.getDefaultPerspective();
    }

    public IOlapSchemaPermission decorateWithPerspective(IOlapSchemaPermission rolePermission) {
        return perspectivesManager.decorateWithPerspective(rolePermission);
    }

    // --------------------------------------------------------------------------------------------
    // Reporting
    // --------------------------------------------------------------------------------------------

    public List<OlapBuilderBaseDataSource<?>> getReportingDataSources(@Nullable IOlapSchemaPermission permissions) {
        List<OlapBuilderBaseDataSource<?>> sources = new ArrayList<>();
        for (OlapBuilderBaseDataSource<?> dataSource : dataSources.values()) {
            OlapBuilderDataSourceVisibility visibility = dataSource.getVisibility();
            if (visibility == OlapBuilderDataSourceVisibility.REPORTING) {
                if (permissions == null || permissions.isReportingDataSourceAuthorized(dataSource)) {
                    sources.add(dataSource);
                }
            }
        }
        return sources;
    }

    @Nullable
    public OlapBuilderBaseDataSource<?> getReportingDataSource(@Nullable IOlapSchemaPermission permissions, String name) {
        // Names are map keys, so at most one source matches. The loop stops at that match and
        // returns null when it is not authorized.
        for (OlapBuilderBaseDataSource<?> dataSource : dataSources.values()) {
            OlapBuilderDataSourceVisibility visibility = dataSource.getVisibility();
            if (visibility == OlapBuilderDataSourceVisibility.REPORTING) {
                if (dataSource.getName().equals(name)) {
                    if (permissions == null || permissions.isReportingDataSourceAuthorized(dataSource)) {
                        return dataSource;
                    }

                    break;
                }
            }
        }
        return null;
    }

    @Nullable
    public OlapBuilderBaseDataSource<?> getDataSource(String name) {
        for (OlapBuilderBaseDataSource<?> dataSource : dataSources.values()) {
            if (dataSource.getName().equals(name)) {
                return dataSource;
            }
        }
        return null;
    }

    // --------------------------------------------------------------------------------------------
    // Permissions
    // --------------------------------------------------------------------------------------------

    public List<OlapCube> getCubes(IOlapSchemaPermission permissions) {
        // Perspective cubes come first. A perspective is listed only if it is authorized and the
        // security part still allows its underlying regular cube. A regular cube is then skipped
        // when an authorized perspective has the same name ignoring case. Example: regular cube
        // "Sales" plus authorized perspective "SALES" give only the perspective; if that
        // perspective is not authorized, "Sales" is listed as long as the cube itself is
        // authorized.
        OlapNameContext nameContext = OlapNameContext.DEFAULT_VALUES;
        List<OlapCube> allCubes = new ArrayList<>();
        Set<String> authorizedCubePerspectiveNames = new HashSet<>();
        List<OlapPerspectiveCube> perspectiveCubes = perspectivesManager.getCubePerspectives();
        for (OlapPerspectiveCube perspectiveCube : perspectiveCubes) {
            boolean authorized = permissions.isPerspectiveAuthorized(perspectiveCube);
            if (authorized) {
                OlapRegularCube actualCube = perspectiveCube.getRegularCube();
                IOlapSchemaPermission security = permissions.security();
                if (!security.isCubeAuthorized(actualCube)) {
                    continue;
                }
                authorizedCubePerspectiveNames.add(perspectiveCube.getName(nameContext).toUpperCase());
                allCubes.add(perspectiveCube);
            }
        }
        for (OlapCube cube : cubes) {
            String cubeName = cube.getName(nameContext).toUpperCase();
            boolean authorized = permissions.isCubeAuthorized(cube);
            boolean withAuthorizedPerspectiveOverwrite = authorizedCubePerspectiveNames.contains(cubeName);
            if (authorized && !withAuthorizedPerspectiveOverwrite) {
                allCubes.add(cube);
            }
        }
        return allCubes;
    }

    @Nullable
    public OlapCube lookupCubeByName(
            IOlapSchemaPermission permissions,
            OlapNameContext nameContext,
            @Nullable String name) {
        // A null name gives null. "$default$", in any case, picks the first authorized cube, but
        // only after no cube matched that name literally. That first cube is a perspective
        // whenever any perspective is listed.
        if (name != null) {
            List<OlapCube> cubes = getCubes(permissions);
            for (OlapCube cube : cubes) {
                if (OlapCaseInsensitiveName.equals(cube.getName(nameContext), name)) {
                    return cube;
                }
            }
            if (!cubes.isEmpty() && "$default$".equalsIgnoreCase(name)) {
                return cubes.get(0);
            }
        }
        return null;
    }

    @Nullable
    public OlapCube lookupCubeByNameEx(
            IOlapSchemaPermission permissions,
            OlapNameContext nameContext,
            @Nullable String name) {
        // Same as lookupCubeByName with permissions, except for a null name. A null name returns
        // the only authorized cube when exactly one exists: one visible cube is returned, while
        // two or none give null.
        List<OlapCube> cubes = getCubes(permissions);
        if (name != null) {
            for (OlapCube cube : cubes) {
                if (OlapCaseInsensitiveName.equals(cube.getName(nameContext), name)) {
                    return cube;
                }
            }
            if (!cubes.isEmpty() && "$default$".equalsIgnoreCase(name)) {
                return cubes.getFirst();
            }
        } else {
            if (cubes.size() == 1) {
                return cubes.getFirst();
            }
        }
        return null;
    }

    /**
     * Throws NoSuchElementException when the schema has no regular cube; getFirstNullableCube
     * returns null instead.
     */
    public OlapRegularCube getFirstCube() {
        return cubes.getFirst();
    }

    @Nullable
    public OlapCube getFirstNullableCube() {
        return cubes.isEmpty() ? null : cubes.getFirst();
    }

    /**
     * Asks each regular cube's fact manager in order, and the first non-null answer wins. When no
     * cube knows the measure, a RuntimeException naming it is thrown, so
     * measureHasNullsInFactColumns fails the same way.
     */
    public IOlapFactMeasureGroupManagerForEval getFactManager(OlapMeasureMember measure) {
        for (OlapRegularCube cube : cubes) {
            IOlapCubeFactsForEval cubeFactManager = cube.getCubeFactManager();
            IOlapFactMeasureGroupManagerForEval factManager = cubeFactManager.getFactManager(measure);
            if (factManager != null) {
                return factManager;
            }
        }
        throw new RuntimeException("internal error: missing facts manager for measure [" + measure.getName(OlapNameContext.DEFAULT_VALUES) + "]");
    }

    // --------------------------------------------------------------------------------------------
    // STATIC SET EVALUATIONS
    // --------------------------------------------------------------------------------------------

    @Nullable
    public OlapSetEvaluation getEvaluatedStaticSetDeclaration(OlapEvaluationContext context, OlapSetDeclaration setDeclaration) {
        return this.staticSetManager.getEvaluatedStaticSetDeclaration(context, setDeclaration);
    }

    public OlapSetEvaluation evaluateStaticSetDeclaration(OlapEvaluationContext context, OlapSetDeclaration setDeclaration) {
        return this.staticSetManager.evaluateStaticSetDeclaration(context, setDeclaration);
    }

    // --------------------------------------------------------------------------------------------
    // on engine status changed
    // --------------------------------------------------------------------------------------------

    public void onSchemaPartitionsUnloaded(OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        // Every event fan-out below keeps the same order: static sets first, then perspectives,
        // then category members.
        this.staticSetManager.onSchemaPartitionsUnloaded(unloadPartitionsInfo);
        this.perspectivesManager.onSchemaPartitionsUnloaded(unloadPartitionsInfo);
        this.categoryMemberManager.onSchemaPartitionsUnloaded(unloadPartitionsInfo);
    }

    public void onSchemaPartitionsLoaded(OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        this.staticSetManager.onSchemaPartitionsLoaded(loadPartitionsInfo);
        this.perspectivesManager.onSchemaPartitionsLoaded(loadPartitionsInfo);
        this.categoryMemberManager.onSchemaPartitionsLoaded(loadPartitionsInfo);
    }

    public void onSchemaPartitionsLoadError() {
        this.staticSetManager.onSchemaPartitionsLoadError();
        this.perspectivesManager.onSchemaPartitionsLoadError();
        this.categoryMemberManager.onSchemaPartitionsLoadError();
    }

    public void onSchemaIncrLoaded(OlapEngineRequestContext context, OlapSchemaIncrLoadInfo incrLoadInfo) {
        this.staticSetManager.onSchemaIncrLoaded(context, incrLoadInfo);
        this.perspectivesManager.onSchemaIncrLoaded(incrLoadInfo);
        this.categoryMemberManager.onSchemaIncrLoaded(incrLoadInfo);
        // After the managers, the incremental load manager records success. This needs
        // incrementalLoad, which exists only when the factory turns incremental load on.
        IncrLoadInstanceManager manager = incrementalLoad.getManager();
        manager.onIncrLoadSucceeded();
    }

    public void onSchemaIncrLoadedOnError() {
        this.staticSetManager.onSchemaIncrLoadedOnError();
        this.perspectivesManager.onSchemaIncrLoadedOnError();
        this.categoryMemberManager.onSchemaIncrLoadedOnError();
    }

    public void onScriptStatementApplied(OlapScriptInformation information) {
        this.staticSetManager.onScriptStatementApplied(information);
        this.perspectivesManager.onScriptStatementApplied();
        this.categoryMemberManager.onScriptStatementApplied(information);
    }

    // --------------------------------------------------------------------------------------------
    // security
    // --------------------------------------------------------------------------------------------

    /**
     * Checks if the security part of the given permission is the full control one or one of the registered ones.
     */
    public boolean containsSecurityPermissions(IOlapSchemaPermission schemaPermission) {
        // Only the security part of the given permission is compared, so a wrapped permission
        // matches when its security view equals a stored one. Full control is checked first, then
        // each registered value with equals, all under the map lock.
        schemaPermission = schemaPermission.security();
        synchronized (allSchemaPermissions) {
            if (this.fullControlPermissions.equals(schemaPermission)) {
                return true;
            }
            for (IOlapSchemaPermission permissions : allSchemaPermissions.values()) {
                if (permissions.equals(schemaPermission)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Nullable
    public IOlapSchemaPermission getPermissions(
            OlapRoleSchemasRegularPermissions schemasPermissions) {
        final IOlapSchemaPermission perms;
        synchronized (allSchemaPermissions) {
            // A plain read under the same lock that every writer of the permission map uses.
            perms = this.allSchemaPermissions.get(schemasPermissions);
        }
        return perms;
    }

    public void setPermissions(
            OlapRoleSchemasRegularPermissions schemasPermissions,
            OlapRoleSchemaNotCreatedPermissions permissions) {
        synchronized (allSchemaPermissions) {
            this.allSchemaPermissions.put(schemasPermissions, permissions);
        }
    }

    @Nullable
    public IOlapSchemaPermission switchPermissions(
            OlapRoleSchemasRegularPermissions schemasPermissions,
            IOlapSchemaPermission permissions) {
        // Stores the new permission in three cases only: the role already has an entry; its
        // on-the-fly template has an entry; or a template exists and the new permission reports
        // itself created. The previous value is returned, which is null for a new entry. When no
        // case applies, nothing is stored and null is returned.
        synchronized (allSchemaPermissions) {
            if (this.allSchemaPermissions.containsKey(schemasPermissions)) {
                return this.allSchemaPermissions.put(schemasPermissions, permissions);
            }
            IOlapSchemasPermission perms = schemasPermissions.getOnTheFlyTemplate();
            if (perms != null && this.allSchemaPermissions.containsKey(perms)) {
                return this.allSchemaPermissions.put(schemasPermissions, permissions);
            }
            if (perms != null && permissions.isCreated()) {
                return this.allSchemaPermissions.put(schemasPermissions, permissions);
            }
        }
        return null;
    }

    public void removeAllPermissions() {
        synchronized (allSchemaPermissions) {
            this.allSchemaPermissions.clear();
        }
    }

    public void removePermissions(List<IOlapSchemasPermission> allPerms) {
        synchronized (allSchemaPermissions) {
            for (IOlapSchemasPermission perms : allPerms) {
                this.allSchemaPermissions.remove(perms);
            }
        }
    }

    /**
     * Only permissions in error state contribute, keyed by role name with read-only views of their
     * error lists. If two entries share a role name, the one seen later replaces the earlier one.
     */
    public Map<String, List<? extends CdError>> getPermsErrors() {
        Map<String, List<? extends CdError>> errors;
        synchronized (allSchemaPermissions) {
            errors = new HashMap<>();
            for (IOlapSchemaPermission permissions : allSchemaPermissions.values()) {
                // The pattern match both filters out non-error permissions and gives typed access
                // to the role name and errors.
                if (permissions instanceof OlapRoleSchemaOnErrorPermissions errPermissions) {
                    errors.put(errPermissions.getRoleName(), Collections.unmodifiableList(errPermissions.getErrors()));
                }
            }
        }
        return errors;
    }

    // --------------------------------------------------------------------------------------------
    // incremental load
    // --------------------------------------------------------------------------------------------

    public IncrLoadSavePoints getIncrementalLoad() {
        return incrementalLoad;
    }

    public void upgradeToRealTime() {
        incrementalLoad.upgradeToRealTime();
    }

    public boolean acceptIncrLoad() {
        IncrLoadInstanceManager manager = incrementalLoad.getManager();
        return manager.acceptIncrLoad();
    }

    public String incrLoads() {
        IncrLoadInstanceManager manager = incrementalLoad.getManager();
        return manager.incrLoads();
    }

    public boolean isIncrLoadDeActivatedOnError() {
        return incrementalLoad.isIncrLoadDeActivatedOnError();
    }

    /**
     * Marks both the save points and the schema information as deactivated, so the state stays
     * consistent between them.
     */
    public void deActivateIncrLoadOnError() {
        incrementalLoad.deActivateIncrLoadOnError();
        information.deActivateIncrLoadOnError();
    }

    // --------------------------------------------------------------------------------------------
    // Role listener
    // --------------------------------------------------------------------------------------------

    public void onSecurityAllPermissionsRemoved() {
        this.perspectivesManager.onSecurityPermissionsRemoved();
        this.staticSetManager.onSecurityAllPermissionsRemoved();
        this.categoryMemberManager.onSecurityPermissionsRemoved();
    }

    /**
     * Perspectives get the same notification as when all permissions are removed. Static sets and
     * category members get the new permission, which may be null.
     */
    public void onSecurityPermissionsSwitched(OlapEngineRequestContext context, @Nullable IOlapSchemaPermission permissions) {
        perspectivesManager.onSecurityPermissionsRemoved();
        staticSetManager.onSecurityPermissionsSwitched(context, permissions);
        categoryMemberManager.onSecurityPermissionsSwitched(permissions);
    }

    // --------------------------------------------------------------------------------------------
    // Members
    // --------------------------------------------------------------------------------------------

    public void requiresLoadSchemaMembersPostProcessing(boolean flag) {
        this.requiresLoadSchemaMembersPostProcessing = flag;
    }

    public boolean requiresLoadSchemaMembersPostProcessing() {
        return requiresLoadSchemaMembersPostProcessing;
    }

    public void onLoadSchemaMembersPostProcessingDone() {
        this.requiresLoadSchemaMembersPostProcessing = false;
    }

    /**
     * For each hierarchy that accepts category members, bitmaps are deleted in every regular cube;
     * other hierarchies are left untouched.
     */
    public void deleteAllCategoryHierarchyBitmaps() {
        for (OlapDimension dimension : this.dimensions) {
            List<OlapHierarchy> hierarchies = dimension.getHierarchies();
            for (OlapHierarchy hierarchy : hierarchies) {
                if (hierarchy.acceptCategoryMembers()) {
                    for (OlapRegularCube cube : this.cubes) {
                        cube.deleteCategoryHierarchyBitmaps(hierarchy);
                    }
                }
            }
        }
    }

    public void deleteCategoryHierarchyBitmaps(OlapHierarchy hierarchy) {
        for (OlapRegularCube cube : this.cubes) {
            cube.deleteCategoryHierarchyBitmaps(hierarchy);
        }
    }

    /**
     * Hierarchies are reset first, then the category members held by the schema-level calculated
     * member manager.
     */
    public void resetAllCategoryMembers() {
        for (OlapDimension dimension : this.dimensions) {
            List<OlapHierarchy> hierarchies = dimension.getHierarchies();
            for (OlapHierarchy hierarchy : hierarchies) {
                if (hierarchy.acceptCategoryMembers()) {
                    hierarchy.resetCategoryMembers();
                }
            }
        }
        this.calcMemberManager.resetCategoryMembers();
    }

    // --------------------------------------------------------------------------------------------
    // STATS
    // --------------------------------------------------------------------------------------------

    public OlapSchemaStats createStats(@Nullable OlapSchemaTableStats tStats) {
        // Builds statistics in a fixed order: timestamps from the schema information, then
        // fact-indexing dimensions no cube uses, then stats for each dimension. Category stats
        // come next, but only when a cluster node schema is registered; then facts stats for each
        // cube, and last the sizes of save points, bridges, lookup tables and auto-exist bitmaps.
        try {
            long startMS = System.currentTimeMillis();
            if (OlapLoggers.BUILDER.isDebugEnabled()) {
                OlapLoggers.BUILDER.debug("[stats] starting for schema : " + name);
            }
            Date backupTimestamp = information.getRestoredBackupTimestampD();
            Date lastUpdateTimestamp = information.getLastDataUpdatedTime();
            Date refreshTimestamp = information.getRefreshTimeStart();
            OlapStatsContext context = new OlapStatsContext(getUnresolvedRowsManager());
            if (OlapLoggers.BUILDER.isDebugEnabled()) {
                OlapLoggers.BUILDER.debug("[stats] non-indexing dimensions");
            }
            List<String> nonIndexingDimensions = this.extractNonIndexingDimensions();
            if (OlapLoggers.BUILDER.isDebugEnabled()) {
                OlapLoggers.BUILDER.debug("[stats] dimensions");
            }
            // Dimension stats are keyed by default name and passed to each cube's createStats, so
            // cube facts stats can refer to the stats of their dimensions.
            Map<String, OlapDimensionStats> indexedDimensionsStats = new HashMap<>();
            List<OlapDimensionStats> dimensionsStats = new ArrayList<>();
            for (OlapDimension dimension : this.dimensions) {
                OlapDimensionStats dimensionStats = dimension.createStats();
                indexedDimensionsStats.put(dimension.getName(OlapNameContext.DEFAULT_VALUES), dimensionStats);
                dimensionsStats.add(dimensionStats);
            }
            OlapCategoryStats categoryStats = null;
            if (n_schema != null) {
                // Category stats stay null for schemas with no registered cluster node schema.
                categoryStats = n_schema.createCategoryStats();
            }
            List<OlapFactsStats> factsStats = new ArrayList<>();
            if (OlapLoggers.BUILDER.isDebugEnabled()) {
                OlapLoggers.BUILDER.debug("[stats] facts");
            }
            for (OlapRegularCube cube : cubes) {
                factsStats.addAll(cube.createStats(context, indexedDimensionsStats));
            }
            if (OlapLoggers.BUILDER.isDebugEnabled()) {
                OlapLoggers.BUILDER.debug("[stats] others");
            }
            long savePointsRamSize = incrLoadSizeOf();
            long bridgeSize = bridgeSizeOf();
            long lookupTableSize = lookupTableSizeOf();
            List<OlapSavePointStats> savePoints = createSavePointsStats();
            long autoExistRamSize = this.autoExistContainer.sizeOf();
            if (OlapLoggers.BUILDER.isDebugEnabled()) {
                OlapLoggers.BUILDER.debug("[stats] done");
            }
            OlapSchemaStats stats = new OlapSchemaStats(
                    getFullLoadGCStats(), getFullLoadStats(), tStats,
                    backupTimestamp, lastUpdateTimestamp, refreshTimestamp, name, context.getWarnings(), timingStats,
                    this.isIncrLoadActive(), nonIndexingDimensions, dimensionsStats, categoryStats, factsStats,
                    savePointsRamSize, bridgeSize, lookupTableSize, savePoints, autoExistRamSize);

            if (OlapLoggers.BUILDER.isDebugEnabled()) {
                OlapLoggers.BUILDER.debug("[stats] completed for schema [" + this.name + "] in " + CdTimeUtils.formatMillisEx(startMS));
            }
            if (OlapLoggers.BUILDER.isInfoEnabled()) {
                // The info log prints the detailed form, while the dedicated stats logger gets the
                // shorter form.
                OlapLoggers.BUILDER.info("[stats] schema statistics\n" + stats.print(true));
            }
            if (OlapLoggers.BUILDER_STATS.isInfoEnabled()) {
                OlapLoggers.BUILDER_STATS.info("[stats] schema statistics\n" + stats.print(false));
            }
            return stats;
        } catch (RuntimeException ex) {
            OlapLoggers.BUILDER.error("[builder] creates schema [" + name + "] stats error", ex);
            List<String> warnings = new ArrayList<>();
            warnings.add("Statistics not available due to an unexpected error (check the logs for more details).");
            List<String> nonIndexingDimensions = Collections.emptyList();
            List<OlapDimensionStats> dimensionsStats = Collections.emptyList();
            List<OlapFactsStats> factsStats = Collections.emptyList();
            OlapSchemaStats stats = new OlapSchemaStats(
                    getFullLoadGCStats(), getFullLoadStats(), tStats, null, new Date(), new Date(), name,
                    warnings, timingStats, this.isIncrLoadActive(), nonIndexingDimensions, dimensionsStats, null, factsStats,
                    0, 0, 0, null, 0);

            return stats;
        }
    }

    public long lookupTableSizeOf() {
        return OlapLookupTableSizeHelper.sizeOf(lookupTables.values());
    }

    public long bridgeSizeOf() {
        return bridges.sizeOf();
    }

    public long incrLoadSizeOf() {
        // Zero when incremental load is off and no save-point holder exists.
        return incrementalLoad != null ? incrementalLoad.sizeOf() : 0L;
    }

    /**
     * Lists dimensions marked fact-indexing that no cube reports among its indexing dimensions,
     * sorted by default name. Example: A, B and C are fact-indexing and the cubes index only B,
     * giving ["A", "C"].
     */
    private List<String> extractNonIndexingDimensions() {
        Set<OlapDimension> indexingDimensions = new HashSet<>();
        for (OlapRegularCube cube : cubes) {
            indexingDimensions.addAll(cube.getIndexingDimensions());
        }
        List<String> nonIndexingDimensions = new ArrayList<>();
        for (OlapDimension dimension : dimensions) {
            if (dimension.isFactIndexing() && !indexingDimensions.contains(dimension)) {
                nonIndexingDimensions.add(dimension.getName(OlapNameContext.DEFAULT_VALUES));
            }
        }
        nonIndexingDimensions.sort(String::compareTo);
        return nonIndexingDimensions;
    }

    /**
     * A lighter variant for incremental loads, with no timestamps, RAM sizes or category stats.
     * Save-point stats are null when incremental load is off.
     */
    public OlapIncrLoadStats createIncrLoadStats() {
        OlapStatsContext context = new OlapStatsContext(getUnresolvedRowsManager());
        List<OlapDimensionStats> dimensionsStats = new ArrayList<>();
        for (OlapDimension dimension : this.dimensions) {
            dimensionsStats.add(dimension.createIncrLoadStats());
        }
        List<OlapFactsStats> factsStats = new ArrayList<>();
        for (OlapRegularCube cube : cubes) {
            factsStats.addAll(cube.createIncrLoadStats(context));
        }
        List<OlapSavePointStats> savePoints = createSavePointsStats();
        return new OlapIncrLoadStats(dimensionsStats, factsStats, savePoints);
    }

    @Nullable
    private List<OlapSavePointStats> createSavePointsStats() {
        if (incrementalLoad == null) {
            return null;
        }
        return incrementalLoad.createStats();
    }

    /**
     * Walks dimensions in schema order and adds a dimension once for each of its hierarchies found
     * in the tuple dimensionality.
     */
    public OlapDimensionality toDimensionality(OlapTupleDimensionality tupleDimensionality) {
        OlapDimensionality dim = new OlapDimensionality();
        for (OlapDimension dimension : dimensions) {
            for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
                if (tupleDimensionality.isIn(hierarchy)) {
                    dim.add(dimension);
                }
            }
        }
        return dim;
    }

    /**
     * The index passed to the action is the hierarchy's position inside its own dimension, not a
     * schema-wide index. Returning false ends the whole walk, remaining dimensions included.
     */
    public void forEachHierarchy(
            OlapTupleDimensionality tupleDimensionality,
            CdActionEx<OlapHierarchy> action) {
        for (OlapDimension dimension : dimensions) {
            List<OlapHierarchy> hierarchies = dimension.getHierarchies();
            for (int ii = 0; ii < hierarchies.size(); ii++) {
                OlapHierarchy hierarchy = hierarchies.get(ii);
                if (tupleDimensionality.isIn(hierarchy)) {
                    if (!action.apply(ii, hierarchy)) {
                        return;
                    }
                }
            }
        }
    }

    public List<OlapHierarchy> getHierarchies(OlapTupleDimensionality dimensionality) {
        List<OlapHierarchy> hierarchies = new ArrayList<>();
        // The action always returns true, so every matching hierarchy is collected, in dimension
        // order.
        this.forEachHierarchy(dimensionality, (index, hierarchy) -> {
            hierarchies.add(hierarchy);
            return true;
        });
        return hierarchies;
    }

    public void updateIncrLoadSavePoints(
            OlapBuilderLoadMeasureGroupContext context,
            IOlapBuilderDataTableDef tableDef,
            IncrLoadTableSavePoint savePoint) {
        incrementalLoad.updateIncrLoadSavePoints(context, tableDef, savePoint);
    }

    // --------------------------------------------------------------------------------------------
    // cluster
    // --------------------------------------------------------------------------------------------

    public void setClusterDef(S_SchemaDef schemaDef) {
        this.clusterDef = schemaDef;
    }

    public S_SchemaDef getClusterSchemaDef() {
        if (this.clusterDef == null) {
            throw new RuntimeException("internal error: inconsistent schema ( " + this.getName() + " ) cluster setup");
        }
        return clusterDef;
    }

    public boolean hasClusterSchemaDef() {
        return clusterDef != null;
    }

    public boolean isBackupActivated() {
        return definitionFactory != null && definitionFactory.backup() == BackupType.ACTIVE;
    }

    /**
     * When restoring, the backup directory's name becomes the restore timestamp in the schema
     * information, if information exists.
     */
    public void setBackupDir(File backupDir, boolean restoring, @Nullable M_RestorePartitionManager restoringPartitionManager) {
        this.backupDir = backupDir;
        this.restoring = restoring;
        if (restoring && information != null) {
            information.setRestoreTimestamp(backupDir.getName());
        }
        this.restoringPartitionManager = restoringPartitionManager;
    }

    @Nullable
    public File getBackupDir() {
        return backupDir;
    }

    public void disableBackupOnError() {
        OlapLoggers.BACKUP.error("[backup] backup disabled (on-error) for schema [" + name + "]");
        backupDisabledOnError = true;
    }

    public void resetDisableBackupOnError() {
        OlapLoggers.BACKUP.error("[backup] backup re-activated because of incr. load recoverable error for schema [" + name + "]");
        backupDisabledOnError = false;
    }

    public boolean isBackupDisabledOnError() {
        return backupDisabledOnError;
    }

    /**
     * Backup runs only when it has not been disabled by an error, a directory is set and no
     * restore is in progress.
     */
    public boolean isBackuping() {
        return !backupDisabledOnError && backupDir != null && !restoring;
    }

    public boolean isRestoring() {
        return restoring;
    }

    /**
     * Ending a restore drops the partition manager. Ending it with backupOff also clears the
     * directory, so isBackuping stays false until setBackupDir is called again.
     */
    public void setRestoring(boolean restoring, boolean backupOff) {
        this.restoring = restoring;
        if (!restoring) {
            this.restoringPartitionManager = null;
        }
        if (!restoring && backupOff) {
            OlapLoggers.BACKUP.warn("[backup] backup disabled (from restore params.) for schema [" + name + "]");
            backupDir = null;
        }
    }

    /**
     * Only valid during a restore started with a partition manager; otherwise this throws.
     */
    public M_RestorePartitionManager getRestoringPartitionManager() {
        if (this.restoringPartitionManager == null) {
            throw new RuntimeException("internal error : missing restoring partition manager");
        }
        return this.restoringPartitionManager;
    }

    public void setRestoreTimestamp(String timestamp) {
        if (information != null) {
            information.setRestoreTimestamp(timestamp);
        }
    }

    // --------------------------------------------------------------------------------------------
    // BRIDGES
    // --------------------------------------------------------------------------------------------

    public void commitBridgesDiff() {
        bridges.commitDiff();
    }

    public void saveBridges(M_BackupContext context) throws IOException {
        bridges.save(context);
    }

    /**
     * Restores the bridge maps first, then rebuilds a resolver for every bridge link of every fact
     * in the restored schema's definition. Lookup-table bridges are skipped, and building maps are
     * fetched with the incremental map turned off.
     */
    public void restoreBridges(M_RestoreContext context) throws IOException {
        bridges.restore(context);
        // rebuild from saved bridges.

        context
                .getSchema()
                .getDefinitionFactory()
                .getSchemaDefinition()
                .getCubes()
                .forEach(cube -> {
                    cube
                            .getFacts()
                            .forEach(facts -> {
                                Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> dimensionMap = facts.getDimensionMap();
                                dimensionMap.forEach((k, link) -> {
                                    if (link.isBridge()) {
                                        OlapBridgeDef bridge = link.buildBridge();
                                        if (!bridge.isLookupTable(link)) {
                                            List<OlapSingleBridgeBaseMap> maps = bridge
                                                    .getSingleBridgeDefs()
                                                    .stream()
                                                    .map(singleBridge -> bridges.getForBuilding(singleBridge, false))
                                                    .collect(Collectors.toList());
                                            OlapBridgeResolver resolver = new OlapBridgeResolver(maps);
                                            bridgeResolvers.put(bridge, resolver);
                                        }
                                    }
                                });
                            });
                });
    }

    public void setupBridges(
            Function<String, String> tableNames,
            IOlapBuilderDataViewLinksDef link,
            OlapBridgeDef bridge) {
        // A null bridge is a no-op. Lookup-table bridges share one table per table id and source
        // column, created on first use with the name mapped from the table id; every call adds its
        // target column. Other bridges get one resolver per definition, built once from one map
        // per single bridge.
        if (bridge == null) {
            return;
        }
        if (bridge.isLookupTable(link)) {
            String tableId = bridge.getLookupTableTableId();
            IOlapBuilderDataColumnDef from = bridge.getLookupTableFrom();
            IOlapBuilderDataColumnDef to = bridge.getLookupTableTo();
            OlapLookupTableKey key = new OlapLookupTableKey(tableId, from);
            OlapLookupTable table = lookupTables.computeIfAbsent(key, k -> {
                String tableName = tableNames.apply(tableId);
                return new OlapLookupTable(tableName, tableId, from);
            });
            table.addTo(to);
        } else {
            // computeIfAbsent builds each resolver at most once per definition, so repeated setup
            // calls for the same bridge reuse the existing maps.
            bridgeResolvers.computeIfAbsent(bridge, olapBridge -> {
                List<OlapSingleBridgeBaseMap> maps = bridge
                        .getSingleBridgeDefs()
                        .stream()
                        .map(singleBridge -> bridges.getOrCreateForSetup(singleBridge))
                        .collect(Collectors.toList());
                return new OlapBridgeResolver(maps);
            });
        }
    }

    public IOlapBuilderTableListener getBridgeTableListenerForBuilding(OlapBuilderContext context, @Nullable OlapSingleBridgeDef definition) {
        // The incremental map is used only when an incremental load runs while backup is active.
        // Returns null when no definition is given.
        boolean useIncrMap = context.isIncrLoad() && context.isBackuping();
        OlapSingleBridgeBaseMap singleMap = bridges.getForBuilding(definition, useIncrMap);
        return definition == null ? null : definition.createListener(singleMap);
    }

    @Nullable
    public IOlapBridgeResolver getBridgeResolverForFacts(
            OlapBridgeDef bridge,
            OlapDimension dimension /* for cache of its indexing hierarchy */) {
        if (bridge == null) {
            return null;
        }
        OlapBridgeResolver resolver = bridgeResolvers.get(bridge);
        if (resolver == null) {
            return null;
        }
        // When the resolver accepts the indexing hierarchy's largest member index for its fact
        // cache, the result is wrapped so that cache lookups also go through getValues with the
        // dimension captured here. Otherwise the plain facts resolver is returned. Returns null
        // for a null bridge or one without a resolver.
        if (resolver.canUseDimKeyForFactCache(dimension.getFactIndexingHierarchy().getMaxUniqueMemberIndex())) {
            IOlapBridgeResolver forFacts = resolver.getForFacts();
            return new IOlapBridgeResolver() {
                @Override
                public Comparable getValues(
                        OlapDimension dimension, Comparable key, boolean useUnknownMembers)
                        throws OlapBuilderFactSolveRowError {
                    return forFacts.getValues(dimension, key, useUnknownMembers);
                }

                @Override
                public Comparable getValuesForCache(Comparable nativeKeyValue, boolean useUnknownMembers)
                        throws OlapBuilderFactSolveRowError {
                    // Cache lookups ignore any dimension supplied later and always resolve with
                    // the dimension captured when the wrapper was made.
                    return forFacts.getValues(dimension, nativeKeyValue, useUnknownMembers);
                }
            };
        } else {
            return resolver.getForFacts();
        }
    }

    public OlapBridgeResolver getResolverForTest(OlapBridgeDef bridge) {
        return bridge == null ? null : bridgeResolvers.get(bridge);
    }

    public Collection<OlapBridgeDef> getBridgeResolverDefinitions() {
        // Copies the current keys into a new list, so later changes to the resolver map do not
        // show through.
        return Collections.list(bridgeResolvers.keys());
    }

    @Nullable
    public OlapSingleBridgeDef lookupBridgeDefinitions(
            String tableId, List<String> keyColNames, List<String> valColNames) {
        return bridges.lookupDefinition(tableId, keyColNames, valColNames);
    }

    public Collection<OlapLookupTable> getLookupTables() {
        // A read-only live view: lookup tables added later appear in it, but callers cannot remove
        // any.
        return Collections.unmodifiableCollection(lookupTables.values());
    }

    @Nullable
    public OlapLookupTable getLookupTable(OlapLookupTableKey key) {
        return lookupTables.get(key);
    }

    /**
     * Empties all three bridge stores together. setupBridges or restoreBridges must run again
     * before getBridgeResolverForFacts returns anything.
     */
    public void clearMany2ManyAndBridges() {
        bridges.clear();
        bridgeResolvers.clear();
        lookupTables.clear();
    }

    // --------------------------------------------------------------------------------------------
    // NATIVE FUNCTIONS
    // --------------------------------------------------------------------------------------------

    @Nullable
    public DynamicClassLoader getNativeFunctionsCL() {
        return nativeFunctionsCL;
    }

    /**
     * Does nothing without a factory. Otherwise any existing loader is replaced by a new empty one
     * over this class's loader, which drops functions registered earlier, and each compiled code
     * of the schema script is added.
     */
    public void registerScriptNativeFunctions() {
        if (definitionFactory == null) {
            return;
        }
        OlapLoggers.BUILDER.info("[native] schema [" + getName() + "] registering SCRIPT native functions");
        this.nativeFunctionsCL = new DynamicClassLoader(getClass().getClassLoader(), 0);
        // The cast requires the factory's definition to be an OlapBuilderSchema; a null definition
        // leaves the new loader empty.
        OlapBuilderSchema def = (OlapBuilderSchema) definitionFactory.getSchemaDefinition();
        if (def != null) {
            OlapBuilderScript script = def.getScript();
            List<CompiledCode> codes = script.getCompiledCodes();
            for (CompiledCode code : codes) {
                OlapLoggers.BUILDER.info("[native] schema [" + getName() + "] registering SCRIPT native functions : " + code.getClassNames());
                nativeFunctionsCL.addCode(code);
            }
        }
    }

    /**
     * Only JAVA or J module names are accepted, and the definition factory and schema definition
     * must both exist. The current native loader is passed to bytecode generation, so code
     * registered earlier is visible to it. IO failures are logged and become evaluation errors
     * located at the function.
     */
    public CompiledCode generateNativeFunctionByteCode(
            OlapCreateFunctionStatementExecutionContext context,
            OlapDeclaredFunction function) throws OlapEvaluationException {
        MdxFunctionNativeBodyExpression sourceCode = function.getNativeFunctionSourceCode();
        if (sourceCode == null) {
            throw new RuntimeException("internal error: missing source code for JAVA native function [" + function.getName() + "]");
        }
        try {
            OlapCompilationExceptionContext errContext = () -> MdxEntityCompiler.createRange(sourceCode);
            MdxNativeFunctionExpressionCompiler.NativeInfo info = MdxNativeFunctionExpressionCompiler.extractNativeInfo(errContext, sourceCode);
            if (!"JAVA".equals(info.moduleName) && !"J".equals(info.moduleName)) {
                throw new RuntimeException("internal error: not a JAVA native function [" + function.getName() + "]");
            }
            if (definitionFactory == null) {
                throw new RuntimeException("internal error: missing schema [" + getName() + "] definition factory");
            }
            OlapBuilderSchema def = (OlapBuilderSchema) definitionFactory.getSchemaDefinition();
            if (def == null) {
                throw new RuntimeException("internal error: missing schema [" + getName() + "] definition");
            }
            return OlapBuilderScript.generateNativeByteCode(context, nativeFunctionsCL, function, info);
        } catch (IOException ex) {
            OlapLoggers.MDX_EVALUATION.error("JAVA native function (" + function.getName() + ") error", ex);
            throw new OlapEvaluationException(
                    function.getLocationRange(),
                    OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR,
                    "JAVA native function (" + function.getName() + ") IO error : " + ex.getMessage());
        }
    }

    public void registerNativeFunctions(CompiledCode code) {
        OlapLoggers.BUILDER.info("[native] schema [" + getName() + "] registering native functions : " + code.getClassNames());
        // The loader is created on demand, so runtime registrations work before, or without,
        // script registration.
        if (this.nativeFunctionsCL == null) {
            this.nativeFunctionsCL = new DynamicClassLoader(getClass().getClassLoader(), 0);
        }
        this.nativeFunctionsCL.addCode(code);
    }

    // --------------------------------------------------------------------------------------------
    // BACKUP SHRINK
    // --------------------------------------------------------------------------------------------

    public M_BackupShrinker getBackupShrinker() {
        return backupShrinker;
    }

    public void setBackupShrinker(M_BackupShrinker backupShrinker) {
        this.backupShrinker = backupShrinker;
    }

    // --------------------------------------------------------------------------------------------
    // OLAP CATEGORY
    // --------------------------------------------------------------------------------------------

    public boolean deleteAllCategoryCalculatedMembers(OlapHierarchy hierarchy) {
        return this.calcMemberManager.deleteAllCategoryCalculatedMembers(hierarchy);
    }

    public boolean measureHasNullsInFactColumns(OlapMeasureMember member) {
        return getFactManager(member).measureHasNullsInFactColumns(member);
    }

    /**
     * Returns null when no string-compare locale is configured, so callers must handle null.
     * Otherwise a new Collator for that locale is obtained on each call.
     */
    public Comparator<String> getLocalizedStringComparator() {
        if (localeForStringCompare == null) {
            return null;
        }
        return Collator.getInstance(localeForStringCompare)::compare;
    }

    public static Comparator<String> getNameComparator(Locale locale) {
        return Collator.getInstance(locale)::compare;
    }

    // --------------------------------------------------------------------------------------------
    // MEASURE GROUPS
    // --------------------------------------------------------------------------------------------

    public List<String> getLinkingMeasureGroups(OlapDimension dimension) {
        // With exactly one cube, its sorted names are returned without a prefix. With several
        // cubes, each name gets its cube's name and a colon as prefix, sorted within each cube,
        // with cubes in list order. Example: cubes X and Y giving [b, a] and [c] yield "X:a",
        // "X:b", "Y:c".
        List<String> names = new ArrayList<>();
        for (OlapRegularCube cube : cubes) {
            IOlapCubeFactsForEval cubeFactManager = cube.getCubeFactManager();
            List<String> cubeNames = cubeFactManager.getLinkingMeasureGroups(dimension);
            cubeNames.sort(String::compareToIgnoreCase);
            if (cubes.size() == 1) {
                return cubeNames;
            }
            cubeNames.forEach(n -> names.add(cube.getNameX() + ":" + n));
        }
        return names;
    }

    /**
     * Each name is qualified as cube.group and upper-cased, so names that differ only in case
     * collapse into one entry.
     */
    public Set<String> getMeasureGroupQNamesU() {
        Set<String> names = new HashSet<>();
        for (OlapRegularCube cube : getCubes()) {
            List<IOlapBuilderBaseFactsDef> cubeFacts = cube.getCubeFacts();
            for (IOlapBuilderBaseFactsDef facts : cubeFacts) {
                String qName = cube.getNameX() + "." + facts.getMeasureGroupName();
                names.add(qName.toUpperCase());
            }
        }
        return names;
    }

    // --------------------------------------------------------------------------------------------
    // validate marker member
    // --------------------------------------------------------------------------------------------

    public OlapMember getOrCreateValidateMemberMarker() {
        // A single marker is kept under a constant key. ConcurrentHashMap.computeIfAbsent runs the
        // factory at most once for that key, so concurrent callers share one marker.
        return validateMarkerMember.computeIfAbsent(1, k -> OlapValidateMarkerMember.create(this));
    }

    // --------------------------------------------------------------------------------------------
    // AUTO-EXIST
    // --------------------------------------------------------------------------------------------

    public OlapAutoExistGutsContainer getAutoExistContainer() {
        return autoExistContainer;
    }

    public IOlapAutoExistBitmapProvider getAutoExistContainer(OlapHierarchy hierarchy) {
        return autoExistContainer.getContainer(hierarchy);
    }

    // --------------------------------------------------------------------------------------------

    public void onAllDimensionsProcessingCompleted() {
    }

    // --------------------------------------------------------------------------------------------
    // CACHE
    // --------------------------------------------------------------------------------------------

    public void addCache(OlapMeasureGroup measureGroup, String cacheName, OlapScalarEntity value) {
        // Overwrites any earlier value stored under the same cache name.
        this.cache.put(cacheName, new OlapCacheValue(measureGroup, value));
    }

    @Nullable
    public OlapScalarEntity getCacheValue(String cacheName) {
        OlapCacheValue c = cache.get(cacheName);
        // Only the scalar value is handed out; an unknown name gives null.
        return c == null ? null : c.value;
    }

    /**
     * An inner, non-static class that pairs a cached scalar with the measure group it was stored
     * for.
     */
    public class OlapCacheValue {
        private final OlapMeasureGroup measureGroup;
        private final OlapScalarEntity value;

        public OlapCacheValue(OlapMeasureGroup measureGroup, OlapScalarEntity value) {
            this.measureGroup = measureGroup;
            this.value = value;
        }

    }

}
