/*
 * Builds, once, maps from dimension index to lookup table and to value position, then wraps each
 * facts row so that dimensions served by lookup tables take their member key from the table
 * instead of the facts columns. decorateRow fetches every table's relations for the row and passes
 * the arrays to OlapFactsLookupTableRowMT.
 */
package rallemex.iccube.builder.model.builders.lookuptable;

import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import java.util.List;

public class OlapFactsLookupTableRowDecoratorMT extends OlapFactsLookupTableRowDecorator {

  private final int dimensionCount;
  private final List<OlapFactsLookupTable> factsLookupTables;
  private final int[][] dimensionsIndex;
  private final OlapDimension[] dimensionNames;
  private final int[] lookupTablesPos;
  private final int[] relationsPos;

  public OlapFactsLookupTableRowDecoratorMT(int dimensionCount, List<OlapFactsLookupTable> factsLookupTables) {
    this.dimensionCount = dimensionCount;
    this.factsLookupTables = factsLookupTables;
    this.dimensionsIndex = new int[factsLookupTables.size()][];
    this.dimensionNames = new OlapDimension[dimensionCount];
    this.lookupTablesPos = new int[dimensionCount];
    this.relationsPos = new int[dimensionCount];
    // -1 marks a dimension that no lookup table serves, and the row view then reads it from the
    // facts row.
    for (int ii = 0; ii < dimensionCount; ii++) {
      lookupTablesPos[ii] = -1;
      relationsPos[ii] = -1;
    }
    for (OlapFactsLookupTable factsLookupTable : factsLookupTables) {
      int tableIndex = factsLookupTable.getResolvedIndex();
      List<Integer> dims = factsLookupTable.getResolvedDimensionsIndex();
      int[] dimensionIndexes = toIntArray(dims);
      dimensionsIndex[tableIndex] = dimensionIndexes;
      List<Integer> positions = factsLookupTable.getToColPos();
      List<OlapDimension> dimensions = factsLookupTable.getResolvedDimensions();
      for (int dd = 0; dd < dimensionIndexes.length; dd++) {
        int dimIndex = dimensionIndexes[dd];
        int pos = positions.get(dd);
        // If two tables list the same dimension, the table iterated last wins.
        lookupTablesPos[dimIndex] = tableIndex;
        relationsPos[dimIndex] = pos;
        dimensionNames[dimIndex] = dimensions.get(dd);
      }
    }
  }

  @Override
  public IOlapBuilderTableRow decorateRow(IOlapBuilderTableRow row) {
    // This array is indexed by resolved table index, so each table's index must lie in 0..size-1.
    // A table whose lookup key is null leaves its slot null.
    int[][] relations = new int[factsLookupTables.size()][];
    for (OlapFactsLookupTable factsLookupTable : factsLookupTables) {
      Integer lookupKey = getLookupKey(factsLookupTable, row);
      if (lookupKey != null) {
        int tableIndex = factsLookupTable.getResolvedIndex();
        relations[tableIndex] = factsLookupTable.getRelations(lookupKey);
      }
    }
    return new OlapFactsLookupTableRowMT(dimensionNames, lookupTablesPos, relationsPos, relations, row);
  }

}
