/*
 * Maps logical paths onto local Files and runs file operations on them through a CdVFileSystem. A
 * non-null root makes the file system constrained: logical paths are then relative to the root,
 * and paths whose '..' climbs above their start are rejected. The factories take the root from the
 * runtime, and for a tenant they place it under a "$tenants$" folder of the data root. Listing
 * walks directory streams into sorted OlapFile lists and checks for request cancellation as it
 * goes. The other operations forward an OlapFile's underlying File to the virtual file system.
 */
package rallemex.iccube.fs;

import rallemex.common.fs.CdVFilePath;
import rallemex.common.fs.CdVFileSystem;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.directories.OlapDirectoriesResolved;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.request.request.IcCubeRequest;
import rallemex.iccube.runtime.OlapRuntime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.Nullable;

public class OlapFileSystem {
    private final CdVFileSystem vfs;
    // The file system root
    // - can be null (if the user has the right to navigate anywhere)
    // - can be a given directory: then everything can only access this rooted directory
    private final @Nullable
    File root;
    /**
     * When present, these supply the cubes and audit directories for placeholder substitution and
     * make isTenantRootMissing able to report an absent tenant root.
     */
    private final @Nullable
    OlapDirectoriesResolved directories;
    /**
     * Directory that replaces ${EXAMPLE}.
     */
    private final @Nullable
    File cubesDirectory;

    private OlapFileSystem(final CdVFileSystem vfs, final @Nullable File root, final @Nullable OlapDirectoriesResolved directories, final @Nullable File cubesDirectory) {
        this.vfs = vfs;
        this.root = root;

        this.directories = directories;

        // When directories are given, the cubesDirectory argument is ignored in favour of theirs.
        if (directories != null)
            this.cubesDirectory = directories.getCubesDirectory();
        else
            this.cubesDirectory = cubesDirectory;
    }

    /**
     * With a tenant and a non-null data root, the tenant's directory under "$tenants$" becomes the
     * root: data root /data and tenant directory t1 give /data/$tenants$/t1. A null data root
     * leaves the file system unconstrained even when there is a tenant.
     */
    public static OlapFileSystem createDataFileSystem(final OlapRuntime runtime, final @Nullable File root, final OlapDirectoriesResolved directories) {
        final File dataFileSystemRoot = runtime.getDataFileSystemRoot(root);

        final File data;
        if (directories != null) {
            final OlapTenant tenant = directories.getTenant();
            if (tenant != null && dataFileSystemRoot != null) {
                final File tenants = new File(dataFileSystemRoot, "$tenants$");
                data = new File(tenants, tenant.getDirectory());
            } else
                data = dataFileSystemRoot;
        } else
            data = dataFileSystemRoot;

        return new OlapFileSystem(runtime.getVfs(), data, directories, null);
    }

    /**
     * Variant without resolved directories; the given cubesDirectory, possibly null, is kept for
     * ${EXAMPLE} substitution.
     */
    public static OlapFileSystem createDataFileSystem__(final OlapRuntime runtime, final @Nullable File root, final @Nullable File cubesDirectory) {
        return new OlapFileSystem(runtime.getVfs(), runtime.getDataFileSystemRoot(root), null, cubesDirectory);
    }

    public static OlapFileSystem createDataFileSystem__(final OlapRuntime runtime, final @Nullable File root) {
        return new OlapFileSystem(runtime.getVfs(), runtime.getDataFileSystemRoot(root), null, null);
    }

    public static OlapFileSystem createLogFileSystem(final OlapRuntime runtime, final File root) {
        return new OlapFileSystem(runtime.getVfs(), runtime.getLogFileSystemRoot(root), null, null);
    }

    public static OlapFileSystem createFileSystem(final CdVFileSystem vfs, final File root) {
        return new OlapFileSystem(vfs, root, null, null);
    }

    public CdVFileSystem getVfs() {
        return vfs;
    }

    /**
     * The underlying root. Can be null
     */
    public @Nullable
    File getRoot__() {
        return this.root;
    }

    /**
     * A root makes every logical path relative to it and turns on the '..' checks in create and in
     * OlapFile.
     */
    public boolean isConstraint() {
        return root != null;
    }

    // useful when we have a tenant (in multi-tenant configuration) that has been offboarded
    public boolean isTenantRootMissing() {
        // Returns true only with resolved directories, a root and a tenant whose root directory
        // does not exist, and logs a warning on each such call.
        if (directories != null && root != null) {
            if (directories.getTenant() != null && !root.exists()) {
                final String tenantName = directories.getTenantName();
                final String rootPath = root.getAbsolutePath();
                OlapLoggers.GENERAL.warn(String.format("[tenant] root missing [name:%s] [path:%s]", tenantName, rootPath));
                return true;
            }
        }

        return false;
    }

