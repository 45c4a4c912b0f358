/*
 * Builds a packed integer column for values 10 to 20 over paginated lists of 10, adds 10, null and
 * 20, and checks each row through the column's readers: the object view, the null flag, the quick
 * integer and lookup.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.facts.column.memlist.OlapFactPaginatedListFactory;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The packed integer column: values of its range and nulls are stored and read back by row.
 */
class OlapPackedScalarEntityFactColumnTest {

  @Test
  void storesValuesAndNulls() {
    OlapPackedScalarEntityFactColumn column = new OlapPackedScalarEntityFactColumn(new OlapFactPaginatedListFactory(10),
        new OlapFactMeasureColumnId("Cube", "Facts", "Key"), OlapBuilderInputType.INTEGER, 10, 20, true);
    column.addNewValue(10);
    column.addNewValue(null);
    column.addNewValue(20);

    assertEquals(3, column.size());
    assertEquals(10, column.getValueAsObject(0));
    assertNull(column.getValueAsObject(1));
    assertTrue(column.isNullFact(1));
    assertFalse(column.isNullFact(2));
    assertEquals(20, column.getQuickInteger(2));
    // Row 2 holds 20, the third value added, so lookup of 20 with 0 as its second argument gives
    // 2.
    assertEquals(2, column.lookup(20, 0));
  }
}
