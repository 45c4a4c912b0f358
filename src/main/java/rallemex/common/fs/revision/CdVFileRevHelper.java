/*
 * Stores and manages revisions of files. Each save of a main file also writes a zip into a sibling
 * directory named after it with a .revs suffix; the zip holds a properties entry with the action
 * and a payload entry with the content. Reads unzip these back into CdVFileRev objects, restores
 * extract the payload and save it as a new revision, and bookmarks rewrite the properties inside a
 * temporary copy. Each new revision triggers auto-cleanup of its directory, which spares
 * bookmarked, recent and newest revisions. Names supplied by callers are checked with isWithin
 * before any file is built from them.
 */
package rallemex.common.fs.revision;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.fs.CdVFileSystemTmpReason;
import rallemex.common.fs.CdVFileSystemTunneledIOExceptionR;
import rallemex.common.fs.CdVFileSystemUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

public class CdVFileRevHelper {

    /**
     * Accepts the .rev suffix as well as .revs; the lookups elsewhere in this class match only
     * .revs.
     */
    public static boolean isRevFolder(File file) {
        return (file.isDirectory() && (
            file.getName().endsWith(REVISIONS_SUFFIX) || file.getName().endsWith(".rev")
        ));
    }

    private static final String REVISIONS_SUFFIX = ".revs";
    private static final String REVISION_FILENAME_PATTERN = "^r(\\d+)\\.zip$";

    private static final String REVISION_PROPERTIES = "properties";
    private static final String REVISION_PAYLOAD = "payload";

    /**
     * Auto-cleanup limits: revisions younger than 15 minutes are kept; older ones are kept only
     * while fewer than 25 revisions have already been kept ahead of them in newest-first order.
     */
    private static long MAX_AGE_MS = TimeUnit.MINUTES.toMillis(15);
    private static int MAX_COUNT = 25;

    private final CdVFileSystem vfs;

    private final CdVFileRevManagerKind kind;
    private final File tmpDirectory;
    /**
     * Root under which revision directories are searched and against which caller-supplied
     * relative paths are validated.
     */
    private final File repository;

    public CdVFileRevHelper(CdVFileSystem vfs, CdVFileRevHelperConf configuration) {
        this.vfs = vfs;
        this.kind = configuration.kind();
        this.tmpDirectory = configuration.tmpDirectory();
        this.repository = configuration.repository();
    }

    public CdVFileSystem getVfs() {
        return this.vfs;
    }

    /**
     * Loads one revision's metadata, plus its payload as UTF-8 text if requested. A missing main
     * file and a missing or out-of-bounds revision name both end in FileNotFoundException naming
     * the main file; I/O errors are logged and then rethrown.
     */
    public CdVFileRev getRevision(File to, String revFileName, boolean withPayload) throws IOException {
        if (!to.exists()) {
            throw new FileNotFoundException("missing file : " + to.getName());
        }
        try {
            final File revFile = getRevisionFile(to, revFileName);
            if (revFile == null) {
                throw new FileNotFoundException("missing file : " + to.getName());
            }
            return unmarshallRevision(to, revFile, withPayload);
        } catch (IOException ex) {
            CdVFileSystem.LOGGER.error("[vfs] could not retrieve the " + this.kind + " revision for : " + to.getPath(), ex);
            throw ex;
        }
    }

    /**
     * Restoring does not rewrite history: the old payload is saved as the current content and
     * recorded as a new revision whose operation reads e.g. "restored from rev. r4.zip : release".
     * assertExistingTo is false when restoring a directory whose main file may be gone.
     */
    public void restoreRevision(String savedBy, File to, boolean assertExistingTo, String revFileName) throws IOException {
        if (assertExistingTo && !to.exists()) {
            throw new FileNotFoundException("missing file : " + to.getName());
        }
        final CdVFileSystem vfs = getVfs();
        try {
            final File revFile = getRevisionFile(to, revFileName);
            if (revFile == null) {
                throw new FileNotFoundException("missing file : " + to.getName());
            }
            final CdVFileRev revision = unmarshallRevision(to, revFile, false);
            {
                final File restoredTmp = vfs.createTmpFile(CdVFileSystemTmpReason.REVISION, this.tmpDirectory);
                try {
                    // The payload is extracted to a temp file so saveOrUpdate can read it as a
                    // plain stream.
                    unmarshallRevisionContent(restoredTmp, revFile);

                    String operation = "restored from rev. " + revFileName;
                    {
                        final String revBookmark = revision.getBookmark();
                        if (revBookmark != null) {
                            operation = operation + " : " + revBookmark;
                        }
                    }

                    //noinspection ConstantConditions
                    try (InputStream content = new BufferedInputStream(new FileInputStream(restoredTmp))) {
                        saveOrUpdate(to, content, new CdVFileRevActionOperation(savedBy, operation));
                    }
                } finally {
                    // Runs whether saving succeeded or not, so the extracted copy does not outlive
                    // the call.
                    vfs.delete(restoredTmp);
                }
            }
        } catch (IOException ex) {
            CdVFileSystem.LOGGER.error("[vfs] could not restore the " + this.kind + " revision [" + revFileName + "] for : " + to.getPath(), ex);
            throw ex;
        }
    }

