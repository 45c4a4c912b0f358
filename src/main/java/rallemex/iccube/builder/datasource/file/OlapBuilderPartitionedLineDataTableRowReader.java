/*
 * Row reader for a single partition of a directory table. It reads only the files that pass both
 * the table's file filter and the partition key's match. It fills the partition column with the
 * key's string value instead of computing it from each file name. Its name and its partition key
 * both come from that key.
 */
package rallemex.iccube.builder.datasource.file;

import rallemex.common.utils.CdLineReader;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;

import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderPartitionedLineDataTableRowReader
      extends OlapBuilderLineDataTableRowReader<OlapBuilderDirectoryConnection> {
    private final OlapBuilderFileTablePartitionKey partitionedKey;
    

    public OlapBuilderPartitionedLineDataTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool,
          int maxRowCount, OlapBuilderBaseLineDataTable<OlapBuilderDirectoryConnection> table, String fullNameForEndUser,
          OlapBuilderFileTablePartitionKey partitionedKey) {
        super(context, connectionPool, maxRowCount, table, fullNameForEndUser);

        this.partitionedKey = partitionedKey;
    }

    @Override
    public String getName() {
        return partitionedKey.getName();
    }

    @Nullable
    @Override
    public IOlapBuilderTablePartitionKey getPartitionKey() {
        return partitionedKey;
    }

    @Override
    Object getPartitioningValue(String currentFileName) {
        // Every row of this reader belongs to one partition, so the file name is ignored.
        return partitionedKey.getStrValue();
    }

    @Override
    CdLineReader createLineReader() {
        OlapBuilderBaseFileDataTable table = (OlapBuilderBaseFileDataTable)this.table;
        Predicate<String> firstFilter = table.getFileFilter();

        // Because `&&` short-circuits, `partitionedKey.matches` is called only for names that
        // already pass the table's filter.
        Predicate<String> predicate = s -> firstFilter.test(s) && partitionedKey.matches(s);

        // The multi-file reader keeps the table's sort order and encoding, so only the file
        // selection differs from the non-partitioned reader.
        CdLineReader lineReader = connection.createMultiFileReader(context.asRuntimeContext(), table.getName(),
              table.isFileNameSorted(), predicate, table.getFileEncoding());
        return lineReader;
    }
}
