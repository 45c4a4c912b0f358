package rallemex.iccube.builder.offline.read;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * One row read back from an offline (or backup) table file: values are held by header order and
 * looked up by column name through the shared positions map.
 */
public class OlapBuilderOfflineTableRow implements IOlapBuilderTableRow {

  /**
   * Shared by all rows of one file. It maps a column name to its index in values, as written in
   * the header.
   */
  private final Map<String, Integer> positions;

  private final Comparable[] values;

  public OlapBuilderOfflineTableRow(Map<String, Integer> positions, Comparable[] values) {
    this.positions = positions;
    this.values = values;
  }

  @Nullable
  public Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef columnDef) {
    final Integer position = positions.get(columnDef.getName());
    // A column missing from the written header means the table's columns differ from those the
    // file was written with; failing here is preferred to returning a wrong slot.
    if (position == null) throw new RuntimeException("internal error : no position for [" + columnDef.getName() + "]!");
    // The value itself may be null. Every position in the map must fall inside this row's array.
    return values[position];
  }
}
