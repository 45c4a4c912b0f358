/*
 * Holds the definition of a builder data source: its name, description, visibility, three boolean
 * options, an owned list of data tables and a list of transient views that is not serialized. JAXB
 * reads and writes it through its fields. Tables join through link or addTable, which also point
 * each table back at this source. Lookups walk the table list in order. The UX half registers the
 * source type, builds a create-source wizard from an empty instance made by reflection, and builds
 * a create-table wizard. That wizard's steps depend on whether table discovery is supported and on
 * which table types the subclass can create. Its validate call swaps in follow-up steps that match
 * the table type the user picked.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdClassUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.xml.CdXmlSerializable;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.iccube.builder.model.impl.reportquery.OlapReportDataSourceMeta;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderBaseDataView;
import rallemex.iccube.builder.model.validation.OlapBuilderBaseDataSourceValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.iccube.builder.ux.meta.datasource.UxBuilderDataSourceType;
import rallemex.iccube.builder.ux.meta.datasource.UxBuilderDataSourceTypeGroup;
import rallemex.iccube.builder.ux.meta.datasource.UxImage;
import rallemex.iccube.builder.ux.meta.datasource.wizard.UxBuilderCreateDataSourceWizardSteps;
import rallemex.iccube.builder.ux.meta.datasource.wizard.UxBuilderCreateTypedDataSourceWizard;
import rallemex.iccube.builder.ux.meta.datatable.wizard.UxBuilderCreateDataTableWizardSteps;
import rallemex.iccube.builder.ux.meta.datatable.wizard.UxBuilderCreateTypedDataTableWizard;
import rallemex.iccube.builder.ux.meta.datatable.wizard.UxBuilderDataSourceTableTypeForm;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAccessOrder;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorOrder;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * With field access, JAXB maps the annotated fields directly rather than getters or setters, and
 * alphabetical order fixes the element order in the written XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public abstract class OlapBuilderBaseDataSource<CONNECTION extends IOlapBuilderConnection> implements IOlapBuilderDataSource<CONNECTION>, CdXmlSerializable, Cloneable
{
    /**
     * These property descriptors name fields of this class; NAME and DESCRIPTION are passed to
     * propsExclude in createUxCreateWizardSteps so the properties step leaves them out.
     */
    public final static CdProperty NAME = new CdReadWriteProperty(OlapBuilderBaseDataSource.class, "name");
    public final static CdProperty DESCRIPTION = new CdReadWriteProperty(OlapBuilderBaseDataSource.class, "description");

    public final static CdProperty VISIBILITY = new CdReadWriteProperty(OlapBuilderBaseDataSource.class, "visibility");

    public final static CdProperty INCLUDE_SYNONYMS = new CdReadWriteProperty(OlapBuilderBaseDataSource.class, "includeSynonyms");
    public final static CdProperty DISABLE_READ_ONLY_MODE = new CdReadWriteProperty(OlapBuilderBaseDataSource.class, "disableReadOnlyMode");
    public final static CdProperty DISABLE_AUTO_COMMIT_FALSE = new CdReadWriteProperty(OlapBuilderBaseDataSource.class, "disableAutoCommitFalse");

    /**
     * This is a read-only property, matching getCreatedTableTypes, which has no setter here.
     */
    public final static CdProperty CREATED_TABLE_TYPES = new CdReadProperty(OlapBuilderBaseDataSource.class, "createdTableTypes");

    /**
     * Kept out of the XML; it is only set and read through setXmlFile and getXmlFile.
     */
    @XmlTransient
    @Nullable
    private File xmlFile;

    /**
     * Required in the XML; the same value is returned as the context visual id.
     */
    @XmlAttribute(required = true)
    private String name;

    @XmlAttribute(required = false)
    @Nullable
    private String description;

    /**
     * Stays null when the attribute is absent from the XML.
     */
    @XmlAttribute(name = "visibility", required = false)
    @Nullable
    private OlapBuilderDataSourceVisibility visibility;

    /**
     * As a primitive boolean this defaults to false when the attribute is missing; it is read
     * through isIncludeSynonyms.
     */
    @SuppressWarnings("unused")
    @XmlAttribute(name = "includeSynonyms", required = false)
    private boolean includeSynonyms;

    /**
     * Read through disableReadOnlyMode(), and false unless set by the XML or the full constructor.
     */
    @SuppressWarnings("unused")
    @XmlAttribute(name = "disableReadOnlyMode", required = false)
    private boolean disableReadOnlyMode;

    /**
     * Read through disableAutoCommitFalse(), and false unless set by the XML or the full
     * constructor.
     */
    @SuppressWarnings("unused")
    @XmlAttribute(name = "disableAutoCommitFalse", required = false)
    private boolean disableAutoCommitFalse;

    /**
     * As an element reference, each table is written under the root element of its own concrete
     * class; the list is live and returned as-is by getTables.
     */
    @XmlElementRef
    private List<OlapBuilderBaseDataTable<CONNECTION>> tables = new ArrayList<>();

    /**
     * Filled only by link with views; cleared by moveAllTablesTo and replaced with an empty list
     * in clones.
     */
    @XmlTransient
    private List<IOlapBuilderDataViewDef> transientViews = new ArrayList<>();

    /**
     * The no-arg constructor is the one createEmptyDataSource finds reflectively; it leaves name
     * null and every option false.
     */
    protected OlapBuilderBaseDataSource()
    {
        this(null);
    }

    public OlapBuilderBaseDataSource(String name)
    {
        this.name = name;
    }

    public OlapBuilderBaseDataSource(String name, @Nullable String description)
    {
        this.name = name;
        this.description = description;
    }

    /**
     * Only this constructor sets all three boolean options, apart from XML loading.
     */
    protected OlapBuilderBaseDataSource(String name, @Nullable String description, @Nullable OlapBuilderDataSourceVisibility visibility, boolean includeSynonyms, boolean disableReadOnlyMode, boolean disableAutoCommitFalse)
    {
        this.name = name;
        this.description = description;
        this.visibility = visibility;
        this.includeSynonyms = includeSynonyms;
        this.disableReadOnlyMode = disableReadOnlyMode;
        this.disableAutoCommitFalse = disableAutoCommitFalse;
    }

    // =================================================================================================================
    // VISIBILITY

    @Nullable
    public OlapBuilderDataSourceVisibility getVisibility()
    {
        return visibility;
    }

    public void setVisibility(@Nullable OlapBuilderDataSourceVisibility visibility)
    {
        this.visibility = visibility;
    }

    // =================================================================================================================
    // REPORT META

    protected abstract String getReportDataSourceType();

    protected abstract String getReportDataSourceTypeCaption();

    /**
     * Pairs the subclass-supplied type id with its caption; both abstract methods are called on
     * every request.
     */
    public OlapReportDataSourceMeta getReportDataSourceMeta()
    {
        var type = getReportDataSourceType();
        var typeCaption = getReportDataSourceTypeCaption();

        return new OlapReportDataSourceMeta(type, typeCaption);
    }

    // =================================================================================================================
    // DATA SOURCE KIND

    public boolean isR()
    {
        // The base answer is false; a subclass for that kind can override it.
        return false;
    }

    public boolean isMongoDB()
    {
        return false;
    }

    // =================================================================================================================
    // DATA SOURCE

    public void link(IOlapBuilderTabularDataDef dataView)
    {
        // Tables get a back-reference and join the owned list; views are only collected, with no
        // back-reference; anything else, including null, throws.
        if (dataView instanceof OlapBuilderBaseDataTable table)
        {
            table.setDataSource(this);
            addTable(table);
        }
        else if (dataView instanceof OlapBuilderBaseDataView view)
        {
            this.transientViews.add(view);
        }
        else
        {
            // The message names the offending class, or "<null>" when no view was passed.
            throw new RuntimeException("internal error: inconsistent data view usage (" + (dataView != null ? dataView.getClass() : "<null>") + ")");
        }
    }

    // =================================================================================================================
    // XML File

    @Override
    @Nullable
    public File getXmlFile()
    {
        return xmlFile;
    }

    @Override
    public void setXmlFile(File xmlFile)
    {
        this.xmlFile = xmlFile;
    }

    // =================================================================================================================
    // TABLES

    public void addTable(IOlapBuilderDataTableDef table)
    {
        // The cast fails with ClassCastException for a table not derived from
        // OlapBuilderBaseDataTable, before the back-reference is set; duplicates are not checked,
        // so adding a table twice lists it twice.
        this.tables.add((OlapBuilderBaseDataTable) table);
        table.setDataSource(this);
    }

    @Override
    public void removeAllTable()
    {
        // Only the list is emptied; the removed tables keep whatever data source they pointed to.
        this.tables.clear();
    }

    /**
     * Matching uses identity (==), not equals, and only the first occurrence goes; for [A, B, A],
     * removing A leaves [B, A]. Null returns false.
     */
    public boolean removeTable(@Nullable IOlapBuilderDataTableDef table)
    {
        if (table == null)
        {
            return false;
        }

        int index = -1;
        int idx = 0;
        for (IOlapBuilderDataTableDef<CONNECTION> dataTable : this.tables)
        {
            if (dataTable == table)
            {
                index = idx;
                break;
            }
            idx++;
        }
        if (index != -1)
        {
            // Removes by position, so the identity match found above decides which entry goes.
            this.tables.remove(index);
            return true;
        }
        return false;
    }

    @Override
    public List<? extends IOlapBuilderDataTableDef<CONNECTION>> getTables()
    {
        // Callers get the live list, so changes made through it change this source.
        return tables;
    }

    public void setTables(List<OlapBuilderBaseDataTable<CONNECTION>> tables)
    {
        // Replaces the list reference without setting any table's data source.
        this.tables = tables;
    }

    protected List<? extends IOlapBuilderDataTableDef<CONNECTION>> getDiscoveredTables()
    {
        // Builds a new list of tables flagged as discovered in the data source, keeping their
        // order; the owned list is untouched.
        List<IOlapBuilderDataTableDef<CONNECTION>> dTables = new ArrayList<>();
        for (IOlapBuilderDataTableDef<CONNECTION> table : this.tables)
        {
            if (table.isDiscoveredInDataSource())
            {
                dTables.add(table);
            }
        }
        return dTables;
    }

    /**
     * These names feed the discoverTables wizard step, both when the wizard is built and when
     * validate runs.
     */
    protected List<String> getDiscoveredTableNames()
    {
        List<? extends IOlapBuilderDataTableDef<CONNECTION>> dTables = getDiscoveredTables();

        List<String> names = new ArrayList<>();
        for (IOlapBuilderDataTableDef<CONNECTION> dTable : dTables)
        {
            names.add(dTable.getName());
        }
        return names;
    }

    // =================================================================================================================
    // TRANSIENT VIEWS

    @Override
    public List<IOlapBuilderDataViewDef> getTransientViews()
    {
        return transientViews;
    }

    // =================================================================================================================
    // Table Name matching

    public boolean containsTableOnFileName(String tableFileName)
    {
        // File names go through the same overridable comparison as table names, so "Sales.csv"
        // matches "SALES.CSV" by default.
        for (IOlapBuilderDataTableDef<CONNECTION> table : getTables())
        {
            if (isDataTableNameEquals(table.getFileName(), tableFileName))
            {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public IOlapBuilderDataTableDef<CONNECTION> lookupTable(String tableName)
    {
        for (IOlapBuilderDataTableDef<CONNECTION> table : getTables())
        {
            // Returns the first table whose name matches case-insensitively; with no match the
            // result is null.
            if (isDataTableNameEquals(table.getName(), tableName))
            {
                return table;
            }
        }

        return null;
    }

    /**
     * Case-insensitive by default: "Sales" equals "SALES". A null right side gives false; a null
     * left side throws NullPointerException. Overriding this changes both containsTableOnFileName
     * and lookupTable.
     */
    public boolean isDataTableNameEquals(String left, String right)
    {
        return left.equalsIgnoreCase(right);
    }

    // =================================================================================================================
    // NAME

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    public void setNameAndDescription(String name, @Nullable String description)
    {
        this.name = name;
        this.description = description;
    }

    // =================================================================================================================
    // IOlapBuilderEntity

    @Override
    public String getContextVisualId()
    {
        return name;
    }

    // =================================================================================================================
    // VALIDATION

    @Override
    public OlapBuilderValidator<IOlapBuilderValidationEnabled, IOlapBuilderDataSource> getValidator()
    {
        return new OlapBuilderBaseDataSourceValidator();
    }

    // =================================================================================================================
    // DISCOVER TABLE NAMES

    protected boolean acceptTableNameForDiscoverTableNames(@Nullable String filter, String tableName)
    {
        // This overridable hook delegates to the default rule, so a subclass can add conditions
        // and still call the base check.
        return doAcceptTableNameForDiscoverTableNames(filter, tableName);
    }

    protected boolean doAcceptTableNameForDiscoverTableNames(@Nullable String filter, String tableName)
    {
        // A null or blank filter accepts every table name.
        if (CdStringUtils.isNullOrBlank(filter))
        {
            return true;
        }

        // Case-insensitive substring match using the default locale: filter "ord" and table
        // "Customer_Orders" compare "ORD" within "CUSTOMER_ORDERS", which gives true.
        final var filterU = filter.toUpperCase();
        final var tableNameU = tableName.toUpperCase();
        return tableNameU.contains(filterU);
    }

    // whether a list of table names can be discovered
    public abstract boolean isDiscoverTablesSupported();

    public List<String> discoverAllTablesNames(CONNECTION openedConnection, boolean filterSystemSchemas, @Nullable String filter)
    {
        // The base class throws CdProgrammingException; only a subclass override can return names.
        throw new CdProgrammingException("Not supported");
    }

    @Override
    public OlapBuilderBaseDataTable<CONNECTION> createEmptyDiscoverTable(String tableName)
    {
        // The base class throws CdProgrammingException here too.
        throw new CdProgrammingException("Not supported");
    }

    @Override
    @SuppressWarnings("rawtypes")
    @Nullable
    public abstract List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes();

    public final boolean isCreateTableSupported()
    {
        // A null list and an empty list both mean table creation is unsupported; final, so
        // subclasses steer this only through getCreatedTableTypes.
        final var types = getCreatedTableTypes();
        return types != null && !types.isEmpty();
    }

    public OlapBuilderBaseDataTable<CONNECTION> createEmptyCreateTable(@Nullable Class<IOlapBuilderTabularDataDef> tableType)
    {
        // The base class throws CdProgrammingException; the create-table wizard calls this with
        // the chosen type, so subclasses that list created types need an override.
        throw new CdProgrammingException("Not supported");
    }

    @Override
    public void onUpdated()
    {
    }

    // =================================================================================================================
    // TABLE LOOKUP

    @Override
    @Nullable
    public IOlapBuilderDataTableDef getTableByName(String name)
    {
        // Unlike lookupTable, this match is exact and case-sensitive; the first match wins, and a
        // table with a null name throws NullPointerException.
        for (final var table : tables)
        {
            if (table.getName().equals(name))
            {
                return table;
            }
        }
        return null;
    }

    @Override
    @Nullable
    public IOlapBuilderDataTableDef getTableById(String id)
    {
        for (final var table : tables)
        {
            // Exact id match; the first match wins, and a table with a null id throws
            // NullPointerException.
            if (table.getId().equals(id))
            {
                return table;
            }
        }
        return null;
    }

    // =================================================================================================================
    // Special Processing

    @Override
    public OlapBuilderBaseDataSource cloneForDimensionBrowsing(Set<IOlapBuilderDataTableDef> tables)
    {
        try
        {
            // Object.clone copies fields by reference, so the lists are replaced right after;
            // otherwise the clone would share and change this source's lists.
            OlapBuilderBaseDataSource clone = (OlapBuilderBaseDataSource) clone();

            clone.tables = new ArrayList<>();
            clone.transientViews = new ArrayList<>();

            if (tables != null)
            {
                for (IOlapBuilderDataTableDef dataTable : tables)
                {
                    if (dataTable != null)
                    {
                        OlapBuilderBaseDataTable dt = (OlapBuilderBaseDataTable) dataTable;
                        // Only tables already owned by this source (checked with equals) are kept,
                        // as the same instances, whose data source still points here. Nulls and
                        // foreign tables are dropped: {T1, X} with X from another source gives
                        // [T1].
                        if (this.tables.contains(dt))
                        {
                            clone.tables.add(dt);
                        }
                    }
                }
            }

            return clone;
        }
        catch (CloneNotSupportedException ex)
        {
            // The clone failure is logged, and a plain runtime exception is thrown to the caller.
            OlapLoggers.BUILDER.error("Dimension browse error", ex);
            throw new RuntimeException("internal error : could not copy the datasource definition");
        }
    }

    @Override
    public boolean acceptCachedTable()
    {
        return true;
    }

    @Override
    public boolean refreshCachedEntities(CONNECTION connection)
    {
        return false;
    }

    @Override
    public boolean hasNoTyping()
    {
        return false;
    }

    @Override
    public void moveAllTablesTo(IOlapBuilderDataSource targetDS)
    {
        // The runtime classes must be identical; a subclass and its parent are rejected.
        if (this.getClass() != targetDS.getClass())
        {
            throw new RuntimeException("Incompatible Data sources ");
        }

        OlapBuilderBaseDataSource ds = (OlapBuilderBaseDataSource) targetDS;
        // Transient views are dropped, not moved. addTable re-points each table at the target, and
        // the source list is cleared only after the forEach; clearing first would move nothing.
        this.transientViews.clear();
        this.tables.forEach(ds::addTable);
        this.tables.clear();
    }

    // =================================================================================================================
    // Ux BUILDER

    public void setupUxType(UxBuilderDataSourceTypeGroup group)
    {
        // A non-null list from createUxTypes replaces the single default type. An empty list
        // therefore registers nothing.
        List<UxBuilderDataSourceType> others = createUxTypes();

        if (others != null)
        {
            for (UxBuilderDataSourceType other : others)
            {
                group.add(other);
            }
        }
        else
        {
            var type = createUxType();
            group.add(type);
        }
    }

    public boolean isIncludeSynonyms()
    {
        return includeSynonyms;
    }

    @Override
    @Nullable
    public String getTypeId()
    {
        // The simple class name serves as the UX type id and as the base of the icon file name.
        return this.getClass().getSimpleName();
    }

    @Override
    @Nullable
    public String getDescription()
    {
        return description;
    }

    protected UxBuilderDataSourceType createUxType()
    {
        var id = getTypeId();
        // The id is captured once, but the wizard and its steps are built fresh each time the
        // supplier runs.
        return new UxBuilderDataSourceType(id, getUxTypeImage(), () -> new UxBuilderCreateTypedDataSourceWizard(id, createUxCreateWizardSteps()));
    }

    @Nullable
    protected UxImage getUxTypeImage()
    {
        // The icon is named after the concrete class, e.g. a class FooSource gives
        // "FooSource.svg".
        return new UxImage(this.getClass(), this.getClass().getSimpleName() + ".svg");
    }

    @Nullable
    protected List<UxBuilderDataSourceType> createUxTypes()
    {
        return null;
    }

    protected List<UxBuilderWizardStep> createUxCreateWizardSteps()
    {
        // The wizard asks for the name first, then the remaining properties of a fresh empty
        // instance, with name and description excluded.
        var steps = new ArrayList<UxBuilderWizardStep>();

        steps.add(UxBuilderCreateDataSourceWizardSteps.name());
        steps.add(UxBuilderCreateDataSourceWizardSteps.propsExclude(true, createEmptyDataSource(), OlapBuilderBaseDataSource.NAME, OlapBuilderBaseDataSource.DESCRIPTION));

        return steps;
    }

    protected OlapBuilderBaseDataSource createEmptyDataSource()
    {
        try
        {
            // getDeclaredConstructor looks only at the concrete class, so each subclass needs its
            // own no-arg constructor; setAccessible lets a protected one be used.
            var ctor = this.getClass().getDeclaredConstructor();
            ctor.setAccessible(true);

            return ctor.newInstance();
        }
        catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException ex)
        {
            OlapLoggers.BUILDER.error("datasource setup error", ex);
            // Any reflection failure is logged and rethrown with the original as cause.
            throw new RuntimeException("internal error: could not create datasource [" + this.getClass().getSimpleName() + "]", ex);
        }
    }

    @Override
    public UxBuilderCreateTypedDataTableWizard setupCreateDataTableWizard()
    {
        var steps = new ArrayList<UxBuilderWizardStep>();

        // Discovery counts as one table type alongside the created types.
        var withDiscoverTables = isDiscoverTablesSupported();

        final var createdTableTypes = getCreatedTableTypes();
        int createTableTypesCount = createdTableTypes != null ? createdTableTypes.size() : 0;

        // With discovery and two created types, the count is 3, so the user first picks a type.
        // Discovery alone jumps straight to discoverTables. One created type alone goes to
        // createTable. Neither gives an empty wizard.
        var tableTypesCount = createTableTypesCount + (withDiscoverTables ? 1 : 0);
        if (tableTypesCount > 1)
        {
            String discoverType = withDiscoverTables ? getDiscoverTableTypeName(this.getClass()) : null;
            List<String> createTypes = new ArrayList<>();
            // The list is non-null here because a count above 1 needs at least one created type.
            for (var createdTableType : createdTableTypes)
            {
                createTypes.add(getCreateTableTypeName(createdTableType));
            }

            steps.add(UxBuilderCreateDataTableWizardSteps.tableTypes(discoverType, createTypes));
            steps.add(UxBuilderCreateDataTableWizardSteps.more());
        }
        else if (withDiscoverTables)
        {
            steps.add(UxBuilderCreateDataTableWizardSteps.discoverTables(getName(), getDiscoveredTableNames()));
        }
        else if (createTableTypesCount > 0)
        {
            // The first and only created type is used; the unchecked cast narrows it for
            // createEmptyCreateTable.
            Class<IOlapBuilderTabularDataDef> type = (Class<IOlapBuilderTabularDataDef>) createdTableTypes.get(0);
            OlapBuilderBaseDataTable<CONNECTION> emptyTable = createEmptyCreateTable(type);
            steps.add(UxBuilderCreateDataTableWizardSteps.createTable(getName(), emptyTable));
        }

        return new UxBuilderCreateTypedDataTableWizard(steps)
        {
            @Override
            public UxBuilderWizardValidation validate(OlapRuntimeContext context, int activeStep)
            {
                // Assumes step 0 holds the table-type form, which is true only when the
                // type-choice branch ran.
                var typeFORM = (UxBuilderDataSourceTableTypeForm) steps.get(0).getModel();

                var tableType = typeFORM.getTableType();

                var newSteps = new ArrayList<UxBuilderWizardStep>();
                // The chosen string is compared with the discover type name built for the runtime
                // class; any other value is resolved as a created table type.
                if (tableType.equals(getDiscoverTableTypeName(OlapBuilderBaseDataSource.this.getClass())))
                {
                    newSteps.add(UxBuilderCreateDataTableWizardSteps.discoverTables(OlapBuilderBaseDataSource.this.getName(), OlapBuilderBaseDataSource.this.getDiscoveredTableNames()));

                }
                else
                {
                    try
                    {
                        // Both the type list and the discovered names are re-read at validation
                        // time, not taken from wizard construction.
                        var type = getCreatedTableType(OlapBuilderBaseDataSource.this.getCreatedTableTypes(), tableType);
                        var emptyTable = OlapBuilderBaseDataSource.this.createEmptyCreateTable(type);
                        newSteps.add(UxBuilderCreateDataTableWizardSteps.createTable(OlapBuilderBaseDataSource.this.getName(), emptyTable));
                    }
                    catch (ClassNotFoundException ex)
                    {
                        OlapLoggers.UX_REQUEST_BUILDER.error("[ux.builder] unexpected data-table type [" + tableType + "]", ex);
                        // An unmatched type string is logged and surfaces as a runtime exception
                        // that keeps the original as cause.
                        throw new RuntimeException("unexpected data-table type [" + tableType + "]", ex);
                    }
                }

                // The result carries the active step index and the replacement steps.
                return new UxBuilderWizardValidation(activeStep, newSteps);
            }
        };
    }

    private static String getDiscoverTableTypeName(Class<? extends OlapBuilderBaseDataSource> ds)
    {
        // For a runtime class named FooSource this yields "tableType.discover.FooSource", which
        // validate compares against.
        return "tableType.discover." + ds.getSimpleName();
    }

    private static String getCreateTableTypeName(Class<? extends IOlapBuilderTabularDataDef> dt)
    {
        // Produces "tableType.create." plus the table class's simple name, offered as a choice in
        // the type step.
        return "tableType.create." + dt.getSimpleName();
    }

    private static Class<IOlapBuilderTabularDataDef> getCreatedTableType(@Nullable List<Class<? extends IOlapBuilderTabularDataDef>> types, String createTableType) throws ClassNotFoundException
    {
        if (types != null)
        {
            for (var type : types)
            {
                final var typeSN = type.getSimpleName();
                // Each listed class's simple name is compared with CdClassUtils.getSimpleName of
                // the form value; the first equal one wins.
                final var createTypeSN = CdClassUtils.getSimpleName(createTableType);
                if (typeSN.equals(createTypeSN))
                {
                    return (Class<IOlapBuilderTabularDataDef>) type;
                }
            }
        }
        // Reached when nothing matches or the list is null; validate turns this into a runtime
        // exception.
        throw new ClassNotFoundException(createTableType);
    }

    public boolean disableReadOnlyMode()
    {
        // False unless the XML attribute or the full constructor set it.
        return disableReadOnlyMode;
    }

    public boolean disableAutoCommitFalse()
    {
        return disableAutoCommitFalse;
    }
}
