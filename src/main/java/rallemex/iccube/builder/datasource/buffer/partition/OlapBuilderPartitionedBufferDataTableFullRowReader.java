/*
 * Serves every row of a partitioned buffer table as one flat stream, in partition order, capped at
 * maxRowCount. The rows are flattened once in the constructor, and doNextRow walks an index over
 * them, returning null once the cap or the end is reached.
 */
package rallemex.iccube.builder.datasource.buffer.partition;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferConnection;
import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;

import java.util.List;

public class OlapBuilderPartitionedBufferDataTableFullRowReader extends OlapBuilderAbstractTableRowReader<OlapBuilderPartitionedBufferDataTable, OlapBuilderBufferConnection> {

    private final List<IOlapBuilderTableRow> buffer;
    private final int size;
    private int idx;

    public OlapBuilderPartitionedBufferDataTableFullRowReader(OlapBuilderContext context,
            OlapBuilderConnectionPool connectionPool, int maxRowCount, OlapBuilderPartitionedBufferDataTable table) {
        super(context, connectionPool, maxRowCount, table, table.getName());

        this.buffer = table.asBuffer();
        // A negative maxRowCount means no cap. With a cap of 10, 25 buffered rows give 10 and 4
        // buffered rows give 4.
        this.size = maxRowCount >= 0 ? Math.min(maxRowCount, this.buffer.size()) : this.buffer.size();
    }

    @Override
    public void doInit() {
        // empty
    }

    @Override
    public boolean isRowSafe() {
        return true;
    }

    @Override
    public IOlapBuilderTableRow doNextRow() {
        if (idx < size) {
            // Hands out the current row and then advances; idx starts at 0.
            return buffer.get(idx++);
        }
        // null marks the end of the rows.
        return null;
    }

    @Override
    public void done() {
        super.done();
    }
}
