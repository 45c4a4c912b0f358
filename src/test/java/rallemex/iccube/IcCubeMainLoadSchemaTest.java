package rallemex.iccube;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The schema load of the start: its second phase runs whatever the first returned.
 */
class IcCubeMainLoadSchemaTest {

  /**
   * A full load that fails on a bad number ends its backup as well: no backup directory without
   * its validity marker is left.
   */
  @Test
  void aFailedLoadLeavesNoUnfinishedBackup(@TempDir Path cubes, @TempDir Path work) throws Exception {
    // The backup element goes before the cube element. The licence below grants "backup", so the
    // load makes a backup.
    String schema = Files.readString(Path.of("example/cubes/Sales.icc-schema")).replace("<cube ", "<backup>ACTIVE</backup>\n<cube ");
    Files.writeString(cubes.resolve("Sales.icc-schema"), schema);
    // "ten" is not a number, so the full load fails on the second data row.
    Files.writeString(cubes.resolve("sales.csv"), "country,amount\nFrance,10\nGermany,ten\n");
    List<String> lines = IcCubeTestServer.run(IcCubeTestServer.licence("backup", true), cubes, work, "Sales", "SELECT FROM [Sales]");
    assertEquals(List.of("schema [Sales] not loaded [LOAD_ERROR]"), lines);

    // the housekeeper deletes it in the background
    for (int wait = 0; wait < 100 && !unfinished(work).isEmpty(); wait++) {
      // It waits at most 100 × 100 ms, about 10 seconds.
      Thread.sleep(100);
    }
    assertEquals(List.of(), unfinished(work));
  }

  private static List<Path> unfinished(Path work) throws IOException {
    try (Stream<Path> backups = Files.list(work.resolve("backup/Sales"))) {
      // A backup directory counts as unfinished only while it has no valid.icc-marker file.
      return backups.filter(Files::isDirectory).filter(dir -> !Files.exists(dir.resolve("valid.icc-marker"))).toList();
    }
  }
}
