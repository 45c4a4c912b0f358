package rallemex.iccube.cluster.master.backup.save;

import rallemex.iccube.IcCubeTestServer;
import rallemex.iccube.common.lock.ExclusiveDirectoryLock;
import rallemex.iccube.info.OlapLixContent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Backups as the server takes them: the example configuration asks for them, the licence grants
 * them and the schema definition activates them.
 */
class M_DefaultBackupManagerTest {

  /**
   * A licence granting backups. The plain licence() used elsewhere does not.
   */
  private static final OlapLixContent BACKUP = IcCubeTestServer.licence("backup", true);

  /**
   * Twice is not in the schema. It exists only once the script of the first run has created it.
   */
  private static final String BY_COUNTRY = "SELECT {[Measures].[Amount], [Measures].[Twice]} ON 0, [Country].[Country].[Country].Members ON 1 FROM [Sales]";

  /**
   * The first start loads the schema and saves it, then the script applied to it; the next start
   * restores both from the backup, whatever its data source holds by then.
   */
  @Test
  void aLoadedSchemaIsRestoredFromItsBackup(@TempDir Path cubes, @TempDir Path work) throws Exception {
    cubes(cubes, "France,10\nGermany,20\nFrance,5\nSpain,7\n");
    // The first statement creates Twice, so the query's answer is the second line.
    List<String> loaded = IcCubeTestServer.run(BACKUP, cubes, work, "Sales", "CREATE MEMBER [Sales].[Measures].[Twice] AS [Measures].[Amount] * 2", BY_COUNTRY);
    // Twice per country: France (10 + 5) * 2 = 30, Germany 40, Spain 14.
    assertTrue(loaded.get(1).contains("\"values\":[30.0,40.0,14.0]"), loaded.get(1));

    // The source now holds only Italy. A restore from the backup must ignore it and answer as
    // before.
    cubes(cubes, "Italy,1\n");
    // No CREATE MEMBER this time, so Twice can only come from the saved script.
    List<String> restored = IcCubeTestServer.run(BACKUP, cubes, work, "Sales", BY_COUNTRY);
    assertEquals(answer(loaded.get(1)), answer(restored.get(0)));
  }

  /**
   * Without the licence's backup, or with the backup directory locked by another server, the
   * server runs without saving a backup.
   */
  @Test
  void noBackupWithoutTheLicenceOrTheBackupDirectory(@TempDir Path cubes, @TempDir Path work) throws Exception {
    cubes(cubes, "France,10\n");
    IcCubeTestServer.run(IcCubeTestServer.licence(), cubes, work, "Sales", "SELECT FROM [Sales]");
    assertFalse(Files.exists(work.resolve("backup/Sales")));

    // Holding this lock keeps the server from taking the backup directory for itself.
    ExclusiveDirectoryLock lock = new ExclusiveDirectoryLock("backup", work.resolve("backup").toFile());
    lock.acquire();
    try {
      List<String> lines = IcCubeTestServer.run(BACKUP, cubes, work, "Sales", "SELECT [Measures].[Amount] ON 0 FROM [Sales]");
      // The server still loads and answers from its source: 10.
      assertTrue(lines.get(0).contains("\"values\":[10.0]"), lines.get(0));
    } finally {
      lock.release();
    }
    // Even with a licence granting backups, nothing is saved while the directory is locked.
    assertFalse(Files.exists(work.resolve("backup/Sales")));
  }

  /**
   * The example's schema with its backup active, over the given rows of country and amount.
   */
  private static void cubes(Path cubes, String rows) throws IOException {
    // Inserts the backup element just before the cube element of the example schema.
    String schema = Files.readString(Path.of("example/cubes/Sales.icc-schema")).replace("<cube ", "<backup>ACTIVE</backup>\n<cube ");
    Files.writeString(cubes.resolve("Sales.icc-schema"), schema);
    Files.writeString(cubes.resolve("sales.csv"), "country,amount\n" + rows);
  }

  /**
   * The result without its timing and the times of the schema's data.
   */
  private static JsonObject answer(String json) {
    JsonObject answer = JsonParser.parseString(json).getAsJsonObject();
    // Execution time differs between the two runs, so it is removed before the answers are
    // compared.
    answer.remove("executionTimeMS");
    answer.remove("query");
    return answer;
  }
}
