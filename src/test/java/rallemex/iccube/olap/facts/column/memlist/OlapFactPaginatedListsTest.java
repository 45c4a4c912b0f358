/*
 * Tests the in-memory fact lists row by row. Double and float lists copied from a list of three
 * rows append the next value at row 3. A boolean helper built on two long lists sets rows by id,
 * with null flags kept apart from values. A packed list of values 10 to 20 spans pages, overwrites
 * a row and looks up a value, and it comes back intact after being saved to a file and restored.
 */
package rallemex.iccube.olap.facts.column.memlist;

import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.configuration.component.OlapEngineBackupConfiguration;
import rallemex.iccube.olap.facts.column.memlist.bool.OlapFactBooleanPaginatedListHelper;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The in-memory fact lists: copies go on appending after the last row, rows set by id land there.
 */
class OlapFactPaginatedListsTest {

  @Test
  void aCopyAppendsAfterItsLastRow() {
    OlapFactDoublePaginatedList doubles = new OlapFactDoublePaginatedList(10);
    OlapFactFloatPaginatedList floats = new OlapFactFloatPaginatedList(10);
    for (int row = 0; row < 3; row++) {
      doubles.add(row + 1);
      floats.add(row + 1);
    }

    // The copies start from the three rows 1, 2 and 3, so the added 4 must land at index 3 in
    // each.
    OlapFactDoublePaginatedList doublesCopy = new OlapFactDoublePaginatedList(doubles);
    OlapFactFloatPaginatedList floatsCopy = new OlapFactFloatPaginatedList(floats);
    doublesCopy.add(4);
    floatsCopy.add(4);

    assertEquals(4, doublesCopy.size());
    assertEquals(4.0, doublesCopy.getQuick(3));
    assertEquals(4, floatsCopy.size());
    assertEquals(4.0f, floatsCopy.getQuick(3));
  }

  @Test
  void booleansSetByRowLandAtThatRow() {
    OlapFactBooleanPaginatedListHelper booleans =
        new OlapFactBooleanPaginatedListHelper(new OlapFactLongPaginatedList(10), new OlapFactLongPaginatedList(10));
    // Row 130 is set on lists that are still empty, and row 5 only gets a null; reading row 5 as a
    // value then gives false.
    booleans.setNew(130, true);
    booleans.setNewNull(5);

    assertTrue(booleans.getQuick(130));
    assertFalse(booleans.isNull(130));
    assertTrue(booleans.isNull(5));
    assertFalse(booleans.getQuick(5));
  }

  @Test
  void packedValuesAreKeptAcrossPages() {
    // pages of 4 values in 10..20
    OlapFactPackedPaginatedList packed = new OlapFactPackedPaginatedList(2, 10, 20);
    for (int row = 0; row < 6; row++) {
      packed.add(10 + row);
    }
    // Row 5 first held 15; setQuick overwrites it in place with 20, the top of the range.
    packed.setQuick(5, 20);

    assertEquals(6, packed.size());
    // Six values at four per page fill one buffer and start a second.
    assertEquals(2, packed.getBufferCount());
    assertEquals(13, packed.getQuick(3));
    assertEquals(20, packed.getQuick(5));
    // Values are 10 plus the row, so 14 sits at row 4.
    assertEquals(4, packed.lookup(14, 0));
    assertTrue(packed.sizeOf() > 0);
  }

  @Test
  void packedValuesSurviveSaveAndRestore(@TempDir Path work) throws Exception {
    OlapFactPackedPaginatedList packed = new OlapFactPackedPaginatedList(2, 10, 20);
    for (int row = 0; row < 6; row++) {
      packed.add(20 - row);
    }
    File file = work.resolve("packed.bin").toFile();
    OlapEngineBackupConfiguration configuration = OlapEngineBackupConfiguration.none();
    try (S_BackupOutputStream out = new S_BackupOutputStream(configuration, file)) {
      packed.save(N_BackupContext.NOOP, out);
    }

    // The list is restored into one built with the same 2, 10 and 20 as the saved list.
    OlapFactPackedPaginatedList restored = new OlapFactPackedPaginatedList(2, 10, 20);
    try (S_BackupInputStream in = new S_BackupInputStream(configuration, file)) {
      restored.restore(new N_RestoreContext() {
        @Override
        public boolean isVersion0() {
          return false;
        }

        @Override
        public boolean isVersion1() {
          return false;
        }

        @Override
        public OlapFileCleaner getFileCleaner() {
          return null;
        }

        @Override
        public boolean isCancelling() {
          return false;
        }
      }, in);
    }
    // Appending after the restore puts 10 at row 6, right after the six restored values 20 down to
    // 15.
    restored.add(10);

    assertEquals(7, restored.size());
    assertEquals(18, restored.getQuick(2));
    assertEquals(15, restored.getQuick(5));
    assertEquals(10, restored.getQuick(6));
  }
}