    /**
     * Unconstrained, the File's own path is returned. Constrained, the path is made relative to
     * the root: root /data and file /data/cubes/a.xml give "cubes/a.xml", and a file outside the
     * root gives a path starting with "..". Path.relativize throws if one path is absolute and the
     * other relative.
     */
    public String getPath(File underlying) {
        if (root == null)
            return underlying.getPath();

        final Path uPath = underlying.toPath();
        final Path rPath = root.toPath();

        final File file = rPath.relativize(uPath).toFile();
        final String relative = file.getPath();
        return relative;
    }

    // The resulting fileSystem path is resolved according to the underling File
    // With absolute path
    // Or if resolved from the root: with relative (to the constraint root) path
    // We don't use the File class to represent the logical name of a directory
    //    It does not handle well local vs relative path
    //    For example:
    //             /a/b/c as given - even if this is the local path (/Users/.../a/b/c)
    public OlapFile create(final String path) {
        // Rejected with a builder error before any File is built, ahead of the OlapFileException
        // that the OlapFile constructor would raise.
        if (isConstraint() && containsDotDot(path))
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.PATH_WITH_DOT_DOT, path);

        // Unconstrained, the logical path is the local path itself. Constrained, it is resolved
        // under the root: "cubes/a.xml" with root /data maps to /data/cubes/a.xml, while the
        // OlapFile keeps "cubes/a.xml".
        if (root == null) {
            final File underlying = new File(path);
            return new OlapFile(this, path, underlying);
        } else {
            final File underlying = new File(root, path);
            return new OlapFile(this, path, underlying);
        }
    }

    public OlapFile create(final OlapFile directory, final String path) {
        // We don't use the File class to represent the logical name of a directory
        //    It does not handle well local vs relative path
        //    For example:
        //             /a/b/c as given - even if this is the local path (/Users/.../a/b/c)
        //
        // The resulting fileSystem path is resolved according to the underling File
        // With absolute path
        // Or if resolved from the root: with relative (to the constraint root) path

        if (this != directory.getFileSystem()) {
            // A directory from another instance is accepted only if both roots are null, or both
            // are set and Files.isSameFile reports the same location. A mismatch, or an
            // IOException from that check, is logged and thrown as OlapFileException.
            final File rootL = root;
            final File rootR = directory.getFileSystem().root;

            if (rootL == null) {
                if (rootR != null) {
                    OlapLoggers.GENERAL.error("inconsistent file system (1) : " + rootR);
                    throw new OlapFileException("inconsistent file system (1)");
                }
            } else {
                if (rootR == null) {
                    OlapLoggers.GENERAL.error("inconsistent file system (2) : " + rootL);
                    throw new OlapFileException("inconsistent file system (2)");
                } else {
                    final Path pRootL = rootL.toPath();
                    final Path pRootR = rootR.toPath();

                    try {
                        // Equal paths return true without touching the disk; otherwise both roots
                        // must exist, or an IOException leads to case (4).
                        if (!Files.isSameFile(pRootL, pRootR)) {
                            OlapLoggers.GENERAL.error("inconsistent file system (3) : " + rootL + " -- " + rootR);
                            throw new OlapFileException("inconsistent file system (3)");
                        }
                    } catch (final IOException ex) {
                        OlapLoggers.GENERAL.error("inconsistent file system (4) : " + rootL + " -- " + rootR, ex);
                        throw new OlapFileException("inconsistent file system (4)");
                    }
                }
            }
        }

        // Only the new segment is checked here; the joined path is checked again by the OlapFile
        // constructor.
        if (isConstraint() && containsDotDot(path))
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.PATH_WITH_DOT_DOT, path);

        // The child is joined to the directory's logical path, not its underlying File.
        // Unconstrained, directory "/x" and "a.xml" give "/x/a.xml" as both the logical and the
        // local path. Constrained with root /data, directory "cubes" gives logical "cubes/a.xml"
        // and local /data/cubes/a.xml.
        if (root == null) {
            final File underlying = new File(directory.getPath(), path);
            return new OlapFile(this, underlying.getPath(), underlying);
        } else {
            final String xpath = new File(directory.getPath(), path).getPath();
            final File underlying = new File(root, xpath);
            return new OlapFile(this, xpath, underlying);
        }
    }

    /**
     * Relies on FilenameUtils.normalize returning null, for example when a '..' segment climbs
     * above the start of the path. "../x" and "a/../../x" give true, while "a/../b" normalises to
     * "b" and gives false, as do null and blank input.
     */
    public static boolean containsDotDot(final String path) {
        if (CdStringUtils.isNullOrBlank(path))
            return false;

        final String pathN = FilenameUtils.normalize(path);
        if (CdStringUtils.isNullOrBlank(pathN))
            return true;

        return false;
    }

    // replaces the ${EXAMPLE} or ${auditDirectory} placeholder with the actual directory
    @Nullable
    public String evalPropertyForCubesLocation(final @Nullable String directory) {
        // ${EXAMPLE} is tried first and ${auditDirectory} only if that does not apply, so when a
        // cubes directory exists and the string holds both, only ${EXAMPLE} is replaced. Each
        // replacement covers every occurrence. Without the matching directory the input comes back
        // unchanged, and null stays null.
        if (directory != null) {
            if (directory.contains("${EXAMPLE}") && cubesDirectory != null)
                return directory.replace("${EXAMPLE}", cubesDirectory.getAbsolutePath());
            else if (directory.contains("${auditDirectory}") && this.directories != null)
                return directory.replace("${auditDirectory}", this.directories.getAuditDirectory().getAbsolutePath());
            else
                return directory;
        } else
            return directory;
    }

    /**
     * Works on the logical path and resolves the parent through create, so "cubes/a.xml" gives
     * "cubes" under the same root. A single segment such as "cubes" has no parent and yields null
     * rather than the root.
     */
    @Nullable
    public OlapFile getParentFile(final OlapFile file) {
        final String path = file.getPath();
        final File parent = new File(path).getParentFile();
        if (parent == null)
            return null;

        final String parentPath = parent.getPath();
        return create(parentPath);
    }

    public List<OlapFile> list(final int maxCount, final boolean showHidden) throws IOException {
        return list(maxCount, null, showHidden);
    }

    public List<OlapFile> list(final int maxCount, final @Nullable String path, final boolean showHidden) throws IOException {
        return doList(maxCount, path, showHidden, false);
    }

    public List<OlapFile> sortedList(final int maxCount, final boolean showHidden) throws IOException {
        return sortedList(maxCount, null, showHidden);
    }

    public List<OlapFile> sortedList(final int maxCount, final @Nullable String path, final boolean showHidden) throws IOException {
        return doList(maxCount, path, showHidden, true);
    }

    /**
     * A null path lists the top level: the machine's root directories when unconstrained, or the
     * root's own entries when constrained.
     */
    private List<OlapFile> doList(final int maxCount, final @Nullable String path, final boolean showHidden, final boolean sorted) throws IOException {
        if (path == null)
            return doListRoots(maxCount, showHidden);
        else
            return doListFiles(maxCount, path, showHidden);
    }

    private List<OlapFile> doListRoots(final int maxCount, final boolean showHidden) throws IOException {
        // Roots such as "/" have an empty name, so doCreateOlapFile keeps their full path as the
        // logical path.
        if (root == null) {
            final List<OlapFile> files = new ArrayList<>();
            final File[] paths = File.listRoots();
            if (paths != null) {
                for (final File path : paths) {
                    if (showHidden || !path.isHidden())
                        files.add(doCreateOlapFile(null, path));
                }
            }

            return doSortFiles(files);
        } else
            return doListFiles(maxCount, null, showHidden);
    }

    private List<OlapFile> doListFiles(final int maxCount, final @Nullable String path, final boolean showHidden) throws IOException {
        // A null path becomes "", which in a constrained file system resolves to the root itself.
        final OlapFile file = create(path == null ? "" : path);

        final DirectoryStream.Filter<? super Path> filter = entry -> showHidden || !Files.isHidden(entry);

        try (final DirectoryStream<Path> stream = vfs.createDirectoryStream(file.__getUnderlying(), filter)) {
            return doListFiles(maxCount, path, stream);
        }
    }

    /**
     * Entries get their logical path by joining their name to the listed path. Every 100 entries
     * the request is checked for cancellation, and the list is sorted and cut to maxCount. With
     * maxCount 50 and 230 entries, 50 remain after the 100th entry and 50 again after the 200th,
     * and the last 30 are sorted in with them.
     */
    private List<OlapFile> doListFiles(final int maxCount, final @Nullable String path, final DirectoryStream<Path> stream) {
        List<OlapFile> oFiles = new ArrayList<>();
        int count = 0;
        for (final Path entry : stream) {
            final File entryF = entry.toFile();
            final OlapFile oFile = doCreateOlapFile(path, entryF);
            oFiles.add(oFile);

            if (++count >= 100) {
                // every 100 entries: check for cancellation and keep only the first maxCount
                IcCubeRequest.assertNotCancelled("ic3-file-system-iteration");
                doSortFiles(oFiles);
                if (oFiles.size() > maxCount)
                    oFiles = new ArrayList<>(oFiles.subList(0, maxCount)); // sublist is "connected" to the bigger list -> having a copy

                count = 0;
            }
        }

        // If the loop ended right after a batch, the list was just sorted; otherwise the entries
        // since the last batch still need sorting.
        return count != 0 ? doSortFiles(oFiles) : oFiles;
    }

    /**
     * Sorts in place and returns the same list: directories come before files, and ties are
     * ordered by logical path in String order. Entries that are neither files nor directories,
     * such as missing ones, compare by path alone. Every comparison queries the local disk.
     */
    private List<OlapFile> doSortFiles(final List<OlapFile> files) {
        files.sort((o1, o2) -> {
            if (o1.isDirectory() && o2.isFile())
                return -1;
            else if (o1.isFile() && o2.isDirectory())
                return 1;
            else
                return o1.getPath().compareTo(o2.getPath());
        });

        return files;
    }

    /**
     * Without a parent, the logical path is the file's name, or its full path when the name is
     * empty, as for "/". With a parent, the name is joined to it: parent "cubes" and child
     * /data/cubes/a.xml give "cubes/a.xml".
     */
    private OlapFile doCreateOlapFile(final @Nullable String parent, final File child) {
        final String path;
        if (parent == null)
            path = child.getName().isEmpty() ? child.getPath() : child.getName();
        else
            path = new File(parent, child.getName()).getPath();

        return new OlapFile(this, path, child);
    }

    /**
     * Collects the names the filter accepts among the non-hidden entries that forEachFile visits.
     * An IOException is logged and rethrown unchecked without its cause.
     */
    public List<String> listLocalFileNames(final OlapFile target, final OlapFileNameFilter filter) {
        try {
            final List<File> files = new ArrayList<>();
            vfs.forEachFile(target.__getUnderlying(),
                    path -> !Files.isHidden(path),
                    vPath -> {
                        final File file = vPath.path.toFile();
                        if (filter.accept(file.getName()))
                            files.add(file);
                    });

            return files.stream().map(File::getName).toList();
        } catch (final IOException ex) {
            OlapLoggers.VFS.error("[vfs] Could not retrieve the list of files", ex);
            throw new RuntimeException("Could not retrieve the list of files");
        }
    }

    public void processAllFiles(final OlapFile file, final DirectoryStream.Filter<? super Path> filter, final Consumer<CdVFilePath> action) throws IOException {
        vfs.forEachFileRecursive(file.__getUnderlying(), filter, action);
    }

    /**
     * These operations pass the target's underlying File to the virtual file system as it is, with
     * no root or '..' check repeated here.
     */
    public boolean exists(final OlapFile target) {
        return vfs.exists(target.__getUnderlying());
    }

    public boolean delete(final OlapFile target) {
        return vfs.delete(target.__getUnderlying());
    }

    public boolean mkdir(final OlapFile target) {
        return vfs.mkdir(target.__getUnderlying());
    }

    public List<String> readAllLines(final OlapFile target) throws IOException {
        return vfs.readAllLines(target.__getUnderlying());
    }

    public InputStream createInputStream(final OlapFile target) throws IOException {
        return vfs.createInputStream(target.__getUnderlying());
    }

    public void saveFile(final OlapFile target, final InputStream content) throws IOException {
        vfs.saveFile(target.__getUnderlying(), content);
    }

    /**
     * The source decides the kind of move: a directory uses moveDirectory, anything else uses
     * moveFile.
     */
    public void move(final OlapFile source, final OlapFile target) throws IOException {
        if (source.isDirectory())
            vfs.moveDirectory(source.__getUnderlying(), target.__getUnderlying());
        else
            vfs.moveFile(source.__getUnderlying(), target.__getUnderlying());
    }

    public DirectoryStream<Path> createDirectoryStream(final OlapFile target, final DirectoryStream.Filter<? super Path> filter) throws IOException {
        return vfs.createDirectoryStream(target.__getUnderlying(), filter);
    }

    public File createTmpFileForDownload(final File tmpDirectory, final String extension) throws IOException {
        return vfs.createTmpFileForDownload(tmpDirectory, extension);
    }

    public File createTmpFileForUpload(final File tmpDirectory, final String extension) throws IOException {
        return vfs.createTmpFileForUpload(tmpDirectory, extension);
    }

    /**
     * Both locations go through create, so they are resolved under the root and pass its '..'
     * check before the zip is handed on.
     */
    public void installWebDashboards(final String app, final String backups, final File zip, final Predicate<String> filter, final boolean backup) throws IOException {
        final File appU = create(app).__getUnderlying();
        final File backupsU = create(backups).__getUnderlying();
        vfs.installWebDashboards(appU, backupsU, zip, filter, backup);
    }

    /**
     * Locations are resolved as in installWebDashboards, and the timestamp is passed through
     * unchanged.
     */
    public void installWebDashboardsFromBackup(final String app, final String backups, final String timestamp) throws IOException {
        final File appU = create(app).__getUnderlying();
        final File backupsU = create(backups).__getUnderlying();
        vfs.installWebDashboardsFromBackup(appU, backupsU, timestamp);
    }
}