    /**
     * Replaces a revision's properties with the new bookmark while keeping its operation and
     * author. The edit is made on a temporary copy and only then saved over the real file, so a
     * failure before that final save leaves the stored revision untouched.
     */
    public void bookmarkRevision(File to, String revFileName, String bookmark) throws IOException {
        if (!to.exists()) {
            throw new FileNotFoundException("missing file : " + to.getName());
        }
        try {
            final File revFile = getRevisionFile(to, revFileName);
            if (revFile == null) {
                throw new FileNotFoundException("missing file : " + to.getName());
            }
            final File revFileTmp = this.vfs.createTmpFile(CdVFileSystemTmpReason.REVISION, this.tmpDirectory);
            try {
                // copies the revision file to a tmp file
                Files.copy(revFile.toPath(), revFileTmp.toPath(), StandardCopyOption.REPLACE_EXISTING);

                final CdVFileRev revision = unmarshallRevision(to, revFileTmp, false);

                // update the properties file of the zip fs
                try (FileSystem fs = FileSystems.newFileSystem(revFileTmp.toPath())) {
                    final Properties properties = new Properties();
                    // Any earlier bookmark is dropped; only the new one is stored.
                    properties.put(CdVFileRev.BOOKMARK, bookmark);
                    final String operation = revision.getOperation();
                    if (operation != null) {
                        properties.put(CdVFileRev.OPERATION, operation);
                    }
                    // getOperationBy returns the first non-blank author of any action, so a
                    // revision with only a bookmark keeps its author too.
                    final String operationBy = revision.getOperationBy();
                    if (operationBy != null) {
                        properties.put(CdVFileRev.OPERATION_BY, operationBy);
                    }
                    final Path props = fs.getPath("/" + REVISION_PROPERTIES);
                    // Writes to a uniquely named entry first and then moves it over the existing
                    // one, replacing the properties entry in one step.
                    final Path propsNEW = fs.getPath("/" + REVISION_PROPERTIES + "." + System.currentTimeMillis());
                    try (OutputStream out = Files.newOutputStream(propsNEW)) {
                        properties.store(out, null);
                    }
                    Files.move(propsNEW, props, StandardCopyOption.REPLACE_EXISTING);
                }

                // persist it to the real file
                try (InputStream in = new BufferedInputStream(new FileInputStream(revFileTmp))) {
                    this.vfs.saveFile(revFile, in);
                }
            } finally {
                CdVFileSystemUtils.deleteQuietly(revFileTmp);
            }
        } catch (IOException ex) {
            CdVFileSystem.LOGGER.error("[vfs] could not bookmark the " + this.kind + " revision [" + revFileName + "] for : " + to.getPath(), ex);
            throw ex;
        }
    }

    /**
     * Calls the consumer once per readable .zip in the main file's revision directory, without
     * payloads. Does nothing when the main file or its directory is missing; unreadable revisions
     * and listing failures are logged, not thrown.
     */
    public void forEachRevisions(File to, Consumer<CdVFileRev> consumer) {
        try {
            if (!to.exists()) {
                return;
            }
            final File revDirectory = getRevisionDirectory(to);
            if (revDirectory != null) {
                this.vfs.forEachFile(revDirectory, entry -> entry.toFile().getName().endsWith(".zip"), vPath -> {
                    try {
                        final CdVFileRev revision = unmarshallRevision(to, vPath.path.toFile(), false);
                        consumer.accept(revision);
                    } catch (IOException ex) {
                        CdVFileSystem.LOGGER.error("[vfs] could not unmarshall the " + this.kind + " revision for : " + vPath.path.toFile().getPath(), ex);
                    }
                });
            }
        } catch (IOException ex) {
            CdVFileSystem.LOGGER.error("[vfs] could not list the " + this.kind + " revisions for : " + to.getPath(), ex);
        }
    }

