/*
 * Holds the unresolved rows collected under one OlapUnresolvedRowsKey, as a plain buffer table
 * plus a map of per-partition buffers. asTable turns them into a single table definition: the
 * plain buffer when the map is empty, otherwise a partitioned table that reuses the buffer's id,
 * name, selected columns and strategy together with the partition map.
 */
package rallemex.iccube.olap.goodies.incrload;

import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferDataTable;
import rallemex.iccube.builder.datasource.buffer.partition.OlapBuilderPartitionedBufferDataTable;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.olap.goodies.unresolverows.OlapUnresolvedRowsKey;

import java.util.Map;

public class IncrLoadUnresolvedRows {

  public final OlapUnresolvedRowsKey key;
  public final OlapBuilderBufferDataTable rows;
  public final Map<IOlapBuilderTablePartitionKey, OlapBuilderBufferDataTable> pRows;

  public IncrLoadUnresolvedRows(OlapUnresolvedRowsKey key, OlapBuilderBufferDataTable rows,
      Map<IOlapBuilderTablePartitionKey, OlapBuilderBufferDataTable> pRows) {
    this.key = key;
    this.rows = rows;
    this.pRows = pRows;
  }

  public IOlapBuilderDataTableDef asTable() {
    // pRows must not be null, because isEmpty is called on it directly.
    if (pRows.isEmpty()) {
      return rows;
    }
    return new OlapBuilderPartitionedBufferDataTable(rows.getId(), rows.getName(), rows.getSelectedColumns(),
        rows.getIncrementalLoadStrategy(),
        pRows);
  }
}
