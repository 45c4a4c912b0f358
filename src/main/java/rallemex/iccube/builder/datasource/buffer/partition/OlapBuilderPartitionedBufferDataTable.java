/*
 * Exposes an in-memory table split into partitions, held as a map from partition key to buffer
 * table, to the builder as a partitioned table. Partition keys come straight from the map's key
 * set. Each key gets a reader over that partition's rows, while a full read flattens all
 * partitions into one list through asBuffer. Restore and table-cache reads get no reader, and
 * cache decoration hands the reader back unchanged. size and sizeOf add up the figures of every
 * partition.
 */
package rallemex.iccube.builder.datasource.buffer.partition;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferConnection;
import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferDataTable;
import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferDataTableRow;
import rallemex.iccube.builder.datasource.common.OlapBuilderTableRequestedPartitionKeys;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.iccube.enums.OlapIncrementalLoadStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderPartitionedBufferDataTable extends OlapBuilderBaseDataTable<OlapBuilderBufferConnection> {

    /**
     * Shallow size of one instance, shared by all instances: -1 means not yet measured, and sizeOf
     * fills it in on its first call.
     */
    private static long SHALLOW_SIZE_OF = -1;

    /**
     * Partition key to the buffer table holding that partition's rows. The reference passed to the
     * constructor is kept as is, and key and row order in the readers follow this map's iteration
     * order.
     */
    private Map<IOlapBuilderTablePartitionKey, OlapBuilderBufferDataTable> tables;

    public OlapBuilderPartitionedBufferDataTable(String id, String tableName, List<IOlapBuilderDataColumnDef> columns,
            @Nullable OlapIncrementalLoadStrategy strategy, Map<IOlapBuilderTablePartitionKey, OlapBuilderBufferDataTable> tables) {
        super(tableName, columns);

        setIncrementalLoadStrategy(strategy);
        setId(id);

        this.tables = tables;
    }

    @Override
    public boolean hasTablePartitioning() {
        return true;
    }

    @Override
    protected @Nullable IOlapBuilderTableRowReader createRowReaderForRestore(OlapBuilderContext context, boolean tablePartition) {
        return null;
    }

    @Override
    protected List<IOlapBuilderTablePartitionKey> doGetPartitionKeys(OlapBuilderContext context,
            OlapBuilderConnectionPool connectionPool, @Nullable OlapBuilderTableRequestedPartitionKeys requestedPartitions) {
        // Only the full set of partitions can be listed, so any explicit request for partitions,
        // ranged or not, is rejected.
        if (requestedPartitions != null) {
            throw new RuntimeException("internal error: LOAD_PARTITIONS not supported w/ internal buffer table");
        }
        // Builds a new list so callers never hold the map's key set; an empty map gives an empty
        // list.
        List<IOlapBuilderTablePartitionKey> keys = new ArrayList<>();
        for (IOlapBuilderTablePartitionKey key : tables.keySet()) {
            keys.add(key);
        }
        return keys;
    }

    @Override
    protected IOlapBuilderTableRowReader<OlapBuilderBufferConnection> doCreatePartitionTableRowReaders(OlapBuilderContext context,
            OlapBuilderConnectionPool connectionPool, IOlapBuilderTablePartitionKey partitionKey) {
        OlapBuilderBufferDataTable table = tables.get(partitionKey);
        // A key that is not in the map, for example one not produced by doGetPartitionKeys, is
        // treated as an internal error naming the table and the partition.
        if (table == null) {
            throw new RuntimeException("internal error: buffer table [" + getName() + "] : missing partition [" + partitionKey.getName() + "]");
        }
        // The reader gets the partition's own row list, so it reads the rows in place.
        return new OlapBuilderPartitionedBufferDataTableRowReader(context, connectionPool, this, partitionKey, table.getData());
    }

    @Override
    protected IOlapBuilderTableRowReader<OlapBuilderBufferConnection> doCreateFullTableRowReader(OlapBuilderContext context,
            OlapBuilderConnectionPool connectionPool, int maxRowCount) {
        // maxRowCount goes to the reader, which caps the flattened rows with it.
        return new OlapBuilderPartitionedBufferDataTableFullRowReader(context, connectionPool, maxRowCount, this);
    }

    /**
     * Concatenates every partition's rows into a new list in map order: partitions of 2 and 3 rows
     * give 5 rows, the first 2 from the first partition.
     */
    public List<IOlapBuilderTableRow> asBuffer() {
        List<IOlapBuilderTableRow> buffer = new ArrayList<>();
        for (OlapBuilderBufferDataTable table : this.tables.values()) {
            List<OlapBuilderBufferDataTableRow> tData = table.getData();
            buffer.addAll(tData);
        }
        return buffer;
    }

    @Override
    public String getInternalFriendlyTypeName() {
        return "Partitioned Buffer Table";
    }

    public int size() {
        // Total row count is the sum of the partition sizes, kept in an int.
        int size = 0;
        for (OlapBuilderBufferDataTable table : this.tables.values()) {
            size += table.size();
        }
        return size;
    }

    public long sizeOf() {
        // Measures the shell once and reuses it; the total is that shell plus each partition's own
        // estimate, e.g. 24 + 1000 + 2000 = 3024.
        long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        for (OlapBuilderBufferDataTable row : this.tables.values()) {
            size += row.sizeOf();
        }
        return size;
    }

    @Override
    protected @Nullable IOlapBuilderTableRowReader createRowReaderForTableCacheRead(OlapBuilderContext context) {
        // No reader is offered for table-cache reads.
        return null;
    }

    @Override
    protected IOlapBuilderTableRowReader decorateRowReaderForTableCache(OlapBuilderContext context, IOlapBuilderTableRowReader reader) {
        // Cache decoration returns the given reader unchanged.
        return reader;
    }
}
