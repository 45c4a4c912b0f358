package rallemex.iccube.builder.factory.schema;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.OlapBuilderStoragePolicy;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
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

import jakarta.xml.bind.annotation.XmlAccessOrder;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorOrder;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Schema definition factory that holds a complete schema definition in memory and
 * delegates its properties to it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "schemaFactory")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class OlapBuilderSchemaDefFactory extends OlapBuilderBaseSchemaDefFactory
{
    /**
     * Property descriptors name bean properties of this class, so each string must match an
     * accessor pair here (for "schemaName", getSchemaName and setSchemaName); renaming a method
     * without its string breaks property access by name.
     */
    public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "schemaName");
    
    public static final CdProperty DESCRIPTION = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "schemaDescription");
    
    public static final CdProperty GROUP = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "schemaGroup");
    
    public static final CdProperty LOAD_ON_STARTUP = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "loadOnStartup");
    
    public static final CdProperty ACTIVATE_INCREMENTAL_LOAD = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "activateIncrementalLoad");
    
    public static final CdProperty AUTO_CLEANUP_TABLE_COLUMNS = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "autoCleanUpTableColumns");
    
    public static final CdProperty ACCEPT_SPACE_AS_MEMBER_NAME = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "acceptSpaceAsMemberName");
    
    public static final CdProperty USE_UNKNOWN_MEMBERS_IN_FACTS = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "useUnknownMembersInFacts");
    
    public static final CdProperty DISTINCT_COUNT_OPTIM = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "distinctCountOptim");
    
    public static final CdProperty STORAGE_POLICY = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "storagePolicy");
    
    public static final CdProperty CACHE_TABLE = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "cacheTable");
    
    public static final CdProperty LOCALE_FOR_STRING_COMPARE = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "localeForStringCompare");
    
    public static final CdProperty SCHEMA_LOCALIZATION_FALLBACK_LOCALE = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "schemaLocalizationFallbackLocale");
    
    public static final CdProperty HIERARCHY_UNIQUE_NAME_STYLE = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "hierarchyUniqueNameStyle");
    
    public static final CdProperty USE_FACT_PARTITIONING = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "useFactPartitioning");
    
    public static final CdProperty CALL_GARBAGE_COLLECTOR = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "callGarbageCollector");
    
    public static final CdProperty BACKUP = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "backup");
    
    public static final CdProperty DISABLE_AUTO_ATTRIBUTES = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "disableAutoAttributes");
    
    public static final CdProperty NON_EMPTY_CACHE_POLICY = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "nonEmptyCachePolicy");
    
    public static final CdProperty NON_EMPTY_CACHE_TYPE = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "nonEmptyCacheType");
    
    public static final CdProperty NON_EMPTY_CACHE_PERSISTENCY = new CdReadWriteProperty(OlapBuilderSchemaDefFactory.class, "nonEmptyCachePersistency");
    
    /**
     * Read-only descriptor: it names "xmlFile", which is set through setXmlFile and is not part of
     * the schema definition, so it is not declared read-write like the others.
     */
    public static final CdProperty FACTORY_FILE = new CdReadProperty(OlapBuilderSchemaDefFactory.class, "xmlFile");
    
    /**
     * This is the only serialized field of the class itself; with field access and alphabetical
     * order, the XML root "schemaFactory" wraps the whole schema under "schemaDefinition", and
     * every setting below lives inside it.
     */
    @XmlElement(name = "schemaDefinition", required = true)
    private final OlapBuilderSchema schemaDefinition;
    
    /**
     * No-argument constructor used by JAXB; it starts from an empty schema so the delegating
     * accessors never see a null definition before unmarshalling fills it.
     */
    public OlapBuilderSchemaDefFactory()
    {
        schemaDefinition = new OlapBuilderSchema();
    }
    
    /**
     * The given schema is held as is, not copied, so later changes through either reference are
     * shared; a null argument makes every delegating accessor throw.
     */
    public OlapBuilderSchemaDefFactory(OlapBuilderSchema schemaDefinition)
    {
        this.schemaDefinition = schemaDefinition;
    }
    
    /**
     * Checks if this is a cube-level schema.
     * <p/>
     * This factory holds a complete schema definition, so it always returns {@code false}.
     */
    @Override
    public boolean isCubeBased()
    {
        return false;
    }
    
    /**
     * Pushes the file down to the schema and to each of its data sources so they all agree on one
     * location.
     */
    @Override
    public void setXmlFile(File xmlFile)
    {
        super.setXmlFile(xmlFile);
        
        // When the schema has no data source list, the schema itself is left without the file too,
        // and only this factory records it.
        if ((schemaDefinition != null) && (schemaDefinition.getDataSources() != null))
        {
            schemaDefinition.setXmlFile(xmlFile);
            
            // Every data source is cast to OlapBuilderBaseDataSource; a data source of another
            // implementation causes a ClassCastException here.
            for (IOlapBuilderDataSource dataSource : schemaDefinition.getDataSources())
            {
                ((OlapBuilderBaseDataSource) dataSource).setXmlFile(xmlFile);
            }
        }
    }
    
    /**
     * Returns the schema name
     */
    @Override
    public String getName()
    {
        // The factory name and the schema name are the same value; renaming the schema renames the
        // factory.
        return getSchemaName();
    }
    
    /**
     * @see rallemex.iccube.builder.model.schema.IOlapBuilderSchemaDefFactory#getSchemaName()
     */
    @Override
    public String getSchemaName()
    {
        return schemaDefinition.getName();
    }
    
    /**
     * Sets the schema name.
     *
     * @param name the schema name
     */
    public void setSchemaName(String name)
    {
        schemaDefinition.setName(name);
    }
    
    /**
     * Returns the schema description.
     */
    @Override
    public String getSchemaDescription()
    {
        return schemaDefinition.getDescription();
    }
    
    /**
     * Sets the schema description.
     *
     * @param description the schema description
     */
    public void setSchemaDescription(String description)
    {
        schemaDefinition.setDescription(description);
    }
    
    /**
     * Returns the schema group.
     */
    @Override
    public String getSchemaGroup()
    {
        return schemaDefinition.getGroup();
    }
    
    /**
     * Sets the schema group.
     *
     * @param group the schema group
     */
    public void setSchemaGroup(String group)
    {
        schemaDefinition.setGroup(group);
    }
    
    /**
     * @see rallemex.iccube.builder.model.schema.IOlapBuilderSchemaDefFactory#isLoadOnStartup()
     */
    @Override
    public boolean isLoadOnStartup()
    {
        return schemaDefinition.isLoadOnStartup();
    }
    
    /**
     * Sets the load on startup.
     *
     * @param loadOnStartup the load on startup
     */
    public void setLoadOnStartup(boolean loadOnStartup)
    {
        schemaDefinition.setLoadOnStartup(loadOnStartup);
    }
    
    /**
     * Checks if the incremental load of tables is active.
     */
    @Override
    public boolean incrementalLoadActive()
    {
        // Same value as isActivateIncrementalLoad; this form serves the interface, the other
        // serves bean property access.
        return schemaDefinition.activateIncrementalLoad();
    }
    
    /**
     * @see rallemex.iccube.builder.model.schema.IOlapBuilderSchemaDefFactory#getDistinctCountOptim()
     */
    @Override
    public DistinctCountOptimType getDistinctCountOptim()
    {
        return schemaDefinition.getDistinctCountOptim();
    }
    
    /**
     * Sets the distinct count optim.
     *
     * @param type the distinct count optim type
     */
    public void setDistinctCountOptim(DistinctCountOptimType type)
    {
        schemaDefinition.setDistinctCountOptim(type);
    }
    
    /**
     * Returns the auto clean up table columns flag.
     */
    public boolean isAutoCleanUpTableColumns()
    {
        return schemaDefinition.autoCleanUpTableColumns();
    }
    
    /**
     * Sets the auto clean up table columns flag.
     *
     * @param autoCleanUpTableColumns the auto clean up table columns flag
     */
    public void setAutoCleanUpTableColumns(boolean autoCleanUpTableColumns)
    {
        schemaDefinition.setAutoCleanUpTableColumns(autoCleanUpTableColumns);
    }
    
    /**
     * @see rallemex.iccube.builder.model.schema.IOlapBuilderSchemaDefFactory#isAcceptSpaceAsMemberName()
     */
    @Override
    public boolean isAcceptSpaceAsMemberName()
    {
        return schemaDefinition.acceptSpaceAsMemberName();
    }
    
    /**
     * @see rallemex.iccube.builder.model.schema.IOlapBuilderSchemaDefFactory#membersUpperLowerCaseStrategy()
     */
    @Override
    public MembersUpperLowerStrategyType membersUpperLowerCaseStrategy()
    {
        return schemaDefinition.membersUpperLowerCaseStrategy();
    }
    
    /**
     * Sets the accept space as member name flag.
     *
     * @param acceptSpaceAsMemberName the accept space as member name flag
     */
    public void setAcceptSpaceAsMemberName(boolean acceptSpaceAsMemberName)
    {
        schemaDefinition.setAcceptSpaceAsMemberName(acceptSpaceAsMemberName);
    }
    
    /**
     * @see #incrementalLoadActive()
     */
    public boolean isActivateIncrementalLoad()
    {
        // Bean-style getter paired with setActivateIncrementalLoad for the
        // ACTIVATE_INCREMENTAL_LOAD descriptor.
        return schemaDefinition.activateIncrementalLoad();
    }
    
    /**
     * Sets the activate incremental load flag.
     *
     * @param activateIncrementalLoad the activate incremental load flag
     */
    public void setActivateIncrementalLoad(boolean activateIncrementalLoad)
    {
        schemaDefinition.setActivateIncrementalLoad(activateIncrementalLoad);
    }
    
    /**
     * See {@link #isUseUnknownMembersInFacts()}.
     */
    @Override
    public boolean useUnknownMembersInFacts()
    {
        // Delegates to the bean getter so both names always return the same value.
        return isUseUnknownMembersInFacts();
    }
    
    /**
     * Checks if join members in facts by unknown records is activated.
     */
    public boolean isUseUnknownMembersInFacts()
    {
        return schemaDefinition.isUseUnknownMembersInFacts();
    }
    
    /**
     * Sets the activate unknown members.
     *
     * @param useUnknownMembersInFacts the activate unknown members
     */
    public void setUseUnknownMembersInFacts(boolean useUnknownMembersInFacts)
    {
        schemaDefinition.setUseUnknownMembersInFacts(useUnknownMembersInFacts);
    }
    
    /**
     * @see rallemex.iccube.builder.model.schema.IOlapBuilderSchemaDefFactory#getStoragePolicy()
     */
    @Override
    public OlapBuilderStoragePolicy getStoragePolicy()
    {
        return schemaDefinition.getStoragePolicy();
    }
    
    /**
     * Sets the storage policy.
     *
     * @param storagePolicy the storage policy
     */
    public void setStoragePolicy(OlapBuilderStoragePolicy storagePolicy)
    {
        schemaDefinition.setStoragePolicy(storagePolicy);
    }
    
    /**
     * @see rallemex.iccube.builder.model.schema.IOlapBuilderSchemaDefFactory#isCacheTable()
     */
    @Override
    public boolean isCacheTable()
    {
        return schemaDefinition.isCacheTable();
    }
    
    /**
     * Sets the cache table flag.
     *
     * @param cacheTable the cache table flag
     */
    public void setCacheTable(boolean cacheTable)
    {
        schemaDefinition.setCacheTable(cacheTable);
    }
    
    /**
     * Returns the locale for string compare.
     */
    @Override
    public Locale getLocaleForStringCompare()
    {
        return schemaDefinition.getLocaleForStringCompare();
    }
    
    /**
     * @see rallemex.iccube.builder.model.schema.IOlapBuilderSchemaDefFactory#enableReverseLink()
     */
    @Override
    public boolean enableReverseLink()
    {
        return schemaDefinition.enableReverseLink();
    }
    
    /**
     * Sets the schema localization fallback locale.
     *
     * @param fallback the fallback locale
     */
    public void setSchemaLocalizationFallbackLocale(Locale fallback)
    {
        schemaDefinition.setSchemaLocalizationFallbackLocale(fallback);
    }
    
    /**
     * @see rallemex.iccube.builder.model.schema.IOlapBuilderSchemaDefFactory#getSchemaLocalizationFallbackLocale()
     */
    @Nullable
    @Override
    public Locale getSchemaLocalizationFallbackLocale()
    {
        return schemaDefinition.getSchemaLocalizationFallbackLocale();
    }
    
    /**
     * Sets the locale for string compare.
     *
     * @param localeForStringCompare the locale for string compare
     */
    public void setLocaleForStringCompare(Locale localeForStringCompare)
    {
        schemaDefinition.setLocaleForStringCompare(localeForStringCompare);
    }
    
    /**
     * @see rallemex.iccube.builder.model.schema.IOlapBuilderSchemaDefFactory#useFactPartitioning()
     */
    @Override
    public boolean useFactPartitioning()
    {
        return schemaDefinition.useFactPartitioning();
    }
    
    /**
     * @see #useFactPartitioning()
     */
    public boolean isUseFactPartitioning()
    {
        // Bean-style duplicate of useFactPartitioning, paired with setUseFactPartitioning for
        // property access.
        return schemaDefinition.useFactPartitioning();
    }
    
    /**
     * Sets the activate fact partitioning.
     *
     * @param useFactPartitioning the use fact partitioning
     */
    public void setUseFactPartitioning(boolean useFactPartitioning)
    {
        schemaDefinition.setUseFactPartitioning(useFactPartitioning);
    }
    
    /**
     * Sets the call garbage collector type.
     *
     * @param callGarbageCollector the call garbage collector type
     */
    public void setCallGarbageCollector(SchemaGarbageCollectorType callGarbageCollector)
    {
        schemaDefinition.setCallGarbageCollector(callGarbageCollector);
    }
    
    /**
     * @see rallemex.iccube.builder.model.schema.IOlapBuilderSchemaDefFactory#callGarbageCollector()
     */
    @Override
    public SchemaGarbageCollectorType callGarbageCollector()
    {
        return schemaDefinition.callGarbageCollector();
    }
    
    /**
     * @see #callGarbageCollector()
     */
    public SchemaGarbageCollectorType isCallGarbageCollector()
    {
        // Returns the enum type, not a boolean; it exists so the "callGarbageCollector" property
        // finds a getter next to setCallGarbageCollector.
        return schemaDefinition.callGarbageCollector();
    }
    
    /**
     * Read-only here: no setter and no property descriptor exist for this value in this class.
     */
    @Override
    public MemberPropertyConsistencyCheckType memberPropertyConsistencyCheck()
    {
        return schemaDefinition.memberPropertyConsistencyCheck();
    }
    
    /**
     * Sets the backup.
     *
     * @param backup the backup
     */
    public void setBackup(BackupType backup)
    {
        schemaDefinition.setBackup(backup);
    }
    
    /**
     * @see rallemex.iccube.builder.model.schema.IOlapBuilderSchemaDefFactory#backup()
     */
    @Override
    public BackupType backup()
    {
        return schemaDefinition.backup();
    }
    
    /**
     * @see #disableAutoAttributes()
     */
    public boolean isDisableAutoAttributes()
    {
        return schemaDefinition.disableAutoAttributes();
    }
    
    /**
     * Sets the disable attributes flag.
     *
     * @param disableAttributes the disable attributes
     */
    public void setDisableAutoAttributes(boolean disableAttributes)
    {
        schemaDefinition.setDisableAutoAttributes(disableAttributes);
    }
    
    /**
     * @see rallemex.iccube.builder.model.schema.IOlapBuilderSchemaDefFactory#disableAutoAttributes()
     */
    @Override
    public boolean disableAutoAttributes()
    {
        return schemaDefinition.disableAutoAttributes();
    }
    
    /**
     * @see #backup()
     */
    public BackupType isBackup()
    {
        // Enum-returning "is" getter that pairs with setBackup for the BACKUP descriptor; returns
        // the same value as backup().
        return schemaDefinition.backup();
    }
    
    /**
     * Sets the non empty cache policy.
     *
     * @param nonEmptyCachePolicy the non empty cache policy
     */
    public void setNonEmptyCachePolicy(NonEmptyCachePolicy nonEmptyCachePolicy)
    {
        schemaDefinition.setNonEmptyCachePolicy(nonEmptyCachePolicy);
    }
    
    /**
     * @see rallemex.iccube.builder.model.schema.IOlapBuilderSchemaDefFactory#nonEmptyCachePolicy()
     */
    @Override
    public NonEmptyCachePolicy nonEmptyCachePolicy()
    {
        return schemaDefinition.nonEmptyCachePolicy();
    }
    
    /**
     * @see #nonEmptyCachePolicy()
     */
    public NonEmptyCachePolicy isNonEmptyCachePolicy()
    {
        // Enum-returning getter kept for the NON_EMPTY_CACHE_POLICY property; same value as
        // nonEmptyCachePolicy().
        return schemaDefinition.nonEmptyCachePolicy();
    }
    
    /**
     * Sets the non empty cache type.
     *
     * @param nonEmptyCacheType the non empty cache type
     */
    public void setNonEmptyCacheType(NonEmptyCacheType nonEmptyCacheType)
    {
        schemaDefinition.setNonEmptyCacheType(nonEmptyCacheType);
    }
    
    /**
     * @see rallemex.iccube.builder.model.schema.IOlapBuilderSchemaDefFactory#nonEmptyCacheType()
     */
    @Override
    public NonEmptyCacheType nonEmptyCacheType()
    {
        return schemaDefinition.nonEmptyCacheType();
    }
    
    /**
     * @see #nonEmptyCacheType()
     */
    public NonEmptyCacheType isNonEmptyCacheType()
    {
        // Enum-returning getter kept for the NON_EMPTY_CACHE_TYPE property; same value as
        // nonEmptyCacheType().
        return schemaDefinition.nonEmptyCacheType();
    }
    
    /**
     * Sets the non empty cache persistency.
     *
     * @param nonEmptyCachePersistency the non empty cache persistency
     */
    public void setNonEmptyCachePersistency(NonEmptyCachePersistency nonEmptyCachePersistency)
    {
        schemaDefinition.setNonEmptyCachePersistency(nonEmptyCachePersistency);
    }
    
    /**
     * @see rallemex.iccube.builder.model.schema.IOlapBuilderSchemaDefFactory#nonEmptyCachePersistency()
     */
    @Override
    public NonEmptyCachePersistency nonEmptyCachePersistency()
    {
        return schemaDefinition.nonEmptyCachePersistency();
    }
    
    /**
     * @see #nonEmptyCachePersistency()
     */
    public NonEmptyCachePersistency isNonEmptyCachePersistency()
    {
        // Enum-returning getter kept for the NON_EMPTY_CACHE_PERSISTENCY property; same value as
        // nonEmptyCachePersistency().
        return schemaDefinition.nonEmptyCachePersistency();
    }
    
    /**
     * @see rallemex.iccube.builder.model.schema.IOlapBuilderSchemaDefFactory#getHierarchyUniqueNameStyle()
     */
    @Override
    public OlapBuilderHierarchyUniqueNameStyle getHierarchyUniqueNameStyle()
    {
        return schemaDefinition.getHierarchyUniqueNameStyle();
    }
    
    /**
     * Sets the hierarchy unique name style.
     *
     * @param hierarchyUniqueNameStyle the hierarchy unique name style
     */
    public void setHierarchyUniqueNameStyle(OlapBuilderHierarchyUniqueNameStyle hierarchyUniqueNameStyle)
    {
        schemaDefinition.setHierarchyUniqueNameStyle(hierarchyUniqueNameStyle);
    }
    
    /**
     * @see rallemex.iccube.builder.model.schema.IOlapBuilderSchemaDefFactory#getDataSourceDateTimeFormatKind()
     */
    @Override
    public OlapBuilderDataSourceDateTimeFormatKind getDataSourceDateTimeFormatKind()
    {
        return schemaDefinition.getDataSourceDateTimeFormatKind();
    }
    
    /**
     * Returns the OLAP schema definition from memory.
     */
    @Override
    public OlapBuilderSchema getSchemaDefinition()
    {
        // Returns the live instance; changes made by callers go straight into this factory's
        // state.
        return schemaDefinition;
    }
    
    /**
     * Returns the stored definition in {@link #schemaDefinition}.
     */
    @Override
    public IOlapBuilderSchemaDef createSchemaDefinition(OlapBuilderConnectionPool connectionPool, OlapBuilderErrorManager errorManager)
    {
        // Ignores both the pool and the error manager: nothing is built, and every call returns
        // the same shared instance.
        return schemaDefinition;
    }
}
