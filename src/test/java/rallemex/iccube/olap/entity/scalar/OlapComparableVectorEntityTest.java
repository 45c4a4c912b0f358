/*
 * Builds vectors through a helper and checks three things: partition-aware intersection and
 * subtraction of rows, adding a vector to one whose nulls were filtered out, and converting a
 * vector to a Java ArrayList.
 */
package rallemex.iccube.olap.entity.scalar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Vectors of comparables, plain or read as partitions: a String header followed by its values.
 */
class OlapComparableVectorEntityTest {

  @Test
  void rowOperationsStayInTheirPartition() {
    OlapComparableVectorEntity rows = vector("A", 1, 2, "B", 1, 3);
    assertEquals(List.of("B", 4), ((OlapComparableVectorEntity) rows.intersectRows(vector("B", 1))).asValue());

    OlapComparableVectorEntity minus = vector("A", 1, 2, "B", 1, 1, 3);
    // Both 1s under B are removed while the 1 under A stays, so subtraction only matches values
    // inside the partition with the same header.
    assertEquals(List.of("A", 1, 2, "B", 3), ((OlapComparableVectorEntity) minus.minusRows(vector("B", 1))).asValue());
  }

  @Test
  void filteredAndFixedSizeVectorsCanBeUsedAsLists() {
    OlapComparableVectorEntity filtered = vector("a", null, "b").filterNulls();
    assertEquals(List.of("a", "b", "c"), filtered.sum(vector("c")).asValue());

    ArrayList<?> list = (ArrayList<?>) new OlapComparableVectorEntity("x", "y").asJavaNativeValue(ArrayList.class);
    assertEquals(List.of("x", "y"), list);
  }

  private static OlapComparableVectorEntity vector(Comparable... values) {
    // The values are copied into an ArrayList, so the vector receives a resizable list instead of
    // the fixed-size one that Arrays.asList returns.
    return new OlapComparableVectorEntity(new ArrayList<>(Arrays.asList(values)), false);
  }
}
