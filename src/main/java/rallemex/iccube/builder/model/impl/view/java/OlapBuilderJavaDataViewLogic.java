/*
 * Runs a user-supplied Java view logic object over the builder's table stream. onProcessingInit
 * gets the logic instance from the view and checks whether it overrides onNewCachedRow.
 * onInitMainTable wraps the main table definition once and hands it, with the cached tables, to
 * the logic. Each main-table row then goes to onNewRow as a passthrough row, together with a fresh
 * Context through which the logic can add columns or fire output rows.
 * onMainTableProcessingCompleted makes a final call and releases the instance. The lock, the
 * fired-row counter and the stored original table are shared by the row callbacks and the contexts
 * they create.
 */
package rallemex.iccube.builder.model.impl.view.java;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderBaseLanguageDataViewLogic;
import rallemex.iccube.builder.model.impl.view.javascript.tablecache.OlapBuilderTableCache;
import rallemex.iccube.builder.model.impl.view.javasimple.OlapBuilderJavaViewCompilationContext;
import rallemex.iccube.builder.model.impl.view.javasimple.OlapBuilderJavaViewUsage;
import rallemex.iccube.builder.model.impl.view.javasimple.OlapBuilderPassthroughRow;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.view.IOlapBuilderViewLogic;
import rallemex.iccube.pub.view.IOlapCachedTable;
import rallemex.iccube.pub.view.IOlapColumnDef;
import rallemex.iccube.pub.view.IOlapDataTableDef;
import rallemex.iccube.pub.view.IOlapDataTableRow;
import rallemex.iccube.pub.view.IOlapReadOnlyDataRow;
import rallemex.iccube.pub.view.IOlapViewContext;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class OlapBuilderJavaDataViewLogic extends OlapBuilderBaseLanguageDataViewLogic<OlapBuilderJavaDataView> {
    /**
     * Logic instance from the view. It is set in onProcessingInit and cleared when processing
     * completes or the cache is cleared, so the callbacks that use it run between those points.
     */
    private IOlapBuilderViewLogic logicWrapper;
    private DataWrapper mainTableWrapper;
    /**
     * Table last passed to onMainTableNewRowNotSynchronized; Context.fireRow reports every fired
     * row against it.
     */
    private IOlapBuilderTabularDataDef originalTable;
    /**
     * Counter shared by all Context instances, so each fired row gets the next number even when
     * rows are fired from concurrent callbacks.
     */
    private AtomicInteger rowNumber = new AtomicInteger(0);
    /**
     * Guards onNewRow when the logic asks for synchronization, and guards every addColumn call, so
     * a column addition never overlaps a synchronized row callback.
     */
    private Object LOCK = new Object();
    /**
     * True when the logic inherits onNewCachedRow from IOlapBuilderViewLogic unchanged.
     * onNewRowForCache then caches each row without calling it.
     */
    private boolean defaultOnNewCachedRow;

    public OlapBuilderJavaDataViewLogic(OlapBuilderJavaDataView view) {
        super(view);
    }

    @Override
    protected void assertAvailable(OlapBuilderContext context) {
        context.assertJavaViewActivated();
    }

    @Override
    protected void onProcessingInit(OlapBuilderContext context) {
        super.onProcessingInit(context);
        // Cleared first so that a failing creation leaves no earlier instance in place.
        logicWrapper = null;
        try {
            logicWrapper = view.getOrCreateInstance(new OlapBuilderJavaViewCompilationContext(context.getJavaViewCompilationMode(), OlapBuilderJavaViewUsage.OTHERS));
            //-- onNewCachedRow defaulted?
            try {
                // getMethod also finds inherited public methods. A declaring class equal to the
                // interface itself means the logic never overrode the method.
                Class<?> methodDeclaringClass = logicWrapper.getClass().getMethod("onNewCachedRow", IOlapDataTableDef.class, IOlapReadOnlyDataRow.class).getDeclaringClass();
                defaultOnNewCachedRow = methodDeclaringClass == IOlapBuilderViewLogic.class;
            }
            catch (Exception ex) {
                // If the lookup fails, the method is treated as overridden, so it is still called
                // for each cached row.
                defaultOnNewCachedRow = false;
            }
        } catch (Exception ex) {
            // Any failure while creating the instance is reported as a Java view error under the
            // view's name.
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.JAVA_VIEW_ERROR, view.getName(), ex);
        }
    }

    @Override
    protected void onInitMainTable(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        super.onInitMainTable(context, tabularData);
        // Wrapped once here and reused for every later row callback.
        mainTableWrapper = new DataWrapper(tabularData);
        logicWrapper.onInitMainTable(getCachedTables(), mainTableWrapper);
    }

    @Override
    protected void onNewRowForCache(OlapBuilderTableCache cacheTable, IOlapBuilderTableRow row, int rowNb) {
        // A row enters the cache when the default is in place or the logic's onNewCachedRow
        // returns true; otherwise it is left out of the cache.
        if (defaultOnNewCachedRow || logicWrapper.onNewCachedRow(cacheTable.getTableDef(), new RowWrapper(cacheTable, row)))
            cacheTable.onNewRow(rowNb, row);
    }

    @Override
    protected boolean onMainTableNewRowNotSynchronized(OlapBuilderContext context, IOlapBuilderTabularDataDef originalTable, IOlapBuilderTabularDataDef tabularData, IOlapBuilderTablePartitionKey partitionKey, int rowNb, IOlapBuilderTableRow data) {
        this.originalTable = originalTable;
        Map<String, IOlapCachedTable> cachedTables = getCachedTables();
        // Rows are serialized on LOCK only when rows can arrive concurrently and the logic
        // requests it. Otherwise onNewRow may run concurrently.
        if (simultaneousRows() && logicWrapper.synchronizeOnRow()) {
            synchronized (LOCK) {
                // A new Context is made for each row, so the repeated-fire check in fireRow only
                // spans this one call.
                return logicWrapper.onNewRow(new Context(context), cachedTables, mainTableWrapper, new OlapBuilderPassthroughRow(tabularData, mapViewToUnderlying, mapUnderlyingRows, data, rowNb));
            }
        }
        else {
            return logicWrapper.onNewRow(new Context(context), cachedTables, mainTableWrapper, new OlapBuilderPassthroughRow(tabularData, mapViewToUnderlying, mapUnderlyingRows, data, rowNb));
        }
    }

    @Override
    protected void onMainTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        Map<String, IOlapCachedTable> cachedTables = getCachedTables();
        // The final context rejects passthrough rows, which wrap rows of the underlying stream;
        // any other row is fired as usual.
        logicWrapper.onProcessingCompleted(new Context(context) {
            @Override
            public void fireRow(IOlapReadOnlyDataRow row) {
                if (row instanceof OlapBuilderPassthroughRow)
                    throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNEXPECTED_ERROR, "A row from an underlying table stream can no be fired during onMainTableProcessingCompleted (unsafe status)");
                super.fireRow(row);
            }
        }, cachedTables);
        // The instance is released here, so any later callback needs onProcessingInit to run
        // again.
        logicWrapper = null;
        view.destroyInstance();
    }

    @Override
    protected void clearCache() {
        super.clearCache();
        logicWrapper = null;
        view.destroyInstance();
    }

    /**
     * Exposes a builder table definition through the public IOlapDataTableDef interface and lists
     * only its selected columns. Two wrappers are equal when they wrap equal definitions.
     */
    public static class DataWrapper implements IOlapDataTableDef {
        private final IOlapBuilderTabularDataDef tabularDataDef;

        public DataWrapper(IOlapBuilderTabularDataDef tabularDataDef) {
            this.tabularDataDef = tabularDataDef;
        }

        @Override
        public String getName() {
            return tabularDataDef.getName();
        }

        @Override
        public List<? extends IOlapColumnDef> getColumns() {
            return tabularDataDef.getSelectedColumns();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DataWrapper that = (DataWrapper) o;
            return Objects.equals(tabularDataDef, that.tabularDataDef);
        }

        @Override
        public int hashCode() {
            return Objects.hash(tabularDataDef);
        }
    }


    /**
     * Read-only view of a row being offered to the cache; column names are resolved through the
     * cache table.
     */
    private static class RowWrapper implements IOlapReadOnlyDataRow {
        private final OlapBuilderTableCache cacheTable;
        private final IOlapBuilderTableRow row;

        RowWrapper(OlapBuilderTableCache cacheTable, IOlapBuilderTableRow row) {
            this.cacheTable = cacheTable;
            this.row = row;
        }

        @Override
        public IOlapDataTableDef getTableDef() {
            return cacheTable.getTableDef();
        }

        @Override
        public Comparable get(IOlapColumnDef columnDef) {
            // The column definition must be an IOlapBuilderDataColumnDef, otherwise the cast
            // throws ClassCastException.
            return row.getJavaNativeDataValue((IOlapBuilderDataColumnDef) columnDef);
        }

        @Override
        public Comparable get(String columnName) {
            // The name is resolved with getExistingColumn on the cache table, then read as in
            // get(IOlapColumnDef).
            return get(cacheTable.getExistingColumn(columnName));
        }
    }

    /**
     * Handed to the logic on each callback. It lets the logic log, add columns, build rows and
     * emit them as view output.
     */
    protected class Context implements IOlapViewContext {
        private final OlapBuilderContext context;
        /**
         * Last row fired through this context, kept only to reject firing the same object twice in
         * succession.
         */
        IOlapReadOnlyDataRow formerRow = null;

        public Context(OlapBuilderContext context) {
            this.context = context;
        }

        @Override
        public Logger getLogger() {
            return OlapLoggers.BUILDER_VIEW_JAVA;
        }

        @Override
        public void addColumn(String columnName, Class columnType, String columnDescription) {
            synchronized (LOCK) {
                view.addColumn(columnName, columnType, columnDescription, false);
                // Refreshed inside the same lock, so the view's columns and the column cache
                // change together for other holders of LOCK.
                refreshColumnCache();
            }
        }

        @Override
        public void addColumn(String columnName, Class columnType, String columnDescription, boolean isArray) {
            synchronized (LOCK) {
                view.addColumn(columnName, columnType, columnDescription, isArray);
                refreshColumnCache();
            }
        }

        @Override
        public void fireRow(IOlapReadOnlyDataRow row) {
            // A null row is ignored silently.
            if (row == null)
                return;
            // Only the immediately previous row is compared, by identity, so firing A, B, then A
            // again passes this check.
            if (formerRow == row)
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNEXPECTED_ERROR, "The same row can not be fired more than once -> context.fireRow(). Please create a new one after each fireRow -> e.g. with context.newRow or copyRow");
            // Each fired row takes the next shared row number, and its values are read through its
            // get method.
            view.fireTableNewRow(context, originalTable, null, rowNumber.getAndIncrement(), row::get);
            formerRow = row;
        }

        @Override
        public IOlapDataTableRow newRow() {
            return OlapBuilderJavaDataViewLogic.this.emptyRow();
        }

        @Override
        public IOlapDataTableRow copyRow(IOlapReadOnlyDataRow row) {
            return OlapBuilderJavaDataViewLogic.this.copyRow(row);
        }
    }

    @Override
    public String toString() {
        return view.toString();
    }
}
