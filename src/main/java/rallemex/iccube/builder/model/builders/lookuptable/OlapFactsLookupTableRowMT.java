/*
 * Row view for several lookup tables: plain column reads pass through to the wrapped facts row,
 * while member resolution for a dimension returns the integer stored in that dimension's lookup
 * table for the row's key.
 */
package rallemex.iccube.builder.model.builders.lookuptable;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapFactsLookupTableRowMT implements IOlapBuilderTableRow {

  private final OlapDimension[] dimensionNames;
  private final int[] lookupTablesPos;
  private final int[] relationsPos;
  private final int[][] relations;
  private final IOlapBuilderTableRow row;

  public OlapFactsLookupTableRowMT(OlapDimension[] dimensionNames,
                                   int[] lookupTablesPos,
                                   int[] relationsPos,
                                   int[][] relations,
                                   IOlapBuilderTableRow row) {
    this.dimensionNames = dimensionNames;
    this.lookupTablesPos = lookupTablesPos;
    this.relations = relations;
    this.relationsPos = relationsPos;
    this.row = row;

  }

  @Override
  public @Nullable Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef columnDef) {
    return row.getJavaNativeDataValue(columnDef);
  }

  @Override
  public @Nullable Comparable getJavaNativeDataValueForResolveMembers(int dimensionIndex, List<IOlapBuilderDataColumnDef> columnDef) {
    // The checks run in this order: the dimension is not served by any table, then the table had
    // no entry for this row's key (giving null, not a facts value), then there is no position.
    int tableIndex = lookupTablesPos[dimensionIndex];
    if (tableIndex == -1) {
      return row.getJavaNativeDataValues(columnDef);
    }
    int[] values = relations[tableIndex];
    if (values == null) {
      return null;
    }
    int pos = relationsPos[dimensionIndex];
    if (pos == -1) {
      return row.getJavaNativeDataValues(columnDef);
    }
    // For example, dimension 3 mapped to table 1 at position 2, with relations[1] = {10, 20, 30},
    // returns 30 boxed to Integer.
    int value = values[pos];
    return value;
  }

}
