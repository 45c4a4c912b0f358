package rallemex.iccube.cluster.master.backup.save;

import rallemex.common.fs.CdVFileSystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class M_BackupShrinkerTest {

  /**
   * A partition that a later activity loads again is deleted from the backup that saved it first;
   * the partitions nothing replaced and the last load of each stay.
   */
  @Test
  void deletesTheReplacedPartitions(@TempDir Path schemaDir) throws Exception {
    // Backup and activity directories are named by their timestamp, and an activity sits under its
    // backup's activities directory.
    Path backup = schemaDir.resolve("2026-01-01 00-00-00 000 UTC");
    Path activity = backup.resolve("activities/2026-01-02 00-00-00 000 UTC");
    partitions(backup, "2025", "2026");
    partitions(activity, "2026");
    // Marks the activity as a partition load, so its partitions replace the backup's partitions
    // with the same key.
    Files.writeString(activity.resolve("meta-info.txt"), "LOAD_PARTITIONS\n");

    new M_BackupShrinker().performFullCompacting(new CdVFileSystem(), "Sales", backup.toFile());

    try (Stream<Path> files = Files.walk(schemaDir)) {
      List<String> partitions = files.map(file -> schemaDir.relativize(file).toString()).filter(file -> file.endsWith(".icc-facts")).sorted().toList();
      // Key 2026 was saved as 1.icc-facts in the backup and loaded again by the activity. Only the
      // backup's 2025 (id 0) and the activity's 2026 (id 0) remain.
      assertEquals(List.of("2026-01-01 00-00-00 000 UTC/activities/2026-01-02 00-00-00 000 UTC/facts/0.icc-facts",
                           "2026-01-01 00-00-00 000 UTC/facts/0.icc-facts"), partitions);
    }
  }

  /**
   * A valid backup (or activity) directory holding one saved partition per key, numbered from 0.
   */
  private static void partitions(Path dir, String... keys) throws IOException {
    Files.createDirectories(dir.resolve("facts"));
    // Without this marker the directory does not count as a finished backup.
    Files.writeString(dir.resolve("valid.icc-marker"), "");
    StringBuilder meta = new StringBuilder();
    for (int id = 0; id < keys.length; id++) {
      // One metadata block per partition. Its id matches the number of the facts and index files,
      // and kV holds the partition key.
      meta.append("c:Sales\nmg:Sales\nmgF:Sales\nmgT:DATA_TABLE_DEFINED\nid:").append(id).append("\nn4s:Sales\nkT:INTEGER\nkV:").append(keys[id]).append('\n');
      Files.writeString(dir.resolve("facts/" + id + ".icc-facts"), "");
      Files.writeString(dir.resolve("facts/" + id + ".icc-index"), "");
    }
    Files.writeString(dir.resolve("facts/meta-info.txt"), meta);
  }
}
