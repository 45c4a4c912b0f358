/*
 * Runs CdVFileSystem against a temporary directory. It saves and replaces files, checks that no
 * temporary sibling is left, and zips a tree with its root directory and unzips it elsewhere. It
 * keeps revisions of a file through the revision helper and restores an older one, and it checks
 * that zip entries pointing above the target directory are skipped.
 */
package rallemex.common.fs;

import rallemex.common.fs.revision.CdVFileRev;
import rallemex.common.fs.revision.CdVFileRevActionOperation;
import rallemex.common.fs.revision.CdVFileRevHelper;
import rallemex.common.fs.revision.CdVFileRevHelperConf;
import rallemex.common.fs.revision.CdVFileRevManagerKind;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CdVFileSystemTest {

    /**
     * One instance serves each test, while JUnit gives each test its own temporary dir.
     */
    private final CdVFileSystem vfs = new CdVFileSystem();

    @TempDir
    Path dir;

    private static ByteArrayInputStream text(String value) {
        return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void savesReplacesZipsAndUnzipsFiles() throws IOException {
        final File schemas = new File(dir.toFile(), "schemas");
        // Returns true for schemas/sub even though neither directory exists yet. The saves below
        // then write into schemas and schemas/sub.
        assertTrue(vfs.validateDirectoryOnStartup(new File(schemas, "sub")));
        final File schema = new File(schemas, "sales.xml");
        vfs.saveFile(schema, text("old"));
        // The second save replaces the first, and the newline makes it read back as two lines.
        vfs.saveFile(schema, text("new\nline"));
        vfs.saveFile(new File(schemas, "sub/x.txt"), text("x"));

        assertEquals(List.of("new", "line"), vfs.readAllLines(schema));
        // no temporary sibling is left behind
        try (var files = Files.list(schemas.toPath())) {
            // A save that writes through a temporary file must remove or rename it, so no name in
            // the directory may match isTemporary.
            assertEquals(0, files.filter(CdVFileSystem::isTemporary).count());
        }

        final File zip = new File(dir.toFile(), "schemas.zip");
        // withRoot puts the zipped directory's own name in front of each entry, which is why the
        // restored files sit under restored/schemas.
        vfs.zip(CdZipOptions.withRoot(), zip, schemas);
        final File restored = new File(dir.toFile(), "restored");
        // The stream is passed as a supplier whose lambda may throw IOException, so the zip file
        // is opened only when uploadZip asks for it.
        vfs.uploadZip(restored, () -> new FileInputStream(zip));

        assertEquals(List.of("new", "line"), vfs.readAllLines(new File(restored, "schemas/sales.xml")));
        assertEquals(List.of("x"), vfs.readAllLines(new File(restored, "schemas/sub/x.txt")));
    }

    @Test
    void keepsPreviousContentAsRevisionToRestore() throws IOException {
        final File tmp = new File(dir.toFile(), "tmp");
        assertTrue(tmp.mkdir());
        final CdVFileRevHelperConf conf = new CdVFileRevHelperConf(CdVFileRevManagerKind.SCHEMA_BUILDER, tmp, dir.toFile());
        final File schema = new File(dir.toFile(), "sales.icc-schema");
        // Each save records a revision labelled with the user and the operation text, and the
        // first save creates the file.
        vfs.saveOrUpdateWithRevision(conf, schema, text("v1"), new CdVFileRevActionOperation("admin", "created"));
        vfs.saveOrUpdateWithRevision(conf, schema, text("v2"), new CdVFileRevActionOperation("admin", "edited"));
        assertEquals(List.of("v2"), vfs.readAllLines(schema));

        final CdVFileRevHelper revisions = new CdVFileRevHelper(vfs, conf);
        final List<CdVFileRev> revs = new ArrayList<>();
        revisions.forEachRevisions(schema, revs::add);
        // The order in which forEachRevisions visits the revisions is not relied on. Sorting by
        // getRevFileNameS_value puts created before edited.
        revs.sort(Comparator.comparingLong(CdVFileRev::getRevFileNameS_value));
        assertEquals(List.of("created", "edited"), revs.stream().map(CdVFileRev::getOperation).toList());
        // The created revision holds v1, the content as the first save wrote it.
        assertEquals("v1", revisions.getRevision(schema, revs.get(0).getRevFileName(), true).getPayload());

        // Restoring the created revision writes v1 back over the current v2.
        revisions.restoreRevision("admin", schema, true, revs.get(0).getRevFileName());
        assertEquals(List.of("v1"), vfs.readAllLines(schema));
    }

    @Test
    void unzipSkipsEntriesOutsideOfTheDirectory() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Each entry's content is its own name, so the line read back shows which entry was
            // written. ../evil.txt resolves outside target.
            for (String name : List.of("../evil.txt", "ok/good.txt")) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        final File target = new File(dir.toFile(), "target");
        vfs.uploadZip(target, () -> new ByteArrayInputStream(bytes.toByteArray()));

        assertEquals(List.of("ok/good.txt"), vfs.readAllLines(new File(target, "ok/good.txt")));
        // Had the entry been written, it would land in the parent of target, the test directory
        // itself.
        assertFalse(new File(dir.toFile(), "evil.txt").exists());
    }
}
