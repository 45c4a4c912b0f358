/*
 * Table whose cells sit in one flat array laid out row after row, each row taking colSize slots.
 * The reader hands out rowSize rows by number. Each row computes its starting offset once and adds
 * the column index on every lookup. rowSize and colSize are XML attributes while the array itself
 * is transient, and discovery returns the table's declared columns.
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

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "directBufferDataTable")
public final class OlapBuilderInMemoryDirectBufferDataTable extends OlapBuilderBaseDataTable<OlapBuilderInMemoryConnection> {

    private @XmlAttribute(name = "rowSize", required = true ) int rowSize;
    private @XmlAttribute(name = "colSize", required = true ) int colSize;

    /**
     * Holds rowSize * colSize cells; it stays null after the no-arg constructor, because only the
     * sized constructor allocates it.
     */
    private @XmlTransient Comparable[] buffer;


    private final class MyRow implements IOlapBuilderTableRow {

        private final int initialPos;

        public MyRow(int currentRow) {
            // Offset of the row's first cell: with colSize 3, row 2 starts at 6.
            this.initialPos = currentRow * colSize;
        }

        @Override
        @Nullable
        public Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef columnDef) {
            // The column index must stay below colSize, otherwise the lookup lands in the next
            // row's cells. For row 2, column index 1 reads slot 7.
            return buffer[initialPos + columnDef.getIndex()];
        }
    }

    private final class MyRowReader extends OlapBuilderAbstractTableRowReader<OlapBuilderInMemoryDirectBufferDataTable, OlapBuilderInMemoryConnection> {

        /**
         * Row number to hand out next; doInit resets it to zero.
         */
        int currentRow;

        private MyRowReader(OlapBuilderContext locale, OlapBuilderConnectionPool connectionPool, int maxRowCount, OlapBuilderInMemoryDirectBufferDataTable table) {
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
            // The row count comes from rowSize, so every row is returned even when its cells were
            // never set; unset cells read as null.
            if (currentRow >= rowSize) {
                return null;
            }

            return new MyRow(currentRow++);
        }

        @Override
        public void done() {
            super.done();
        }
    }

    public OlapBuilderInMemoryDirectBufferDataTable() {
    }

    public OlapBuilderInMemoryDirectBufferDataTable(String tableName, int rowSize, IOlapBuilderDataColumnDef... columns) {
        super(tableName, Arrays.asList(columns));
        this.rowSize = rowSize;

        // colSize follows the number of columns passed in, so each column gets one slot per row.
        this.colSize = columns.length;
        this.buffer = new Comparable[rowSize * colSize];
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
        return "In Memory Direct Buffer Table";
    }

}
