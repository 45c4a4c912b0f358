/*
 * Listener logic for views fed by several tables; it folds the per-table processing events from
 * each source into one event on the view. Every callback updates shared counters and flags under
 * one lock. The pre-init and init hooks run for the first table only, and the started event is
 * forwarded on the first table. The rows-completed, completed and finally events are forwarded
 * once the number of calls reaches the view's count of direct underlyings. The counters go back to
 * zero when references are solved and when all listeners are cleared; otherwise counts from an
 * earlier run would carry over. OlapNewDataRow is a standalone row that holds its values by column
 * position.
 */
package rallemex.iccube.builder.model.impl.view.common;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.pub.view.IOlapColumnDef;
import rallemex.iccube.pub.view.IOlapDataTableDef;
import rallemex.iccube.pub.view.IOlapDataTableRow;

import java.util.List;
import java.util.Map;

public abstract class OlapBuilderMultiTableDataViewLogic<VIEW extends OlapBaseBuilderMultiTableDataView> extends OlapBuilderBaseDataViewLogic<VIEW> {

    /**
     * Guards every counter and flag below; the view's fire methods are called only after the lock
     * is released.
     */
    private final Object lifeCycleLOCK                      = new Object();

    /**
     * Number of calls seen for each event since the last reset.
     */
    private int          onTableProcessingInitNotified      = 0;
    private int          onTableProcessingStartedNotified   = 0;
    private int          onTableProcessingCompletedNotified = 0;
    private int          onTableRowsProcessingCompletedNotified = 0;
    private int          onTableProcessingFinallyNotified   = 0;
    /**
     * Set once the matching subclass hook has run in the current run.
     */
    private boolean      onPreInitProcessingDone;
    private boolean      onInitProcessingDone;

    public OlapBuilderMultiTableDataViewLogic(VIEW view) {
        super(view);
    }

    @Override
    public void onReferenceSolved(OlapBuilderErrorManager errorManager) {
        super.onReferenceSolved(errorManager);
        // Counts restart once the sources are known, so the next processing run counts from zero.
        resetCounters();
    }

    @Override
    public void onClearAllListenersCalled() {
        super.onClearAllListenersCalled();
        resetCounters();
    }

    /**
     * Called from onReferenceSolved and onClearAllListenersCalled.
     */
    private void resetCounters() {
        synchronized (lifeCycleLOCK) {
            this.onTableProcessingInitNotified = 0;
            this.onTableProcessingStartedNotified = 0;
            this.onTableProcessingCompletedNotified = 0;
            this.onTableRowsProcessingCompletedNotified = 0;
            this.onTableProcessingFinallyNotified = 0;
            this.onPreInitProcessingDone = false;
            this.onInitProcessingDone = false;
        }
    }

    protected void onProcessingPreInit(OlapBuilderContext context) {
    }

    @Override
    public void onTableProcessingPreInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        synchronized (lifeCycleLOCK) {
            // Only the first table's pre-init runs the hook, while the parent's handling below
            // runs for every table.
            if (!onPreInitProcessingDone) {
                onPreInitProcessingDone = true;
                onProcessingPreInit(context);
            }
        }

