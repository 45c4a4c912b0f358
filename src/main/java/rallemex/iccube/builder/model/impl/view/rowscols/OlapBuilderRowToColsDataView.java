/*
 * Defines a row-to-columns data view over one underlying table or view, read from and written to
 * XML. Its persisted state is a reference to one source column, references to measure columns, an
 * optional list of column names and a sorted flag. Reference solving turns the references into
 * column definitions. A wizard action fills the column names by processing the underlying tables
 * with a temporary listener. That listener collects every non-null value of the source column as a
 * string. The values are sorted and returned in a clone of the view.
 */
package rallemex.iccube.builder.model.impl.view.rowscols;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderContextMode;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.OlapBuilderSchemaMain;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.executor.common.OlapBuilderSchedulingPolicy;
import rallemex.iccube.builder.executor.common.OlapBuilderTableProcessingHelper;
import rallemex.iccube.builder.model.builders.IOlapBuilderTableListener;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderAction;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderSingleTableDataView;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderViewCycleDetector;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.ux.meta.dataview.UxBuilderDataViewTypeGroupId;
import rallemex.iccube.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.iccube.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.iccube.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.goodies.incrload.IncrLoadPhase;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "row2ColsDataView")
public class OlapBuilderRowToColsDataView
        extends OlapBuilderSingleTableDataView<OlapBuilderRowToColsDataView, OlapBuilderRowToColsDataViewLogic> {
    /**
     * Property keys naming the persisted fields below.
     */
    public static final CdProperty ROW_TO_COLUMNS = new CdReadWriteProperty(OlapBuilderRowToColsDataView.class, "rowToColsColRef");
    public static final CdProperty MEASURE_COLUMNS_REF = new CdReadWriteProperty(OlapBuilderRowToColsDataView.class, "measureColRefs");
    public static final CdProperty COLUMN_NAMES = new CdReadWriteProperty(OlapBuilderRowToColsDataView.class, "columnNames");
    public static final CdProperty IS_SORTED = new CdReadWriteProperty(OlapBuilderRowToColsDataView.class, "isSorted");

    /**
     * Required reference to the column whose distinct values the wizard collects; solved into
     * rowToColColumnDef.
     */
    @XmlElement(name = "rowToColsColumn", required = true)
    private OlapBuilderDataColumnRef rowToColsColRef;

    @XmlElement(name = "measureColumns", required = true)
    private List<OlapBuilderDataColumnRef> measureColRefs;

    /**
     * Optional; the wizard action sets it on a clone to the sorted distinct values, and it is read
     * within this package through getColumnNames.
     */
    @XmlElement(name = "columnNames", required = false)
    private List<String> columnNames;

    /**
     * A primitive, so it is false whenever the element is absent from the XML.
     */
    @XmlElement(name = "isSorted", required = false)
    private boolean isSorted;

    /**
     * Not written to XML; null until solveDirectReferencesColumns resolves rowToColsColRef.
     */
    @XmlTransient
    private IOlapBuilderDataColumnDef rowToColColumnDef;

    @XmlTransient
    private List<IOlapBuilderDataColumnDef> measureColumnsDef;

    @Nullable
    @Override
    public String getHelpUrl() {
        return "etl_row_2_cols";
    }

    @Override
    public UxBuilderDataViewTypeGroupId getUxGroupId() {
        return UxBuilderDataViewTypeGroupId.dvTypeGroupClassic;
    }

    @Override
    protected OlapBuilderRowToColsDataViewLogic createLogic() {
        return new OlapBuilderRowToColsDataViewLogic(this);
    }

    @Override
    public OlapBuilderSchedulingPolicy schedulingPolicy() {
        return null;
    }

    @Override
    public String getInternalFriendlyTypeName() {
        StringBuilder sb = new StringBuilder();
        // A placeholder keeps the name buildable before the underlying source is set, giving
        // "Row2Cols View ( <null> )".
        if (underlying != null) {
            sb.append(underlying.getName());
        } else {
            sb.append("<null>");
        }
        return "Row2Cols View ( " + sb.toString() + " )";
    }


    @Override
    public OlapValidator<OlapBuilderValidationContext, IOlapBuilderSchemaDef, OlapBuilderRowToColsDataView> getValidator() {
        return new OlapBuilderRowToColsDataViewValidator();
    }

    @Override
    public void solveDirectReferences(OlapBuilderReferenceSolver referenceSolver) {
        super.solveDirectReferences(referenceSolver);

        // Drops the solved source column whenever references are re-solved, so it stays null until
        // solveDirectReferencesColumns sets it from the current underlying source.
        rowToColColumnDef = null;
    }

    @Override
    public void solveDirectReferencesColumns(OlapBuilderReferenceSolver referenceSolver) {
        super.solveDirectReferencesColumns(referenceSolver);

        // Both column lists are resolved against the same underlying source.
        rowToColColumnDef = referenceSolver.getColumn(underlying, rowToColsColRef);
        measureColumnsDef = referenceSolver.getColumns(underlying, measureColRefs);
    }

    List<String> getColumnNames() {
        return columnNames;
    }

    IOlapBuilderDataColumnDef getRowToColColumnDef() {
        return rowToColColumnDef;
    }

    public List<IOlapBuilderDataColumnDef> getMeasureColumnsDef() {
        return measureColumnsDef;
    }

    public List<OlapBuilderDataColumnRef> getMeasureColRefs() {
        return measureColRefs;
    }

    public boolean isSorted() {
        return isSorted;
    }

    @Override
    public List<OlapBuilderAction> getActions() {
        // The wizard is the only action offered; executeAction routes it to executeWizardAction.
        return Collections.singletonList(new OlapBuilderViewRowToColumnsWizardAction());
    }

    @Override
    protected IOlapBuilderDataViewDef<OlapBuilderRowToColsDataView> executeAction(OlapEngineRequestContext context,
                                                                                  IOlapBuilderSchemaDef schemaDef,
                                                                                  OlapBuilderAction action) {
        if (action instanceof OlapBuilderViewRowToColumnsWizardAction) {
            return executeWizardAction(context, schemaDef);
        }
        // Any other action is handled by the superclass.
        return super.executeAction(context, schemaDef, action);
    }

    private IOlapBuilderDataViewDef<OlapBuilderRowToColsDataView> executeWizardAction(OlapEngineRequestContext context,
                                                                                      IOlapBuilderSchemaDef schemaDef) {

        IOlapBuilderTabularDataDef tabularData = getDirectUnderlying();
        if (tabularData == null) {
            throw new RuntimeException("internal error : missing underlying table/view [" + getName() + "]");
        }

        // When the source is itself a view, its columns are solved first on a best-effort basis so
        // its selected columns are available for the name lookup below.
        if (tabularData instanceof IOlapBuilderDataViewDef) {
            OlapBuilderSchemaMain.solveViewsColumnsBestEffortUI(true, schemaDef, (IOlapBuilderDataViewDef<?>) tabularData);
        }

        IOlapBuilderDataColumnDef column = null;
        List<IOlapBuilderDataColumnDef> selectedColumns = tabularData.getSelectedColumns();
        // Matches by name against rowToColsColRef among the source's selected columns, and the
        // first match wins.
        for (IOlapBuilderDataColumnDef selectedColumn : selectedColumns) {
            if (selectedColumn.getName().equals(rowToColsColRef.getName())) {
                column = selectedColumn;
                break;
            }
        }

        // No selected column with that name is treated as an internal error and nothing is read.
        if (column == null) {
            throw new RuntimeException(
                    "internal error : missing view [" + getName() + "] column [" +
                            rowToColsColRef.getName() + "]");
        }


        // Runs a full processing pass over the source's tables just to collect the column's
        // distinct values.
        List<String> uniques = readUniques(context, schemaDef, tabularData, column);

        try {
            // Only the clone gets the new names, so this view is left unchanged and the caller
            // receives the updated copy.
            OlapBuilderRowToColsDataView executedView = (OlapBuilderRowToColsDataView) clone();
            executedView.columnNames = uniques;
            return executedView;
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException("internal error : unexpected action error", ex);
        }
    }

    private static List<String> readUniques(OlapEngineRequestContext context,
                                            IOlapBuilderSchemaDef schemaDef,
                                            IOlapBuilderTabularDataDef tabularData,
                                            IOlapBuilderDataColumnDef column) {
        // create context
        OlapBuilderContext bContext = new OlapBuilderContext(context, new OlapEngineLoadSchemaParams(
        null, false, -1, -1, OlapEngineOfflineMode.OFF, null, false),
                OlapBuilderContextMode.TABLE_PROCESSING, IncrLoadPhase.FULL_LOAD, null, schemaDef);

        // create scoped connection pool
        OlapBuilderConnectionPool connectionPool = new OlapBuilderConnectionPool();
        // The pool is scoped to this read and is closed in finally even when processing throws.
        try {
            List<String> uniques = readUniques(bContext, connectionPool, schemaDef, tabularData, column);
            return uniques;
        } finally {
            connectionPool.close();
        }
    }

    private static List<String> readUniques(OlapBuilderContext context,
                                            OlapBuilderConnectionPool connectionPool,
                                            IOlapBuilderSchemaDef schemaDef,
                                            IOlapBuilderTabularDataDef tabularData,
                                            IOlapBuilderDataColumnDef column) {
        // setup builder threads
        OlapEngineRequestContext engineRequestContext = context.getEngineContext();
        try {
            // Builder executors are set up before processing and released in finally, so each
            // setup is paired with one release even on failure.
            engineRequestContext.setupBuilderLoadExecutors(true);

            return readUniquesEx(context, connectionPool, schemaDef, tabularData, column);
        } finally {
            engineRequestContext.releaseBuilderLoadExecutors(true);
        }
    }

    private static List<String> readUniquesEx(OlapBuilderContext context,
                                              OlapBuilderConnectionPool connectionPool,
                                              IOlapBuilderSchemaDef schemaDef,
                                              IOlapBuilderTabularDataDef tabularData,
                                              IOlapBuilderDataColumnDef column) {
        // The listener is registered on the source before processing so it sees every row. It is
        // removed in finally so later processing does not keep feeding it.
        UniquesProcessor processor = new UniquesProcessor(column);
        tabularData.addListener(processor);
        try {
            List<IOlapBuilderDataTableDef> tables = tabularData.getUnderlyingTables();
            // The underlying tables are processed with post-order scheduling, and the source's
            // rows reach the processor through the listener added above.
            OlapBuilderTableProcessingHelper.processTables(context, connectionPool,
                    OlapThreadPoolExecutorTaskSchedulingPolicy.POST_ORDER,
                    tables, null, null);


            // Sorting the set with String.compareTo gives a case-sensitive text order. For
            // example, values 10, 9 and B become ["10", "9", "B"], because '1' precedes '9' and
            // '9' precedes 'B'.
            List<String> uniques_ = new ArrayList<>(processor.uniques);
            uniques_.sort(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });

            return uniques_;
        } finally {
            tabularData.removeListener(processor);
        }
    }

    /**
     * A listener that only collects values: it declares no post-order listener, is not used for
     * fact building, and ignores the init and start callbacks.
     */
    static class UniquesProcessor implements IOlapBuilderTableListener {

        final IOlapBuilderDataColumnDef column;
        /**
         * A HashSet has no order, which is why readUniquesEx sorts its contents afterwards.
         */
        final Set<String> uniques = new HashSet<>();

        UniquesProcessor(IOlapBuilderDataColumnDef column) {
            this.column = column;
        }

        @Override
        public boolean hasPostOrderListener(OlapBuilderViewCycleDetector cycleDetector) {
            return false;
        }

        @Override
        public boolean isForFactBuilding() {
            return false;
        }

        @Override
        public void onTableProcessingInit(OlapBuilderContext context,
                                          IOlapBuilderTabularDataDef tabularData) {

        }

        @Override
        public void onTableProcessingStarted(OlapBuilderContext context,
                                             IOlapBuilderTabularDataDef tabularData) {
        }

        @Override
        public boolean onNewRow(OlapBuilderContext context,
                                IOlapBuilderTabularDataDef originalTable,
                                IOlapBuilderTabularDataDef tabularData,
                                List<IOlapBuilderDataColumnDef> columns,
                                @Nullable IOlapBuilderTablePartitionKey partition,
                                int rowNb,
                                IOlapBuilderTableRow row) {
            // Values are kept as strings, so the integer 1 and the string "1" share one entry.
            // Null values are skipped, and the method returns true for every row.
            Comparable value = row.getJavaNativeDataValue(column);
            if (value != null) {
                uniques.add(value.toString());
            }
            return true;
        }
    }
}