    @Nullable
    public CdVFileRevFolder getRevDirectory(CdVFileRevFolderInfoResolver resolver, String relPath) {
        if (!isWithin(this.repository, relPath)) {
            return null;
        }
        final File directory = new File(this.repository, relPath);
        if (directory.isDirectory() && directory.getName().endsWith(REVISIONS_SUFFIX)) {
            final String name = directory.getName();
            final String info = unmarshallRevDirectoryInfo(resolver, directory);
            return new CdVFileRevFolder(relPath, name, info);
        }
        return null;
    }

    /**
     * Walks the whole repository tree and reports each .revs directory with its
     * repository-relative path and resolved info; a walk failure is logged and ends the listing.
     */
    public void forEachRevDirectory(CdVFileRevFolderInfoResolver resolver, Consumer<CdVFileRevFolder> consumer) {
        try {
            this.vfs.forEachFileRecursive(this.repository, entry -> true, vPath -> {
                final File directory = vPath.path.toFile();
                if (directory.isDirectory() && directory.getName().endsWith(REVISIONS_SUFFIX)) {
                    final String info = unmarshallRevDirectoryInfo(resolver, directory);
                    // Relative to the repository root, e.g. repository/docs/a.txt.revs gives
                    // docs/a.txt.revs, the form that getRevDirectory and restoreRevDirectory
                    // accept.
                    final File relPath = this.repository.toPath().relativize(directory.toPath()).toFile();
                    final String name = directory.getName();
                    final CdVFileRevFolder revDirectory = new CdVFileRevFolder(
                        relPath.getPath(),
                        name,
                        info
                    );
                    consumer.accept(revDirectory);
                }
            });
        } catch (IOException ex) {
            CdVFileSystem.LOGGER.error("[vfs] could not retrieve the rev. directories", ex);
        }
    }

    /**
     * Recreates the main file from the newest revision in a .revs directory and returns it. The
     * main file sits next to the directory with the suffix stripped: docs/a.txt.revs restores
     * docs/a.txt. Here "newest" means the latest last-modified time, not the name order that
     * cleanup uses.
     */
    public File restoreRevDirectory(String savedBy, String relPath) throws IOException {
        if (!isWithin(this.repository, relPath)) {
            throw new IOException("unexpected/missing rev. directory : " + relPath);
        }
        final File directory = new File(this.repository, relPath);
        if (directory.isDirectory() && directory.getName().endsWith(REVISIONS_SUFFIX)) {
            final File revFile = getLatestRevisionFileForRestoreRevDirectory(directory);
            if (revFile == null) {
                throw new IOException("no revision found in : " + relPath);
            }
            final File toParent = directory.getParentFile();
            final String toName = directory.getName().substring(0, directory.getName().length() - REVISIONS_SUFFIX.length());
            final File to = new File(toParent, toName);
            // The existence check is off because the main file may have been deleted; the restore
            // also adds a new revision to the directory.
            restoreRevision(savedBy, to, false, revFile.getName());
            return to;
        }
        throw new IOException("unexpected/missing rev. directory : " + relPath);
    }

    /**
     * Saves content as the main file and then records it as a new revision with the given action.
     * The stream is copied to a temp file first because it is needed twice, once for the main file
     * and once for the zip, and a stream can be read only once. If saving the main file fails, no
     * revision is added.
     */
    public void saveOrUpdate(File to, InputStream content, CdVFileRevAction action) throws IOException {
        final CdVFileSystem vfs = getVfs();
        final File toTmp = vfs.createTmpFile(CdVFileSystemTmpReason.REVISION, this.tmpDirectory);
        try {
            Files.copy(content, toTmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            try (InputStream in = new BufferedInputStream(new FileInputStream(toTmp))) {
                vfs.saveFile(to, in);
            }

            addNewRevision(to, toTmp, action);
        } finally {
            vfs.delete(toTmp);
        }
    }

    /**
     * Zip layout: a properties entry first, then the payload entry; unmarshallRevision and
     * unmarshallRevisionContent find them by these entry names. A null action gives an empty
     * properties entry.
     */
    private void addNewRevision(File to, File content, CdVFileRevAction action) throws IOException {
        final Properties properties = new Properties();
        if (action != null) {
            action.setupProperties(properties);
        }

        final File newRevFile = this.vfs.createRevisionFile(to, REVISIONS_SUFFIX);
        try (InputStream in = new FileInputStream(content); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(newRevFile))) {
            out.putNextEntry(new ZipEntry(REVISION_PROPERTIES));
            properties.store(out, null);
            out.closeEntry();
            out.putNextEntry(new ZipEntry(REVISION_PAYLOAD));
            IOUtils.copy(in, out);
            out.closeEntry();
            out.finish();
        } catch (IOException ex) {
            // A partly written zip is removed so later listings do not meet a broken revision.
            CdVFileSystemUtils.deleteQuietly(newRevFile);
            throw ex;
        }

        // Cleanup runs only after the new zip is complete, so the new revision is among those it
        // considers.
        autoCleanupRevisions(newRevFile.getParentFile());
    }

