/*
 * Holds an in-memory table from an integer key to an array of integer values, one value per
 * registered target column. addTo registers target columns and fixes their positions. Rows then
 * arrive through the listener from createListener, and addRow stores each row's key and values.
 * Readers use getToColumnPos to find a column's slot and getRelations to fetch a key's array.
 */
package rallemex.iccube.builder.model.builders.lookuptable;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.builders.IOlapBuilderTableListener;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.cluster.node.facts.sparse.N_IntObjectHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapLookupTable {

  private final String tableName;
  private final String tableId;
  private final IOlapBuilderDataColumnDef from;
  private final List<IOlapBuilderDataColumnDef> toColumns;
  /**
   * Maps each target column to its index in toColumns, and addTo is the only method that changes
   * the two together.
   */
  private final Map<IOlapBuilderDataColumnDef, Integer> toColumnsPos = new HashMap<>();
  private final N_IntObjectHashMap<int[]> relations = new N_IntObjectHashMap<>();

  public OlapLookupTable(String tableName, String tableId, IOlapBuilderDataColumnDef from) {
    this.tableName = tableName;
    this.tableId = tableId;
    this.from = from;
    this.toColumns = new ArrayList<>();
  }


  public String getTableName() {
    return tableName;
  }

  public String getTableId() {
    return tableId;
  }

  public void addTo(IOlapBuilderDataColumnDef to) {
    synchronized (toColumns) {
      int size = toColumns.size();
      // Duplicate registrations are ignored and keep the first position; for example, adding A, B,
      // A gives A = 0 and B = 1.
      if (!toColumnsPos.containsKey(to)) {
        toColumnsPos.put(to, size);
        toColumns.add(to);
      }
    }
  }

  public IOlapBuilderTableListener createListener() {
    return new OlapLookupTableListener(this);
  }

  public void addRow(OlapBuilderContext context,
                     IOlapBuilderTabularDataDef table,
                     IOlapBuilderTableRow row) {
    // Locking relations serializes concurrent rows so the duplicate check and the put act as one
    // step.
    synchronized (relations) {
      Comparable key = row.getJavaNativeDataValue(from);
      if (!(key instanceof Integer)) {
        if (key == null) {
          throw new RuntimeException("[lookup-table] [" + table.getName() + "] unexpected missing key");
        }
        throw new RuntimeException("[lookup-table] [" + table.getName() + "] unexpected key type [" + key.getClass().getSimpleName() + "]");
      }
      int keyI = (Integer) key;
      if (relations.get(keyI) != null) {
        throw new RuntimeException("[lookup-table] [" + table.getName() + "] unexpected duplicated values for key [" + keyI + "]");
      }
      // The array length comes from toColumns at insert time, so columns added later have no slot
      // in rows already stored.
      int[] values = new int[toColumns.size()];
      for (int vv = 0; vv < values.length; vv++) {
        IOlapBuilderDataColumnDef toColumn = toColumns.get(vv);
        Comparable value = row.getJavaNativeDataValue(toColumn);
        // Every target value must be a non-null Integer; any other value aborts the load, and the
        // message names the key and the column.
        if (!(value instanceof Integer)) {
          if (value == null) {
            throw new RuntimeException("[lookup-table] [" + table.getName() + "] [key:" + keyI + "] unexpected missing value for column [" + toColumn.getName() + "]");
          }
          throw new RuntimeException("[lookup-table] [" + table.getName() + "] [key:" + keyI + "] unexpected value type [" + value.getClass().getSimpleName() + "] for column [" + toColumn.getName() + "]");
        }
        values[vv] = (Integer) value;
      }
      relations.put(keyI, values);
    }
  }

  public @Nullable int[] getRelations(int key) {
    return relations.get(key);
  }

  public int getToColumnPos(IOlapBuilderDataColumnDef to) {
    Integer pos = toColumnsPos.get(to);
    // An unregistered column throws instead of getting a default slot.
    if (pos == null) {
      throw new RuntimeException("missing position for column [" + to.getName() + "] in lookup table [" + tableName + "]");
    }
    return pos.intValue();
  }

  public long sizeOf() {
    long size = relations.sizeOf(true);
    return size;
  }

}
