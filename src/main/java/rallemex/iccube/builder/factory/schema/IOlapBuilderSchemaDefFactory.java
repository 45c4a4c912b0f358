package rallemex.iccube.builder.factory.schema;

import rallemex.common.xml.CdXmlSerializable;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderNamedDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.OlapBuilderStoragePolicy;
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
import rallemex.iccube.contextual.IOlapContextual;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Contract for a schema factory that is persisted as an .icc-schema XML file and that yields the
 * schema definition along with all of its engine options.
 */
@SuppressWarnings("unused")
public interface IOlapBuilderSchemaDefFactory extends
        IOlapBuilderNamedDef,
        CdXmlSerializable,
        IOlapContextual {
    /**
     * Schema files are read and written using this character encoding.
     */
    String SCHEMA_FILE_ENCODING = "UTF-8";
    String SCHEMA_FILE_EXTENSION = "icc-schema";
    /**
     * The extension with a leading dot, ".icc-schema", for matching and building file names.
     */
    String SCHEMA_FILE_EXTENSION_X = '.' + SCHEMA_FILE_EXTENSION;

    /**
     * Reports whether the schema is built from cubes, which is the case incremental loading
     * depends on.
     */
    boolean isCubeBased();

    /**
     * Shall return the name of the schema.
     */
    String getSchemaName();

    /**
     * Shall return the description of the schema.
     */
    String getSchemaDescription();

    /**
     * Shall return the group of the schema.
     */
    String getSchemaGroup();

    /**
     * Shall return <code>true</code> to load <u>automatically</u> the schema when the iCC.Cube engine is started up.
     */
    boolean isLoadOnStartup();

    /**
     * Shall return <code>true</code> to enable incremental loading of cube-based schema.
     */
    boolean incrementalLoadActive();

    /**
     * Shall return <code>true</code> to enable member names with space characters.
     */
    boolean isAcceptSpaceAsMemberName();

    /**
     * Shall return the member automatic lower / upper case strategy.
     */
    MembersUpperLowerStrategyType membersUpperLowerCaseStrategy();

    /**
     * Shall return the distinct measure optimization type.
     */
    DistinctCountOptimType getDistinctCountOptim();

    /**
     * Retrieves the {@link IOlapBuilderSchemaDef} instance defined by this factory.
     */
    IOlapBuilderSchemaDef getSchemaDefinition();

    /**
     * Creates the {@link IOlapBuilderSchemaDef} instance defined by this factory.
     */
    IOlapBuilderSchemaDef createSchemaDefinition(
            OlapBuilderConnectionPool cp,
            OlapBuilderErrorManager dem
    ) throws OlapBuilderErrorException;

    /**
     * As above, with the runtime context of the load for the connections the factory opens itself.
     */
    default IOlapBuilderSchemaDef createSchemaDefinition(
            OlapRuntimeContext context,
            OlapBuilderConnectionPool cp,
            OlapBuilderErrorManager dem
    ) throws OlapBuilderErrorException {
        return createSchemaDefinition(cp, dem);
    }

    /**
     * Shall return <code>true</code> to enable fact table with some undefined references on dimensions.
     */
    boolean useUnknownMembersInFacts();

    /**
     * Shall return <code>true</code> to enable fact partitioning if defined in Cube.
     */
    boolean useFactPartitioning();

    /**
     * Shall return the garbage collector execution mode.
     */
    SchemaGarbageCollectorType callGarbageCollector();

    /**
     * Shall return the consistency check mode between properties and dimension members.
     */
    MemberPropertyConsistencyCheckType memberPropertyConsistencyCheck();

    /**
     * Shall return the NonEmpty cache policy.
     */
    NonEmptyCachePolicy nonEmptyCachePolicy();

    /**
     * Shall return the type of the NonEmpty cache.
     */
    NonEmptyCacheType nonEmptyCacheType();

    /**
     * Shall return the persistency for NonEmpty cache.
     */
    NonEmptyCachePersistency nonEmptyCachePersistency();

    /**
     * Shall return the backup type.
     */
    BackupType backup();

    /**
     * Shall return <code>true</code> to disable automatic attributes.
     */
    boolean disableAutoAttributes();

    /**
     * Shall return the storage policy.
     */
    OlapBuilderStoragePolicy getStoragePolicy();

    /**
     * Shall return {@code true} to enable table caching.
     */
    boolean isCacheTable();

    /**
     * Shall return the unique name style used for hierarchies.
     */
    OlapBuilderHierarchyUniqueNameStyle getHierarchyUniqueNameStyle();

    /**
     * Shall return the format of datasource date-time.
     */
    OlapBuilderDataSourceDateTimeFormatKind getDataSourceDateTimeFormatKind();

    /**
     * Shall return {@code true} if schema monitoring is required.
     */
    default boolean isMonitoring() {
        return false;
    }

    /**
     * Shall return {@code true} if schema monitoring is required using
     * schema regulated permission to user Mdx request monitoring (supervision).
     */
    default boolean isMonitoringUsingSchemaPerms() {
        return false;
    }

    /**
     * Shall return {@code false} if schema shall not use Reverse Link Optim.
     */
    boolean enableReverseLink();

    /**
     * Stores the raw XML text of the definition alongside the deserialized object.
     */
    void setXmlDefinition(
            String definition
    );

    /**
     * Shall return the locale used for string compare.
     */
    @Nullable
    Locale getLocaleForStringCompare();

    /**
     * The locale used for localization when no other locale matches, or null if there is none.
     */
    @Nullable
    Locale getSchemaLocalizationFallbackLocale();
}
