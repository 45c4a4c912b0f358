/*
 * Holds unresolved rows identified by a String key, as a plain buffer table plus a map of
 * per-partition buffers. asTable returns the plain buffer when the map is empty; otherwise it
 * builds a partitioned table from the buffer's id, name, selected columns and strategy together
 * with the partition map.
 */
package rallemex.iccube.olap.goodies.incrload;

import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferDataTable;
import rallemex.iccube.builder.datasource.buffer.partition.OlapBuilderPartitionedBufferDataTable;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;

import java.util.Map;

public class IncrLoadUnresolvedRowsM2Ms {

  public final String key;
  public final OlapBuilderBufferDataTable rows;
  public final Map<IOlapBuilderTablePartitionKey, OlapBuilderBufferDataTable> pRows;

  public IncrLoadUnresolvedRowsM2Ms(String key, OlapBuilderBufferDataTable rows,
      Map<IOlapBuilderTablePartitionKey, OlapBuilderBufferDataTable> pRows) {
    this.key = key;
    this.rows = rows;
    this.pRows = pRows;
  }

  public IOlapBuilderDataTableDef asTable() {
    if (pRows.isEmpty()) {
      return rows;
    }
    return new OlapBuilderPartitionedBufferDataTable(rows.getId(), rows.getName(), rows.getSelectedColumns(),
        rows.getIncrementalLoadStrategy(),
        pRows);
  }
}