        // Runs outside the lock, on every call.
        super.onTableProcessingPreInit(context, tabularData);
    }

    protected void onProcessingInit(OlapBuilderContext context) {
    }

    @Override
    public void onTableProcessingInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        synchronized (lifeCycleLOCK) {
            // With two sources, the first call runs onProcessingInit and fires the view's event,
            // and the second call returns at once.
            onTableProcessingInitNotified++;
            if (onTableProcessingInitNotified > 1) {
                return;
            }

            if (! onInitProcessingDone) {
                onInitProcessingDone = true;
                onProcessingInit(context);
            }
        }

        view.fireTableProcessingInit(context);
    }

    @Override
    public void onTableProcessingStarted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        synchronized (lifeCycleLOCK) {
            onTableProcessingStartedNotified++;

            // Started is forwarded as soon as the first table starts, without waiting for the
            // others.
            if (onTableProcessingStartedNotified > 1) {
                return;
            }
        }

        view.fireTableProcessingStarted(context);
    }

    @Override
    public void onTableRowsProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        synchronized (lifeCycleLOCK) {
            onTableRowsProcessingCompletedNotified++;

            // The count is compared with the number of direct underlyings: with three sources, the
            // first two calls return and the third fires the view's event. With a count of zero,
            // the first call fires.
            if (onTableRowsProcessingCompletedNotified < view.getDirectUnderlyingsCount()) {
                return;
            }
        }

        view.fireTableRowsProcessingCompleted(context);
    }

    @Override
    public void onTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        synchronized (lifeCycleLOCK) {
            onTableProcessingCompletedNotified++;

            if (onTableProcessingCompletedNotified < view.getDirectUnderlyingsCount()) {
                return;
            }
        }

        view.fireTableProcessingCompleted(context);
    }

    @Override
    public void onTableProcessingFinally(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        synchronized (lifeCycleLOCK) {
            onTableProcessingFinallyNotified++;

            if (onTableProcessingFinallyNotified < view.getDirectUnderlyingsCount()) {
                return;
            }
        }

        view.fireTableProcessingFinally(context);
    }

    /**
     * Row whose values live in an array indexed by each column's getIndex. Name lookups go through
     * mapRowsName, which is kept apart from the column list.
     */
    public static class OlapNewDataRow implements IOlapDataTableRow {

        private final Comparable[]                      values;
        private final List<? extends IOlapColumnDef>    columns;
        private final Map<String, IOlapBuilderDataColumnDef> mapRowsName;
        private String                                  viewName;

        public OlapNewDataRow(String viewName, Map<String, IOlapBuilderDataColumnDef> mapRowsName, List<? extends IOlapColumnDef> columns) {
            this.viewName = viewName;
            this.columns = columns;
            this.mapRowsName = mapRowsName;
            // One slot for each column; every slot starts as null.
            this.values = new Comparable[columns.size()];
        }

        @Override
        public List<? extends IOlapColumnDef> getColumns() {
            return columns;
        }

        @Override
        public IOlapColumnDef getColumn(String columnName) {
            // A null name, or a name not in the map, gives null instead of throwing.
            return columnName == null ? null : mapRowsName.get(columnName);
        }

        @Override
        public void set(String columnName, Comparable newValue) {
            set(getExistingColumn(columnName), newValue);
        }

        private IOlapColumnDef getExistingColumn(String columnName) {
            IOlapColumnDef col = getColumn(columnName);
            // The name-based setter and getter fail here, and the message names both the column
            // and the view.
            if (col == null) {
                throw new RuntimeException("Could not find column '" + columnName+"' in view '"+viewName+"'");
            }
            return col;
        }

        @Override
        public void set(IOlapColumnDef columnDef, Comparable newValue) {
            // A null column def is ignored, so nothing is stored.
            if (columnDef == null) {
                return;
            }

            // Array columns keep the given value as it is; other columns go through convertValue
            // with their def to get a typed value.
            if (columnDef.isArray()) {
                values[columnDef.getIndex()] = newValue;
            } else {
                Comparable typedValue = convertValue(columnDef, newValue);
                values[columnDef.getIndex()] = typedValue;
            }
        }

        @Override
        public IOlapDataTableDef getTableDef() {
            // Builds a new definition on every call, sharing this row's view name and column list.
            return new IOlapDataTableDef() {

                @Override
                public String getName() {
                    return viewName;
                }

                @Override
                public List<? extends IOlapColumnDef> getColumns() {
                    return columns;
                }                
            };
        }

        @Override
        public Comparable get(IOlapColumnDef columnDef) {
            // The index comes from the column def, so the def must belong to this row's column
            // list.
            return values[columnDef.getIndex()];
        }

        @Override
        public Comparable get(String columnName) {
            return get(getExistingColumn(columnName));
        }

    }

}
