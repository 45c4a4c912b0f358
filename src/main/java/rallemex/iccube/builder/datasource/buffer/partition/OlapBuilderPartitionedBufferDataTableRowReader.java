/*
 * Streams the rows of one partition of a partitioned buffer table, reporting that partition's key
 * and name to its caller. Rows come from the list handed in, which is read in place by index, and
 * null marks the end. No setup is needed in doInit.
 */
package rallemex.iccube.builder.datasource.buffer.partition;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferConnection;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderPartitionedBufferDataTableRowReader extends OlapBuilderAbstractTableRowReader<OlapBuilderPartitionedBufferDataTable, OlapBuilderBufferConnection> {

    /**
     * Partition this reader serves; it supplies both getName and getPartitionKey.
     */
    protected final IOlapBuilderTablePartitionKey partitionKey;

    private final List<? extends IOlapBuilderTableRow> buffer;
    private int idx;

    public OlapBuilderPartitionedBufferDataTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool,
            OlapBuilderPartitionedBufferDataTable table, IOlapBuilderTablePartitionKey partitionKey,
            List<? extends IOlapBuilderTableRow> buffer) {
        // Passes -1 as the row limit; this reader itself stops only at the end of the list.
        super(context, connectionPool, -1, table, table.getName());

        this.partitionKey = partitionKey;
        this.buffer = buffer;
    }

    @Override
    public String getName() {
        // The reader is named after the partition, while the table name goes to the base class.
        return partitionKey.getName();
    }

    @Override
    public @Nullable IOlapBuilderTablePartitionKey getPartitionKey() {
        return partitionKey;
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
        // The list size is read on every call rather than fixed at construction, so rows appended
        // to the list before the end is reached are returned too.
        if (idx < buffer.size()) {
            return buffer.get(idx++);
        }
        return null;
    }

    @Override
    public void done() {
        super.done();
    }
}