    /**
     * Deletes old revisions in one revision directory. Bookmarked revisions are never collected,
     * and revisions that cannot be read never reach the list, so neither is deleted. If listing
     * fails, nothing is deleted.
     */
    private void autoCleanupRevisions(File revs) {
        final long now = System.currentTimeMillis();
        final List<CdVFileRev> revisions = new ArrayList<>();
        try {
            this.vfs.forEachFile(revs, entry -> entry.toFile().getName().endsWith(".zip"), vPath -> {
                try {
                    // revs is passed as the main file only to fill mainFileName, which cleanup
                    // never reads.
                    final CdVFileRev rev = unmarshallRevision(revs, vPath.path.toFile(), false);
                    if (!rev.hasBookmark()) {
                        revisions.add(rev);
                    }
                } catch (IOException ex) {
                    CdVFileSystem.LOGGER.error("[vfs] auto-cleanup: could not unmarshall the " + this.kind + " revision for : " + vPath.path.toFile().getPath(), ex);
                }
            });
        } catch (IOException ex) {
            CdVFileSystem.LOGGER.error("[vfs] auto-cleanup: could not unmarshall the " + this.kind + " revisions for : " + revs.getPath(), ex);
            return;
        }
        // Sorts newest first by getRevFileNameS_value, so the kept count favours recent revisions.
        revisions.sort((o1, o2) -> -Long.compare(o1.getRevFileNameS_value(), o2.getRevFileNameS_value()));

        // i counts the revisions kept so far. With 30 revisions all older than 15 minutes, the
        // first 25 are kept and the last 5 deleted. With 10 younger ones on top, those 10 plus the
        // next 15 older ones are kept. A young revision is kept even after 25 have been kept.
        int i = 0;
        for (CdVFileRev revision : revisions) {
            if (revision.hasBookmark()) {
                continue;
            }
            final long creationTimestamp = revision.getAutoCleanupCreationTimestamp();
            final long age = now - creationTimestamp;
            if (age <= MAX_AGE_MS) {
                i++;
                continue;
            }
            if (i < MAX_COUNT) {
                i++;
                continue;
            }
            CdVFileSystem.LOGGER.info("[vfs] auto-cleanup: delete " + this.kind + " revision : " + revision.getFile().getPath());
            CdVFileSystemUtils.deleteQuietly(revision.getFile());
        }
    }

    @Nullable
    private File getLatestRevisionFileForRestoreRevDirectory(File directory) throws IOException {
        try {
            // One-element arrays act as mutable holders that the lambda can update.
            final Path[] lastFile = new Path[1];
            final FileTime[] lastFileModified = new FileTime[1];
            this.vfs.forEachFile(directory, entry -> entry.toFile().getName().endsWith(".zip"), vPath -> {
                try {
                    final FileTime modified = Files.getLastModifiedTime(vPath.path);
                    if (lastFileModified[0] == null) {
                        lastFile[0] = vPath.path;
                        lastFileModified[0] = modified;
                    } else if (lastFileModified[0].compareTo(modified) < 0) {
                        lastFile[0] = vPath.path;
                        lastFileModified[0] = modified;
                    }
                } catch (IOException ex) {
                    // The lambda cannot throw the checked IOException, so it is wrapped in a
                    // runtime exception and unwrapped below to reach callers as IOException.
                    throw new CdVFileSystemTunneledIOExceptionR(ex);
                }
            });
            return lastFile[0] != null ? lastFile[0].toFile() : null;
        } catch (CdVFileSystemTunneledIOExceptionR ex) {
            throw ex.getActual();
        }
    }

