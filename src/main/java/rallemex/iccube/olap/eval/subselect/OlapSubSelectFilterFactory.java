/*
 * Builds sub-select tuple filters in one of two ways. From a sub-select result it returns no
 * filter for a void axis, the reject-all filter when the axes fail validation, or a regular filter
 * over the validated axes. From a plain tuple set it builds a regular filter with a single axis.
 */
package rallemex.iccube.olap.eval.subselect;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.result.OlapResSubSelect;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.subselect.dimension.OlapEmptySubSelectTupleFilter;
import rallemex.iccube.olap.eval.subselect.dimension.OlapRegularSubSelectTupleFilter;
import rallemex.iccube.olap.eval.subselect.dimension.OlapSubSelectTupleFilter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapSubSelectFilterFactory {

  /**
   * A null result means nothing is filtered, which differs from the empty filter returned below,
   * which rejects every member and tuple.
   */
  @Nullable
  public static OlapSubSelectTupleFilter createDimensionFilter(OlapTupleDimensionalityCache cache, OlapResSubSelect selection) {

    if (selection.isVoidAxis()) {
      return null;
    }

    List<List<OlapTuple>> axesAsTuples = selection.createValidatedAxes();

    // A null from createValidatedAxes is treated as a selection with no valid tuples, hence the
    // reject-all singleton.
    if (axesAsTuples == null) {
      return OlapEmptySubSelectTupleFilter.INSTANCE;
    }

    return new OlapRegularSubSelectTupleFilter(cache, axesAsTuples);
  }

  /**
   * Drains the set into one list, so the filter sees exactly one axis; no dimensionality cache is
   * passed to it.
   */
  public static OlapSubSelectTupleFilter __createDimensionFilter(OlapTupleSet<? extends OlapTuple> selection) {
    List<OlapTuple> tuples = new ArrayList<>();
    OlapIterator<? extends OlapTuple> atuples = selection.getIterator(false);
    // The iterator is rewound before reading, and a null from next() marks the end of the set.
    atuples.reset();
    OlapTuple tuple;
    while ((tuple = atuples.next()) != null) {
      tuples.add(tuple);
    }

    List<List<OlapTuple>> axesAsTuples = new ArrayList<>(1);
    axesAsTuples.add(tuples);
    return new OlapRegularSubSelectTupleFilter(null, axesAsTuples);
  }
}
