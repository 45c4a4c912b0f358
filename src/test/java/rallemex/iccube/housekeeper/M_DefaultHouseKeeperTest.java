/*
 * Tests the housekeeper in two ways. The first is a full server run with backups active: a backup
 * whose marker was removed is skipped at the next start and later deleted in the background. The
 * second drives the housekeeper directly: jobs queued with cleanup run in order on one named
 * thread, and a job queued after shutdownNow is dropped. Polling and a latch wait for the
 * background work instead of assuming it has finished.
 */
package rallemex.iccube.housekeeper;

import rallemex.iccube.IcCubeTestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class M_DefaultHouseKeeperTest {

  /**
   * A backup left unfinished (without its validity marker) is not restored: the next start loads
   * the schema again, and once the new backup is valid the housekeeper deletes the unfinished one.
   */
  @Test
  void deletesTheUnfinishedBackupOnceANewOneIsValid(@TempDir Path cubes, @TempDir Path work) throws Exception {
    // Inserts an ACTIVE backup element before the example schema's cube element. The path is
    // relative, so the test must run from the project root.
    String schema = Files.readString(Path.of("example/cubes/Sales.icc-schema")).replace("<cube ", "<backup>ACTIVE</backup>\n<cube ");
    Files.writeString(cubes.resolve("Sales.icc-schema"), schema);
    Files.writeString(cubes.resolve("sales.csv"), "country,amount\nFrance,10\n");
    IcCubeTestServer.run(IcCubeTestServer.licence("backup", true), cubes, work, "Sales", "SELECT FROM [Sales]");
    // The first directory listed under backup/Sales is taken as the backup saved by this first
    // start.
    Path unfinished = backups(work).get(0);
    // Without its validity marker the backup counts as unfinished.
    Files.delete(unfinished.resolve("valid.icc-marker"));

    Files.writeString(cubes.resolve("sales.csv"), "country,amount\nSpain,7\n");
    List<String> lines = IcCubeTestServer.run(IcCubeTestServer.licence("backup", true), cubes, work, "Sales", "SELECT [Measures].[Amount] ON 0 FROM [Sales]");
    // The value 7.0 comes from the new CSV row (Spain,7), not from the unfinished backup that held
    // France,10, so the schema was loaded again.
    assertTrue(lines.get(0).contains("\"values\":[7.0]"), lines.get(0));

    // Polls up to 100 times at 100 ms, about ten seconds, because the housekeeper deletes the
    // directory on its own thread after the new backup becomes valid.
    for (int wait = 0; wait < 100 && Files.exists(unfinished); wait++) {
      Thread.sleep(100);
    }
    assertFalse(Files.exists(unfinished));
    // Once the unfinished directory is gone, the first directory listed must be the new, valid
    // backup.
    assertTrue(Files.exists(backups(work).get(0).resolve("valid.icc-marker")));
  }

  /**
   * The jobs run one after the other in their order, on the housekeeper's thread; once it is shut
   * down, a job is dropped without failing its caller.
   */
  @Test
  void runsTheJobsInOrderUntilShutDown() throws Exception {
    M_DefaultHouseKeeper houseKeeper = new M_DefaultHouseKeeper();
    List<String> ran = new CopyOnWriteArrayList<>();
    CountDownLatch done = new CountDownLatch(1);
    houseKeeper.cleanup(job(() -> ran.add("first " + Thread.currentThread().getName())));
    houseKeeper.cleanup(job(() -> ran.add("second " + Thread.currentThread().getName())));
    houseKeeper.cleanup(job(done::countDown));
    // The latch is counted down by the third job, so its release shows that the two jobs queued
    // before it have already run.
    assertTrue(done.await(10, TimeUnit.SECONDS));

    houseKeeper.shutdownNow();
    // This job must neither throw nor run. The 100 ms pause gives it time to show up in the list
    // if it ran anyway.
    houseKeeper.cleanup(job(() -> ran.add("after")));
    Thread.sleep(100);
    // Both entries carry the thread name icCube-house-keeper-1, so the jobs ran on the
    // housekeeper's thread, not the test's.
    assertEquals(List.of("first icCube-house-keeper-1", "second icCube-house-keeper-1"), ran);
  }

  /**
   * Lists only the directories directly under backup/Sales and skips any plain files there.
   */
  private static List<Path> backups(Path work) throws Exception {
    try (Stream<Path> backups = Files.list(work.resolve("backup/Sales"))) {
      return backups.filter(Files::isDirectory).toList();
    }
  }

  private static M_HouseKeeperJob job(Runnable action) {
    return new M_HouseKeeperJob() {
      @Override
      public void run() {
        action.run();
      }

      @Override
      public String getInfoForError() {
        return "test job";
      }
    };
  }
}
