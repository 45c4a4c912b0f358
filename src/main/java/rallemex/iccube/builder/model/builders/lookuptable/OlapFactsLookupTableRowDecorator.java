package rallemex.iccube.builder.model.builders.lookuptable;

import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Wraps each facts row so that the dimensions served by lookup tables read their member from the
 * lookup table relations instead of the facts row.
 */
public abstract class OlapFactsLookupTableRowDecorator {

  /**
   * The single-table variant for one lookup table, the multi-table one otherwise.
   */
  public static OlapFactsLookupTableRowDecorator create(int dimensionCount, List<OlapFactsLookupTable> factsLookupTables) {
    // An empty list also goes to the multi-table variant.
    if (factsLookupTables.size() == 1) {
      return new OlapFactsLookupTableRowDecoratorST(dimensionCount, factsLookupTables);
    }
    return new OlapFactsLookupTableRowDecoratorMT(dimensionCount, factsLookupTables);
  }

  public abstract IOlapBuilderTableRow decorateRow(IOlapBuilderTableRow row);

  /**
   * Value of the facts join column, the key of the lookup table; null when the row has none.
   */
  @Nullable
  protected static Integer getLookupKey(OlapFactsLookupTable factsLookupTable, IOlapBuilderTableRow row) {
    Comparable key = row.getJavaNativeDataValue(factsLookupTable.getFactsJoinCol());
    if (key == null) {
      return null;
    }
    // Only Integer keys are accepted. A join column read as Long or String fails the load here
    // instead of being converted.
    if (!(key instanceof Integer)) {
      throw new RuntimeException("[lookup-table] unexpected key type [" + key.getClass().getSimpleName() + "] for column [" + factsLookupTable.getFactsJoinCol().getName() + "]");
    }
    return (Integer) key;
  }

  protected static int[] toIntArray(List<Integer> values) {
    int[] array = new int[values.size()];
    for (int ii = 0; ii < array.length; ii++) {
      // Unboxing throws NullPointerException on a null element.
      array[ii] = values.get(ii);
    }
    return array;
  }
}