    @Nullable
    private String unmarshallRevDirectoryInfo(CdVFileRevFolderInfoResolver resolver, File revs) {
        try {
            final File revFile = getLatestRevisionFileForRestoreRevDirectory(revs);
            if (revFile == null) {
                return null;
            }
            final CdVFileSystem vfs = getVfs();
            final File revTmp = vfs.createTmpFile(CdVFileSystemTmpReason.REVISION, this.tmpDirectory);
            try {
                if (this.kind != CdVFileRevManagerKind.SCHEMA_BUILDER) {
                    return null;
                }
                unmarshallRevisionContent(revTmp, revFile);
                return resolver.resolve(revs.getName(), revTmp);
            } catch (IOException ex) {
                CdVFileSystem.LOGGER.error("[vfs] could not unmarshall the " + this.kind + " revision payload : " + revFile.getPath(), ex);
                return null;
            } finally {
                // The temp file is created before the kind check, so it is deleted here on every
                // path, including the early return.
                vfs.delete(revTmp);
            }
        } catch (IOException ex) {
            CdVFileSystem.LOGGER.error("[vfs] could not unmarshall the " + this.kind + " revision(s) payload : " + revs.getPath(), ex);
            return null;
        }
    }

    /**
     * Reads the properties entry into actions and, when withPayload is set, the payload entry as
     * UTF-8 text; otherwise the payload stays null. A zip without a properties entry yields null
     * actions.
     */
    private CdVFileRev unmarshallRevision(File to, File revFile, boolean withPayload) throws IOException {
        // unmarshall revision content (as zip)
        List<CdVFileRevAction> actions = null;
        String payload = null;
        try (InputStream in = new FileInputStream(revFile); ZipInputStream zIn = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zIn.getNextEntry()) != null) {
                if (entry.getName().equals(REVISION_PROPERTIES)) {
                    final Properties properties = new Properties();
                    // ZipInputStream stops reads at the end of the current entry, so load consumes
                    // only the properties entry.
                    properties.load(zIn);
                    actions = CdVFileRevAction.create(properties);
                } else if (entry.getName().equals(REVISION_PAYLOAD) && withPayload) {
                    payload = IOUtils.toString(zIn, StandardCharsets.UTF_8);
                }
            }
        }

        String mainFileName = to.getName();
        return new CdVFileRev(mainFileName, revFile, actions, payload);
    }

    /**
     * Writes only the payload entry's bytes into the target file, overwriting it; getNextEntry
     * skips the entries before it.
     */
    private void unmarshallRevisionContent(File to, File revFile) throws IOException {
        // unmarshall revision content (as zip)
        try (InputStream in = new FileInputStream(revFile); ZipInputStream zIn = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zIn.getNextEntry()) != null) {
                if (entry.getName().equals(REVISION_PAYLOAD)) {
                    break;
                }
            }
            try (OutputStream out = new FileOutputStream(to); BufferedOutputStream bOut = new BufferedOutputStream(out)) {
                IOUtils.copy(zIn, bOut);
            }
        }
    }

    @Nullable
    private File getRevisionDirectory(File to) {
        final File toParent = to.getParentFile();
        final String toName = to.getName();
        File revisions = new File(toParent, toName + REVISIONS_SUFFIX);
        if (!revisions.isDirectory()) {
            return null;
        }
        return revisions;
    }

    @Nullable
    private File getRevisionFile(File to, String revFileName) {
        final File revDirectory = getRevisionDirectory(to);
        if (revDirectory == null) {
            return null;
        }
        if (!isWithin(revDirectory, revFileName)) {
            return null;
        }
        return new File(revDirectory, revFileName);
    }

    /**
     * Normalizes both paths before comparing, so .. segments cannot climb out. Path.startsWith
     * compares whole name components, so /repo2 is not inside /repo. An absolute child resolves to
     * itself and passes only if it lies under base. Malformed paths count as outside.
     */
    private static boolean isWithin(File base, String child) {
        try {
            final Path basePath = base.toPath().toAbsolutePath().normalize();
            final Path resolved = basePath.resolve(child).normalize();
            return resolved.startsWith(basePath);
        } catch (InvalidPathException ex) {
            return false;
        }
    }

}
