/*
 * Tracks a set of dimensions as bits, one bit per dimension's dimensionality index. Sets are built
 * by adding dimensions, members' dimensions or other sets, and are compared bit by bit. Subclasses
 * can change how a single member is tested, and that also changes the tuple test.
 */
package rallemex.iccube.olap.entity.dimension;

import rallemex.iccube.olap.entity.IOlapDimensionality;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.List;

public class OlapDimensionality implements IOlapDimensionality {
  private final OlapBitSet dimensions = new OlapBitSet();

  public OlapDimensionality() {}

  /**
   * Returns a new set holding every dimension present in either argument, since both are OR-ed
   * into an empty set.
   */
  public static OlapDimensionality intersect(OlapDimensionality dim1, OlapDimensionality dim2) {
    OlapDimensionality dim = new OlapDimensionality();
    dim.add(dim1);
    dim.add(dim2);
    return dim;
  }

  public void clear() {
    dimensions.clear();
  }

  public void resetForSchema(
      OlapSchema schema,
      List<OlapDimension> indexingDimensions) {
    // Previous content is dropped, so afterwards the set holds exactly the given dimensions; an
    // empty list leaves it empty.
    dimensions.clear();
    for (OlapDimension indexingDimension : indexingDimensions) {
      add(indexingDimension);
    }
  }

  public void add(OlapDimensionality dimensionality) {
    dimensions.or(dimensionality.dimensions);
  }

  public final void add(OlapDimension dimension) {
    dimensions.set(dimension.getDimensionalityIndex());
  }

  public final void add(OlapMember[] members) {
    for (OlapMember member : members) {
      add(member.getDimension());
    }
  }

  public final boolean intersects(OlapDimensionality other) {
    return dimensions.intersects(other.dimensions);
  }

  public boolean isIn(OlapMember member) {
    return isIn(member.getDimension());
  }

  public final boolean isIn(OlapDimension dimension) {
    return dimensions.get(dimension.getDimensionalityIndex());
  }

  /**
   * True as soon as one member passes the possibly overridden member test; an empty tuple gives
   * false.
   */
  public boolean isIn(OlapTuple tuple) {
    for (int i = 0; i < tuple.getMemberCount(); i++) {
      OlapMember olapMember = tuple.getMember(i);
      if (isIn(olapMember)) {
        return true;
      }
    }
    return false;
  }

  public boolean isEquals(OlapDimensionality other) {
    if (this == other) {
      return true;
    }
    // The classes must match, so a subclass instance with the same bits is not equal to a plain
    // instance.
    if (other == null || getClass() != other.getClass()) {
      return false;
    }
    return dimensions.equals(other.dimensions);
  }

  public int cardinality() {
    return dimensions.cardinality();
  }
}
