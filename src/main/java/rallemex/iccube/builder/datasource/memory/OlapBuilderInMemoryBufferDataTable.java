/*
 * Table whose rows live in a Java list that callers fill through addRow and empty through
 * resetData. Its reader walks the list by index from the start and wraps each stored array as a
 * row whose cells are looked up by column index. The row data is XML-transient, so only the table
 * definition is serialised. Column discovery returns the table's declared columns without
 * inspecting any data.
 */
package rallemex.iccube.builder.datasource.memory;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "inMemoryBufferDataTable")
public final class OlapBuilderInMemoryBufferDataTable extends OlapBuilderBaseDataTable<OlapBuilderInMemoryConnection> {

    /**
     * Each element is one row, held by reference, so later edits to an added array show up in
     * reads.
     */
    private final @XmlTransient List<Comparable[]> buffer = new ArrayList<>();


    private final class MyRow implements IOlapBuilderTableRow {

        private final Comparable[] data;

        public MyRow(Comparable[] data) {
            this.data = data;
        }

        @Override
        @Nullable
        public Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef columnDef) {
            // The column's index selects the cell: for the row {EU, 12}, a column with index 1
            // yields 12. Indexes must be below the array length.
            return data[columnDef.getIndex()];
        }
    }

    private final class MyRowReader extends OlapBuilderAbstractTableRowReader<OlapBuilderInMemoryBufferDataTable, OlapBuilderInMemoryConnection> {

        /**
         * Next list position to hand out; doInit resets it to zero, so each read starts from the
         * first row.
         */
        int currentRow;

        private MyRowReader(OlapBuilderContext locale, OlapBuilderConnectionPool connectionPool, int maxRowCount, OlapBuilderInMemoryBufferDataTable table) {
            super(locale, connectionPool, maxRowCount, table, table.getName());
        }

        @Override
        protected int numberOfHeaderRows() {
            return 1;
        }

        @Override
        public void doInit() {
            currentRow = 0;
        }

        @Override
        public boolean isRowSafe() {
            return true;
        }

        @Override
        @Nullable
        public IOlapBuilderTableRow doNextRow() {
            // An empty buffer yields no rows at all.
            if (currentRow >= buffer.size()) {
                return null;
            }

            return new MyRow(buffer.get(currentRow++));
        }

        @Override
        public void done() {
            super.done();
        }

    }

    public OlapBuilderInMemoryBufferDataTable() {
    }

    public OlapBuilderInMemoryBufferDataTable(String tableName, IOlapBuilderDataColumnDef... columns) {
        super(tableName, Arrays.asList(columns));
    }

    public void resetData() {
        this.buffer.clear();
    }

    /**
     * The array is kept as given; its positions must match the column indexes.
     */
    public void addRow(Comparable[] values) {
        this.buffer.add(values);
    }

    @Override
    public boolean notCacheInIncrementalLoad() {
        return true;
    }

    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(
            OlapRuntimeContext context,
            OlapBuilderInMemoryConnection openedConnection,
            OlapBuilderErrorManager errorManager
    ) {
        return getAllColumns();
    }

    @Override
    protected IOlapBuilderTableRowReader<OlapBuilderInMemoryConnection> doCreateFullTableRowReader(
            OlapBuilderContext locale,
            OlapBuilderConnectionPool connectionPool,
            int maxRowCount
    ) {
        return new MyRowReader(locale, connectionPool, maxRowCount, this);
    }

    @Override
    public String getInternalFriendlyTypeName() {
        return "In Memory Buffer Table";
    }

}
