/*
 * Describes how one lookup table joins into a measure group's facts: the facts column that holds
 * the join key, the dimensions the table resolves, and for each dimension the position of its
 * value inside the table's per-key array. addDimension appends dimensions, setResolvedIndex
 * assigns the table's index, and the row decorators then read the lists and call getRelations once
 * per facts row.
 */
package rallemex.iccube.builder.model.builders.lookuptable;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapFactsLookupTable {

  private final String measureGroupName;
  private final OlapLookupTable lookupTable;
  private final IOlapBuilderDataColumnDef factsJoinCol;
  /**
   * addDimension appends to these three lists in step, so entry i of each list describes the same
   * dimension.
   */
  private final List<OlapDimension> resolvedDimensions = new ArrayList<>();
  private final List<Integer> resolvedDimensionsIndex = new ArrayList<>();
  private final List<Integer> toColPos = new ArrayList<>();
  /**
   * -1 means no index has been assigned yet, and getResolvedIndex throws until setResolvedIndex is
   * called.
   */
  private int resolvedIndex = -1;

  public OlapFactsLookupTable(String measureGroupName, OlapLookupTable lookupTable, IOlapBuilderDataColumnDef factsJoinCol) {
    this.measureGroupName = measureGroupName;
    this.lookupTable = lookupTable;
    this.factsJoinCol = factsJoinCol;
  }

  public void addDimension(OlapDimension dimension, int dimensionIndex, IOlapBuilderDataColumnDef toCol) {
    resolvedDimensions.add(dimension);
    resolvedDimensionsIndex.add(dimensionIndex);
    // Throws if toCol was not registered on the lookup table through addTo.
    toColPos.add(lookupTable.getToColumnPos(toCol));
  }

  public int getResolvedIndex() {
    if (resolvedIndex == -1) {
      throw new RuntimeException("unexpected missing index for table [" + lookupTable.getTableName() + "] in measure group [" + measureGroupName + "]");
    }
    return resolvedIndex;
  }

  public void setResolvedIndex(int index) {
    this.resolvedIndex = index;
  }

  public IOlapBuilderDataColumnDef getFactsJoinCol() {
    return factsJoinCol;
  }

  @Nullable
  public int[] getRelations(int key) {
    return lookupTable.getRelations(key);
  }

  public List<OlapDimension> getResolvedDimensions() {
    return resolvedDimensions;
  }

  public List<Integer> getResolvedDimensionsIndex() {
    return resolvedDimensionsIndex;
  }

  public List<Integer> getToColPos() {
    return toColPos;
  }

}
