/*
 * Wraps one facts row together with the single relations array found for its key, so member
 * resolution can replace facts columns with lookup values dimension by dimension.
 */
package rallemex.iccube.builder.model.builders.lookuptable;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Single-table row view. A null relations array makes the dimensions mapped to the table resolve to
 * null; the others are read from the facts row.
 */
public class OlapFactsLookupTableRowST implements IOlapBuilderTableRow {

  private final OlapDimension[] dimensionNames;
  private final int[] relationsPos;
  private final @Nullable int[] relations;
  private final IOlapBuilderTableRow row;

  public OlapFactsLookupTableRowST(OlapDimension[] dimensionNames,
                                   int[] relationsPos,
                                   @Nullable int[] relations,
                                   IOlapBuilderTableRow row) {
    this.dimensionNames = dimensionNames;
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
    // The position check comes before the null check, so a dimension without a position still
    // reads the facts row even when the key had no lookup entry.
    int pos = relationsPos[dimensionIndex];
    if (pos == -1) {
      return row.getJavaNativeDataValues(columnDef);
    }
    int[] values = relations;
    if (values == null) {
      return null;
    }
    // pos indexes the table's value array in addTo order, and the int is boxed to Integer on
    // return.
    int value = values[pos];
    return value;
  }

}
