/*
 * Models a database-backed data table in the OLAP builder and turns its definition into row
 * readers for a load. It holds the table name, the column list, the incremental-load settings and
 * the partitioning settings, and it passes every processing event (pre-init, init, started, new
 * rows, completed, finally) to a shared listener set. createRowReaders picks one full-table reader
 * or one reader per partition key. Each reader is taken from the first source that supplies one:
 * table cache, offline read, restore, then the subclass's own reader. The chosen reader is then
 * wrapped for cache writing, offline writing, backup and row filters. Column discovery turns
 * exceptions and duplicate columns into errors on the error manager.
 */
package rallemex.iccube.builder.model.impl.table;

import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdSetList;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderCacheTableHelper;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.datasource.common.OlapBuilderTableRequestedPartitionKeys;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.datasource.reader.OlapBuilderTableFilteringRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.builders.IOlapBuilderTableListener;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderViewCycleDetector;
import rallemex.iccube.builder.model.validation.OlapBuilderNonEmptyDataTableValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.builder.offline.read.OlapBuilderOfflineReadHelper;
import rallemex.iccube.builder.offline.write.OlapBuilderOfflineWriteHelper;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.iccube.enums.OlapIncrementalLoadStrategy;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.goodies.incrload.IncrLoadDefaultMarker;
import rallemex.iccube.olap.goodies.incrload.IncrLoadMarker;
import rallemex.iccube.olap.goodies.incrload.IncrLoadTableSavePoint;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType (XmlAccessType.FIELD)
public abstract class OlapBuilderBaseDataTable<CONNECTION extends IOlapBuilderConnection> extends OlapBuilderBaseTabularDataTable implements //
        IOlapBuilderDataTableDef<CONNECTION> {

    public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderBaseDataTable.class, "name");

    public static final CdProperty DESCRIPTION = new CdReadWriteProperty(OlapBuilderBaseDataTable.class, "description");

    public static final CdProperty IS_NAME_READONLY = new CdReadProperty(OlapBuilderBaseDataTable.class, "nameReadOnly");

    public static final CdProperty ALL_PERSISTENT_COLUMNS = new CdReadWriteProperty(OlapBuilderBaseDataTable.class, "columns");

    // Anonymous subclass that overrides isForIncrLoad to return true, so this property is told
    // apart from the plain read-write properties above.
    public static final CdProperty INCREMENTAL_LOAD_STRATEGY = new CdReadWriteProperty(OlapBuilderBaseDataTable.class, "incrementalLoadStrategy") {
        public boolean isForIncrLoad() {
            return true;
        }
    };

    public static final CdProperty INCREMENTAL_LOAD_COLUMN_NAME = new CdReadWriteProperty(OlapBuilderBaseDataTable.class, "incrementalLoadColumnName") {
        public boolean isForIncrLoad() {
            return true;
        }
    };

    // Same pattern as the incremental-load properties, but flags the property as one that affects
    // partitioning.
    public static final CdProperty PARTITIONING_COLUMN_NAME = new CdReadWriteProperty(OlapBuilderBaseDataTable.class, "partitioningColumnName") {
        public boolean isForPartitioning() {
            return true;
        }
    };

    // Three characters long, which is why the name getters skip sep + 3; it splits a stored value
    // of the form "table& &column" into its table and column parts.
    private final static String PARTITIONING_COLUMN_NAME_SEP = "& &";

    @XmlTransient
    private final OlapBuilderDataTableListeners listeners = new OlapBuilderDataTableListeners();

    @XmlAttribute (required = false)
    @Nullable
    protected String incrementalLoadColumnName;

    // Guards preInit so listeners receive the pre-init event once per listener set; cleared again
    // by clearAllListeners.
    @XmlTransient
    protected boolean hasPreInit;
    // Same one-shot guard for init; setColumnsIndex still runs on every init call.
    @XmlTransient
    protected boolean hasInit;

    @XmlTransient
    @Nullable
    protected Integer depth; // depth in hierarchy of references

    //--

    @XmlAttribute (required = false)
    @Nullable
    private String partitioningColumnName;

    @XmlAttribute (required = true)
    private String tableName;

    @XmlAttribute (required = false)
    @Nullable
    private OlapIncrementalLoadStrategy incrementalLoadStrategy;

    // Serialized as an attribute; getRowLimit returns -1 directly and does not read this field.
    @XmlAttribute (required = false)
    private final int rowLimit = -1;

    // Every serialized column element is read back as an OlapBuilderDataColumn.
    @XmlElements (
            @XmlElement (
                    name = "column",
                    type = OlapBuilderDataColumn.class
            )
    )
    private List<IOlapBuilderDataColumnDef> columns;

    @XmlTransient
    private OlapBuilderBaseDataSource<CONNECTION> dataSource;

    //--

    protected OlapBuilderBaseDataTable() {
        // Delegates with a null name, so the column list still starts as an empty ArrayList rather
        // than null.
        this(null);
    }

    protected OlapBuilderBaseDataTable(final String tableName) {
        this(tableName, new ArrayList<>());
    }

    protected OlapBuilderBaseDataTable(final String tableName, final String description) {
        this(tableName);
        this.description = description;
    }

    protected OlapBuilderBaseDataTable(final String tableName, final List<IOlapBuilderDataColumnDef> columns) {
        this.tableName = tableName;
        this.columns = columns;
    }

    //--

    public boolean isColumnPositionRelevant() {
        return false;
    }

    @Override
    public void setDescription(final String description) {
        this.description = description;
    }

    @Override
    public boolean canCleanupNotUsedColumns() {
        return false;
    }

    @Override
    public boolean canCleanupNotUsedColumn(final IOlapBuilderDataColumnDef column) {
        // The base class returns false from canCleanupNotUsedColumns, so this is false here; a
        // subclass that enables cleanup still keeps the incremental-load column and the
        // partitioning column.
        return canCleanupNotUsedColumns() && !isIncrLoadColumn(column) && !isPartitioningColumn(column);
    }

    public boolean isIncrLoadColumn(final IOlapBuilderDataColumnDef column) {
        final String cName = column.getName();
        // Exact, case-sensitive name match; false when no incremental-load column is configured.
        return incrementalLoadColumnName != null && incrementalLoadColumnName.equals(cName);
    }

    public boolean isPartitioningColumn(final IOlapBuilderDataColumnDef column) {
        final String columnName = column.getName();
        // Compares against only the column part of the partitioning setting: with "sales& &region"
        // stored, only a column named "region" matches.
        final String pColumnName = getPartitioningColumnNameX();
        if (pColumnName == null) {
            return false;
        }
        return pColumnName.equals(columnName);
    }

    //--

    public boolean isNameReadOnly() {
        return true;
    }

    @Override
    @XmlTransient
    public OlapBuilderBaseDataSource<CONNECTION> getDataSource() {
        return dataSource;
    }

    @Override
    public void setDataSource(final IOlapBuilderDataSource dataSource) {
        // Unchecked cast: the data source passed in must be an OlapBuilderBaseDataSource of the
        // same connection type, otherwise a ClassCastException follows.
        this.dataSource = (OlapBuilderBaseDataSource<CONNECTION>)dataSource;
    }

    //--

    @Override
    public void solveReferences(final OlapBuilderReferenceSolver referenceSolver, final OlapBuilderViewCycleDetector cycleDetector) {
        super.solveReferences(referenceSolver, cycleDetector);
    }

    @Override
    public void solveDirectReferences(final OlapBuilderReferenceSolver referenceSolver) {
        // Nothing to do
    }

    @Override
    public List<IOlapBuilderTabularDataDef> getDirectUnderlyings() {
        final List<IOlapBuilderTabularDataDef> tables = new ArrayList<>();
        tables.add(this);
        return tables;
    }

    @Override
    public CdSetList<IOlapBuilderDataTableDef> getUnderlyingTables() {
        final CdSetList<IOlapBuilderDataTableDef> tables = new CdSetList<>();
        tables.add(this);
        return tables;
    }

    @Override
    public Set<IOlapBuilderDataViewDef> getAllViews() {
        // A fresh empty set on each call, since a plain table references no views.
        return new HashSet<>();
    }

    //--

    @Override
    public String getName() {
        return tableName;
    }

    @Override
    public void setName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isFileNameSorted() {
        return true;
    }

    //--

    protected List<IOlapBuilderTableListener> listeners() {
        return listeners.listeners();
    }

    @Override
    public void addListener(final IOlapBuilderTableListener listener) {
        // The debug check keeps the message from being built when debug logging is off.
        if (OlapLoggers.BUILDER_LISTENERS.isDebugEnabled()) {
            OlapLoggers.BUILDER_LISTENERS.debug("[table] [" + getName() + "] add-listener " + listener.debug());
        }
        listeners.addListener(listener);
    }

    @Override
    public void removeListener(final IOlapBuilderTableListener listener) {
        if (OlapLoggers.BUILDER_LISTENERS.isDebugEnabled()) {
            OlapLoggers.BUILDER_LISTENERS.debug("[table] [" + getName() + "] remove-listener " + listener.debug());
        }
        listeners.removeListener(listener);
    }

    @Override
    public void clearAllListeners() {
        if (OlapLoggers.BUILDER_LISTENERS.isDebugEnabled()) {
            OlapLoggers.BUILDER_LISTENERS.debug("[table] [" + getName() + "] clear-all-listeners");
        }
        // Dropping the listeners also resets both init flags, so preInit and init fire again for
        // listeners added afterwards.
        listeners.clearAllListeners();
        hasPreInit = false;
        hasInit = false;
    }

    @Override
    public void forEachListener(final CdAction<IOlapBuilderTableListener> action) {
        listeners.forEachListener(action);
    }

    @Override
    public boolean hasListeners() {
        return listeners.hasListeners();
    }

    @Override
    public boolean hasPostOrderListener() {
        for (final IOlapBuilderTableListener listener : listeners.listeners()) {
            // A new cycle detector for each listener, so state from checking one listener never
            // affects the next; stops at the first listener that reports true.
            if (listener.hasPostOrderListener(new OlapBuilderViewCycleDetector())) {
                return true;
            }
        }
        return false;
    }

    //--

    @Override
    public void preInit(final OlapBuilderContext context) {
        // Sets the flag before firing, so a listener that calls back into preInit does not fire
        // the event a second time.
        if (!hasPreInit) {
            hasPreInit = true;
            OlapLoggers.BUILDER.debug("[table] [" + getName() + "] fire pre-init");
            firePreInit(context);
        }
    }

    protected void firePreInit(final OlapBuilderContext context) {
        listeners.fireTableProcessingPreInit(context, this);
    }

    //--

    @Override
    public void init(final OlapBuilderContext context) {
        // Fires the init event at most once, but column indexes are reassigned on every call so
        // they match any change made to the column list since the last init.
        if (!hasInit) {
            hasInit = true;
            fireInit(context);
        }
        setColumnsIndex();
    }

    protected void fireInit(final OlapBuilderContext context) {
        listeners.fireTableProcessingInit(context, this);
    }

    public void setColumnsIndex() {
        // Each column's index becomes its position in the full list, selected or not: for [a, b,
        // c], c gets 2. Throws if columns is null.
        for (int i = 0; i < columns.size(); i++) {
            final IOlapBuilderDataColumnDef columnDef = columns.get(i);
            columnDef.setIndex(i);
        }
    }

    //--

    @Override
    public void onTableRowProcessingStarted(final OlapBuilderContext context) {
        fireOnProcessingDataStarted(context);
    }

    protected void fireOnProcessingDataStarted(final OlapBuilderContext context) {
        listeners.fireTableProcessingStarted(context, this);
    }

    @Override
    public void onNewRow(final OlapBuilderContext context, @Nullable final IOlapBuilderTablePartitionKey partitionKey, final int rowNb, final IOlapBuilderTableRow data) {
        fireOnNewRow(context, partitionKey, rowNb, data);
    }

    @Override
    public void onNewRows(final OlapBuilderContext context, @Nullable final IOlapBuilderTablePartitionKey partitionKey, final List<IOlapBuilderTableRow> rows, final int batchRowOffset) {
        fireOnNewRows(context, partitionKey, rows, batchRowOffset);
    }

    @Override
    public String getInternalFriendlyTypeName() {
        return null;
    }

    private void fireOnNewRow(final OlapBuilderContext context, @Nullable final IOlapBuilderTablePartitionKey partitionKey, final int rowNb, final IOlapBuilderTableRow data) {
        // The table is passed twice, in the two source/table slots of the listener call, because a
        // plain table is both the source of the rows and their table definition.
        listeners.fireTableNewRow(context, this, this, columns, partitionKey, rowNb, data);
    }

    private void fireOnNewRows(final OlapBuilderContext context, @Nullable final IOlapBuilderTablePartitionKey partitionKey, final List<IOlapBuilderTableRow> rows, final int batchRowOffset) {
        listeners.fireTableNewRows(context, this, this, columns, partitionKey, batchRowOffset, rows);
    }

    @Override
    public void onTableProcessingCompleted(final OlapBuilderContext context) {
        listeners.fireTableProcessingCompleted(context, this);
    }

    @Override
    public void onTableRowsProcessingCompleted(final OlapBuilderContext context, final IOlapBuilderTablePartitionKey tablePartitionKey) {
        listeners.fireTableRowsProcessingCompleted(context, this, tablePartitionKey);
    }

    @Override
    public void onTableRowsProcessingCompleted(final OlapBuilderContext context) {
        listeners.fireTableRowsProcessingCompleted(context, this);
    }

    @Override
    public void onTableProcessingFinally(final OlapBuilderContext context) {
        listeners.fireTableProcessingFinally(context, this);
    }

    @Override
    public int getRowLimit() {
        return -1;
    }

    //-- Columns-

    public final List<? extends IOlapBuilderDataColumnDef> discoverAllColumns(final OlapRuntimeContext context, final CONNECTION connection, final OlapBuilderErrorManager errorManager) {

        try {
            return discoverAllColumnsEx(context, connection, errorManager);
        }
        catch (final Exception ex) {
            if (ex instanceof OlapBuilderErrorException) {
                throw (OlapBuilderErrorException)ex;
            }
            OlapLoggers.BUILDER.error("DB table [" + getName() + "] discover columns error", ex);
            errorManager.addError(OlapBuilderErrorCode.FAILED_TO_LOAD_COLUMNS_FOR_TABLE, getName(), ex.getLocalizedMessage());
            return Collections.emptyList();
        }
    }

    public final List<? extends IOlapBuilderDataColumnDef> discoverAllColumnsEx(final OlapRuntimeContext context, final CONNECTION connection, final OlapBuilderErrorManager errorManager) throws Exception {

        final List<? extends IOlapBuilderDataColumnDef> list = doDiscoverAllColumns(context, connection, errorManager);
        // Only the first duplicate is reported; with any duplicate the whole discovery is
        // discarded and an empty list is returned, not a trimmed one.
        final IOlapBuilderDataColumnDef firstDuplicate = CdCollections.findFirstDuplicate(list);
        if (firstDuplicate != null) {
            errorManager.addError(OlapBuilderErrorCode.DATATABLE_WITH_DUPLICATED_COLUMNS, getName(), firstDuplicate.getName());
            return Collections.emptyList();
        }
        return list;
    }

    // Base hook that discovers nothing; subclasses query the connection, which is expected to be
    // open already.
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(final OlapRuntimeContext context, final CONNECTION openedConnection, final OlapBuilderErrorManager errorManager) throws Exception {
        return Collections.emptyList();
    }

    public final List<? extends IOlapBuilderDataColumnDef> discoverAllColumnsForRefresh(final OlapRuntimeContext context, final CONNECTION connection, final OlapBuilderErrorManager errorManager) {

        try {
            // The context pushed here is popped in the finally block, so the error manager's
            // context stack stays balanced even when discovery throws.
            errorManager.pushContext(this);

            // Errors are collected in a local manager first, so a partial refresh can be rejected
            // as a whole once any error appears.
            final OlapBuilderErrorManager localErrorManager = new OlapBuilderErrorManager(errorManager.getContext(), false);

            List<? extends IOlapBuilderDataColumnDef> discoveredColumns = doDiscoverAllColumnsForRefresh(context, connection, localErrorManager);
            if (localErrorManager.hasErrors()) {
                errorManager.addError(localErrorManager);
                // Null, not an empty list, tells the caller that the refresh failed and the
                // current columns should not be replaced.
                discoveredColumns = null;
            }
            return discoveredColumns;
        }
        finally {
            errorManager.popContext();
        }
    }

    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumnsForRefresh(final OlapRuntimeContext context, final CONNECTION connection, final OlapBuilderErrorManager errorManager) {

        // Default refresh copies the current columns into a new list, so the caller can change the
        // result without touching this table's list.
        final List<IOlapBuilderDataColumnDef> refreshed = new ArrayList<>();

        final List<IOlapBuilderDataColumnDef> allColumns = getAllColumns();
        if (allColumns != null) {
            for (final IOlapBuilderDataColumnDef columnDef : allColumns) {
                refreshed.add(columnDef);
            }
        }
        return refreshed;
    }

    @Override
    public List<IOlapBuilderDataColumnDef> getAllColumns() {
        // When columns is null the empty list returned is not stored, so anything added to it is
        // lost.
        return columns != null ? columns : new ArrayList<>();
    }

    @Override
    public void setAllColumns(final List<IOlapBuilderDataColumnDef> columns) {
        this.columns = columns;
    }

    @Nullable
    public IOlapBuilderDataColumnDef lookupColumn(final IOlapBuilderDataColumnDef column) {
        if (columns == null) {
            return null;
        }
        for (final IOlapBuilderDataColumnDef columnDef : columns) {
            // Matches with equals and returns the instance held by this table, which may be a
            // different object from the argument.
            if (columnDef.equals(column)) {
                return columnDef;
            }
        }
        return null;
    }

    @Nullable
    public Integer lookupColumnPosition(final IOlapBuilderDataColumnDef column) {
        if (columns == null) {
            return null;
        }
        // Position in the full column list, not among selected columns; null both when there is no
        // list and when there is no match.
        for (int ii = 0; ii < columns.size(); ii++) {
            final IOlapBuilderDataColumnDef columnDef = columns.get(ii);
            if (columnDef.equals(column)) {
                return ii;
            }
        }
        return null;
    }

    @Override
    public List<IOlapBuilderDataColumnDef> getSelectedColumns() {

        // Keeps table order and skips unselected columns; a new list is built on each call.
        final ArrayList<IOlapBuilderDataColumnDef> selectedColumns = new ArrayList<>();

        final int size = columns.size();
        for (int ii = 0; ii < size; ii++) {
            final IOlapBuilderDataColumnDef column = columns.get(ii);
            if (column.isSelected()) {
                selectedColumns.add(column);
            }
        }
        return selectedColumns;
    }

    @Override
    public IOlapBuilderDataColumnDef getSelectedColumn(final int pos) {
        // pos counts only selected columns: with [a selected, b not, c selected], pos 1 returns c.
        final List<IOlapBuilderDataColumnDef> columns = getSelectedColumns();
        if (pos >= 0 && pos < columns.size()) {
            return columns.get(pos);
        }
        // Any position outside the selected range throws, including negative values.
        throw new CdProgrammingException("Missing column [" + pos + "] from view [" + getName() + "]!");
    }

    @Override
    public IOlapBuilderDataColumnDef getSelectedColumn(final String name) {
        IOlapBuilderDataColumnDef column = lookupSelectedColumn(name);
        if (column == null) {
            throw new CdProgrammingException("Missing column [" + name + "] from view [" + getName() + "]!");
        }
        return column;
    }

    public void addColumn(final IOlapBuilderDataColumnDef columnDef) {
        // Does not update column indexes; resetColumns calls setColumnsIndex, but callers of
        // addColumn alone must reindex themselves.
        columns.add(columnDef);
    }

    public void addColumns(final List<? extends IOlapBuilderDataColumnDef> dataColumns) {
        columns.addAll(dataColumns);
    }

    public void resetColumns(final List<? extends IOlapBuilderDataColumnDef> dataColumns) {
        // Clear, add, reindex in that order: clearColumns makes sure a list exists before
        // addColumns runs, and reindexing last numbers the new columns from zero.
        clearColumns();
        addColumns(dataColumns);
        setColumnsIndex();
    }

    public void clearColumns() {
        if (columns == null) {
            // Creates the list when it was never set, so later adds do not hit null.
            columns = new ArrayList<>();
        }
        columns.clear();
    }

    //-- Reader

    @Override
    public List<IOlapBuilderTableRowReader> createRowReaders(final OlapBuilderContext context, final OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy, final OlapBuilderConnectionPool connectionPool, //
            @Nullable final OlapBuilderTableRequestedPartitionKeys requestedPartitions, final int maxRowCount) {

        // Filter decoration is applied last, so filtering wraps the cache, offline and backup
        // decorations added during reader creation.
        List<IOlapBuilderTableRowReader> readers = doCreateRowReaders(context, processingSchedulingPolicy, connectionPool, requestedPartitions, maxRowCount);
        readers = decorateRowReadersForFilters(context, readers);
        return readers;
    }

    protected List<IOlapBuilderTableRowReader> decorateRowReadersForFilters(final OlapBuilderContext context, final List<IOlapBuilderTableRowReader> readers) {

        final OlapBuilderDataTableFilters filters = getRowFilters();
        // With no filters the original list is returned as is and no wrapper is added.
        if (filters.isEmpty()) {
            return readers;
        }

        final List<IOlapBuilderTableRowReader> filteredReaders = new ArrayList<>();
        for (final IOlapBuilderTableRowReader reader : readers) {
            filteredReaders.add(new OlapBuilderTableFilteringRowReader(reader, filters));
        }
        return filteredReaders;
    }

    protected List<IOlapBuilderTableRowReader> doCreateRowReaders(final OlapBuilderContext context, final OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy, final OlapBuilderConnectionPool connectionPool, //
            @Nullable final OlapBuilderTableRequestedPartitionKeys requestedPartitions, final int maxRowCount) {

        final List<IOlapBuilderTableRowReader> readers = new ArrayList<>();

        final boolean hasPartitioning = hasTablePartitioning();

        // The license check comes before choosing a reader type, so a partitioned table fails
        // without a license even when a capped row count would have led to a full-table read.
        if (hasPartitioning && !context.isTablePartitioningLicensed()) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.TABLE_PARTITION_NOT_LICENSED);
        }

        // Readers are split by partition only when there is no row cap (-1) and the policy is not
        // POST_ORDER; a capped read or a POST_ORDER schedule reads the table with a single full
        // reader.
        if (hasPartitioning && maxRowCount == -1 && OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER != processingSchedulingPolicy) {
            createPartitionTableRowReaders(readers, context, connectionPool, requestedPartitions);
        }
        else {
            createFullTableRowReader(readers, context, connectionPool, maxRowCount);
        }
        return readers;
    }

    //--

    private void createFullTableRowReader(final List<IOlapBuilderTableRowReader> readers, final OlapBuilderContext context, final OlapBuilderConnectionPool connectionPool, final int maxRowCount) {

        // Reader sources are tried in a fixed order (table cache, offline read, restore, then the
        // subclass reader), and the first non-null one wins.
        IOlapBuilderTableRowReader reader = null;

        //-- Table cache
        reader = createRowReaderForTableCacheRead(context);

        // Still here ?
        if (reader == null) {
            reader = createRowReaderForOfflineRead(context, null);
        }

        // Still here ?
        if (reader == null) {
            reader = createRowReaderForRestore(context, false);
        }

        // Still here ?
        if (reader == null) {
            reader = doCreateFullTableRowReader(context, connectionPool, maxRowCount);
        }

        // Cache
        reader = decorateRowReaderForTableCache(context, reader);

        // Write
        reader = decorateRowReaderForOfflineWrite(context, reader);

        // Backup
        reader = decorateRowReaderForBackup(context, reader, false);

        readers.add(reader);
    }

    // Subclasses build the reader that reads straight from the source; maxRowCount -1 means no
    // cap.
    protected abstract IOlapBuilderTableRowReader<CONNECTION> doCreateFullTableRowReader(final OlapBuilderContext context, final OlapBuilderConnectionPool connectionPool, final int maxRowCount);

    //--

    private void createPartitionTableRowReaders(final List<IOlapBuilderTableRowReader> readers, final OlapBuilderContext context, final OlapBuilderConnectionPool connectionPool, //
            @Nullable final OlapBuilderTableRequestedPartitionKeys requestedPartitions) {

        final List<IOlapBuilderTablePartitionKey> partitionKeys = getPartitionKeys(context, connectionPool, requestedPartitions);
        // With no partition keys the list stays empty, so the table yields no readers at all.
        if (partitionKeys.isEmpty()) {
            return;
        }

        // One reader per partition key; unlike the full-table path, no table-cache read or
        // cache-writing decoration takes part here.
        for (final IOlapBuilderTablePartitionKey partitionKey : partitionKeys) {

            IOlapBuilderTableRowReader reader = null;

            // Read
            reader = createRowReaderForOfflineRead(context, partitionKey);

            // Still here ?
            if (reader == null) {
                reader = createRowReaderForRestore(context, true);
            }

            // Still here ?
            if (reader == null) {
                reader = doCreatePartitionTableRowReaders(context, connectionPool, partitionKey);
            }

            // Write
            reader = decorateRowReaderForOfflineWrite(context, reader);

            // Backup
            reader = decorateRowReaderForBackup(context, reader, true);

            readers.add(reader);
        }
    }

    private List<IOlapBuilderTablePartitionKey> getPartitionKeys(final OlapBuilderContext context, final OlapBuilderConnectionPool connectionPool, //
            @Nullable final OlapBuilderTableRequestedPartitionKeys requestedPartitions) {

        // Read
        final List<IOlapBuilderTablePartitionKey> partitionKeys;
        final OlapBuilderOfflineReadHelper readerHelper = context.getOfflineReadHelper();
        // An offline read helper supplies the stored keys; otherwise the keys come from the
        // subclass, whether or not a restore is in progress.
        if (readerHelper != null) {
            partitionKeys = readerHelper.getPartitionKeys(this);
        }
        else if (context.isRestoring()) {
            partitionKeys = doGetPartitionKeys(context, connectionPool, requestedPartitions);
        }
        else {
            partitionKeys = doGetPartitionKeys(context, connectionPool, requestedPartitions);
        }

        // Write
        final OlapBuilderOfflineWriteHelper writeHelper = context.getOfflineWriteHelper();
        // Keys are recorded on the write helper whatever their source, including keys that were
        // just read offline.
        if (writeHelper != null) {
            writeHelper.setPartitionKeys(this, partitionKeys);
        }
        return partitionKeys;
    }

    protected List<IOlapBuilderTablePartitionKey> doGetPartitionKeys(final OlapBuilderContext context, final OlapBuilderConnectionPool connectionPool, @Nullable final OlapBuilderTableRequestedPartitionKeys requestedPartitions) {
        // Default for subclasses without partition support; reached only when a partitioning
        // column is configured.
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.TABLE_PARTITION_NOT_SUPPORTED, getName());
    }

    protected IOlapBuilderTableRowReader<CONNECTION> doCreatePartitionTableRowReaders(final OlapBuilderContext context, final OlapBuilderConnectionPool connectionPool, final IOlapBuilderTablePartitionKey partitionKey) {
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.TABLE_PARTITION_NOT_SUPPORTED, getName());
    }

    //--

    protected IOlapBuilderTableRowReader decorateRowReaderForTableCache(final OlapBuilderContext context, final IOlapBuilderTableRowReader reader) {
        return doDecorateRowReaderForTableCache(context, reader);
    }

    protected final IOlapBuilderTableRowReader doDecorateRowReaderForTableCache(final OlapBuilderContext context, final IOlapBuilderTableRowReader reader) {
        // A null context means no build is running, so the reader is returned without a cache
        // wrapper.
        if (context == null) {
            return reader;
        }
        final OlapBuilderCacheTableHelper helper = context.getCacheTableHelper();
        // The helper wraps the reader so rows are also written to the table cache as they are
        // read.
        final IOlapBuilderTableRowReader reader_ = helper.createWritingRowReader(reader);
        return reader_;
    }

    @Nullable
    protected IOlapBuilderTableRowReader createRowReaderForTableCacheRead(final OlapBuilderContext context) {
        return doCreateRowReaderForTableCacheRead(context);
    }

    @Nullable
    protected final IOlapBuilderTableRowReader doCreateRowReaderForTableCacheRead(final OlapBuilderContext context) {
        if (context == null) {
            return null;
        }
        final OlapBuilderCacheTableHelper helper = context.getCacheTableHelper();
        // May return null, which makes createFullTableRowReader fall through to the next source.
        final IOlapBuilderTableRowReader reader_ = helper.createReadingRowReader(this);
        return reader_;
    }

    //--

    protected IOlapBuilderTableRowReader decorateRowReaderForBackup(final OlapBuilderContext context, final IOlapBuilderTableRowReader reader, final boolean tablePartition) {
        if (context == null) {
            return reader;
        }
        // tablePartition tells the context whether the reader covers one partition or the whole
        // table.
        final IOlapBuilderTableRowReader reader_ = context.decorateRowReaderForBackup(reader, tablePartition);
        return reader_;
    }

    //--

    @Nullable
    protected IOlapBuilderTableRowReader createRowReaderForRestore(final OlapBuilderContext context, final boolean tablePartition) {
        if (context == null) {
            return null;
        }
        // The context may supply no reader, and the caller then goes on to the next source.
        final IOlapBuilderTableRowReader reader = context.createRowReaderForRestore(this, tablePartition);
        return reader;
    }

    protected IOlapBuilderTableRowReader decorateRowReaderForOfflineWrite(final OlapBuilderContext context, final IOlapBuilderTableRowReader reader) {
        if (context == null) {
            return reader;
        }
        final OlapBuilderOfflineWriteHelper writeHelper = context.getOfflineWriteHelper();
        // No write helper means no offline write is active, so the reader is kept as is.
        if (writeHelper == null) {
            return reader;
        }
        final IOlapBuilderTableRowReader reader_ = writeHelper.decorateRowReader(reader);
        return reader_;
    }

    @Nullable
    protected IOlapBuilderTableRowReader createRowReaderForOfflineRead(final OlapBuilderContext context, @Nullable final IOlapBuilderTablePartitionKey partitionKey) {
        if (context == null) {
            return null;
        }
        final OlapBuilderOfflineReadHelper helper = context.getOfflineReadHelper();
        if (helper == null) {
            return null;
        }
        // A null partitionKey asks for the whole table, as in the full-table path.
        final IOlapBuilderTableRowReader reader = helper.createRowReader(this, partitionKey);
        return reader;
    }

    //--

    @Override
    public String getContextVisualId() {
        return getName();
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String getFileName() {
        return getName();
    }

    @Override
    public boolean isDiscoveredInDataSource() {
        return true;
    }

    @Override
    public OlapBuilderValidator<IOlapBuilderDataSource<CONNECTION>, IOlapBuilderDataTableDef<CONNECTION>> getValidator() {
        // A new validator on each call; the validator's class name suggests it checks that the
        // table is not empty.
        return new OlapBuilderNonEmptyDataTableValidator<>();
    }

    //--

    @Override
    @Nullable
    public String getIncrementalLoadColumnName() {
        return incrementalLoadColumnName;
    }

    public void setIncrementalLoadColumnName(@Nullable final String incrementalLoadColumnName) {
        this.incrementalLoadColumnName = incrementalLoadColumnName;
    }

    @Override
    @Nullable
    public OlapIncrementalLoadStrategy getIncrementalLoadStrategy() {
        return incrementalLoadStrategy;
    }

    public void setIncrementalLoadStrategy(@Nullable final OlapIncrementalLoadStrategy incrementalLoadStrategy) {
        this.incrementalLoadStrategy = incrementalLoadStrategy;
    }

    // Base tables allow caching during incremental loads; subclasses may override this.
    public boolean notCacheInIncrementalLoad() {
        return false;
    }

    //--

    @Override
    public boolean hasTablePartitioning() {
        // Blank values count as no partitioning, while getPartitioningColumnNameX would still
        // return a blank string as a column name.
        return CdStringUtils.isNotNullAndNotBlank(partitioningColumnName);

    }

    @Override
    @Nullable
    public String getPartitioningColumnName() {
        return partitioningColumnName;
    }

    public void setPartitioningColumnName(@Nullable final String partitioningColumnName) {
        this.partitioningColumnName = partitioningColumnName;
    }

    @Override
    @Nullable
    public String getPartitioningColumnNameX() {
        if (partitioningColumnName == null) {
            return null;
        }
        // Without the separator the whole value is the column name: "region" gives "region", while
        // "sales& &region" gives "region".
        final int sep = partitioningColumnName.indexOf(PARTITIONING_COLUMN_NAME_SEP);
        if (sep == -1) {
            return partitioningColumnName;
        }
        final String name = partitioningColumnName.substring(sep + 3);
        return name;
    }

    @Override
    @Nullable
    public String getPartitioningColumnNameTableX() {
        if (partitioningColumnName == null) {
            return null;
        }
        final int sep = partitioningColumnName.indexOf(PARTITIONING_COLUMN_NAME_SEP);
        // Without the separator there is no table part, so null is returned: "sales& &region"
        // gives "sales", but "region" gives null.
        if (sep == -1) {
            return null;
        }
        final String name = partitioningColumnName.substring(0, sep);
        return name;
    }

    //--

    @Override
    public void onReferenceStarted() {
        // Cleared at the start of each reference pass so the depth is set again by setDepth and no
        // stale value carries over.
        depth = null;
    }

    @Override
    @Nullable
    public Integer getDepth() {
        return depth;
    }

    @Override
    public void setDepth(final Integer depth) {
        this.depth = depth;
    }

    //--

    @Override
    public IncrLoadMarker createIncrLoadMarker(final IncrLoadTableSavePoint savePoint) {
        return new IncrLoadDefaultMarker(savePoint);
    }

    //--

    @Nullable
    public static List<IOlapBuilderDataColumnDef> fixColumns(final IOlapBuilderDataTableDef table, @Nullable final List<IOlapBuilderDataColumnDef> uiSortedColumns) {

        // A null input gives an empty list, not null, even though the return is marked as
        // nullable.
        if (uiSortedColumns == null) {
            return new ArrayList<>();
        }

        // -- Fix columns
        final Map<String, Integer> columnPositions = table.createAllColumnsPositions();
        final IOlapBuilderDataColumnDef[] uiFixedColumns = new IOlapBuilderDataColumnDef[uiSortedColumns.size()];

        for (final IOlapBuilderDataColumnDef uiSortedColumn : uiSortedColumns) {
            final Integer pos = columnPositions.get(uiSortedColumn.getName());
            if (pos == null) {
                // A UI column whose name the table does not know stops the whole fix with
                // TABLE_COLUMNS_MISMATCH.
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.TABLE_COLUMNS_MISMATCH);
            }
            uiFixedColumns[pos] = uiSortedColumn;
        }

        // Copied into an ArrayList because Arrays.asList returns a fixed-size list that cannot be
        // added to.
        return new ArrayList<>(Arrays.asList(uiFixedColumns));
    }
}
