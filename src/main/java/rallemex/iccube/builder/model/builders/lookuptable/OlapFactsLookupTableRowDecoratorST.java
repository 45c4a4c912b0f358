/*
 * Single-table variant of the facts row decorator: it resolves dimension positions from the
 * tables' mappings once, then for each facts row fetches one relations array from the first lookup
 * table and wraps the row in OlapFactsLookupTableRowST.
 */
package rallemex.iccube.builder.model.builders.lookuptable;

import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import java.util.List;

public class OlapFactsLookupTableRowDecoratorST extends OlapFactsLookupTableRowDecorator {

  private final int dimensionCount;
  private final OlapFactsLookupTable factsLookupTable;
  private final int[][] dimensionsIndex;
  private final OlapDimension[] dimensionNames;
  private final int[] relationsPos;

  public OlapFactsLookupTableRowDecoratorST(int dimensionCount, List<OlapFactsLookupTable> factsLookupTables) {
    this.dimensionCount = dimensionCount;
    // Only the first table is queried per row, and an empty list makes get(0) throw.
    this.factsLookupTable = factsLookupTables.get(0);
    this.dimensionsIndex = new int[factsLookupTables.size()][];
    this.dimensionNames = new OlapDimension[dimensionCount];
    this.relationsPos = new int[dimensionCount];
    // -1 marks dimensions without a lookup position, and the row view reads those straight from
    // the facts row.
    for (int ii = 0; ii < dimensionCount; ii++) {
      relationsPos[ii] = -1;
    }
    for (OlapFactsLookupTable factsLookupTable : factsLookupTables) {
      // Resolved indexes must be set before construction, because getResolvedIndex throws on -1.
      int tableIndex = factsLookupTable.getResolvedIndex();
      List<Integer> dims = factsLookupTable.getResolvedDimensionsIndex();
      int[] dimensionIndexes = toIntArray(dims);
      dimensionsIndex[tableIndex] = dimensionIndexes;
      List<Integer> positions = factsLookupTable.getToColPos();
      List<OlapDimension> dimensions = factsLookupTable.getResolvedDimensions();
      for (int dd = 0; dd < dimensionIndexes.length; dd++) {
        int dimIndex = dimensionIndexes[dd];
        int pos = positions.get(dd);
        // For a dimension with position p, the row later returns relations[p]. For example, p = 1
        // with relations {7, 9} yields 9.
        relationsPos[dimIndex] = pos;
        dimensionNames[dimIndex] = dimensions.get(dd);
      }
    }
  }

  @Override
  public IOlapBuilderTableRow decorateRow(IOlapBuilderTableRow row) {
    // With no join key, relations stays null and the dimensions served by the table resolve to null.
    Integer lookupKey = getLookupKey(factsLookupTable, row);
    int[] relations = null;
    if (lookupKey != null) {
      relations = factsLookupTable.getRelations(lookupKey);
    }
    return new OlapFactsLookupTableRowST(dimensionNames, relationsPos, relations, row);
  }

}
