/*
 * Pairs a logical path, stored with forward slashes, with the local File it resolves to, and binds
 * both to the OlapFileSystem that built it. Existence, deletion, directory creation, reading,
 * listing, moving, saving and parent lookup are routed through that file system, and most of these
 * hand the underlying File to its virtual file system. Size, timestamps, type checks, the print
 * stream and the encoded input stream act on the local File directly. OlapFileSystem builds
 * parents and children from the logical path, not from the underlying one.
 */
package rallemex.iccube.fs;

import rallemex.common.fs.CdVFilePath;
import rallemex.common.utils.CdIoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

// In general, this class can NOT be created directly - only through OlapFileSystem
public class OlapFile {
    // We don't use the File class to represent the logical name of a directory  it does not handle well local vs relative path
    // For example,  we need to keep /a/b/c as given - even if this is the local path (/Users/... /a/b/c)
    private final OlapFileSystem fileSystem;
    private final String path;
    private final File underlying;

    OlapFile(final OlapFileSystem fileSystem, final String path, final File underlying) {
        this.fileSystem = fileSystem;

        // Separators are normalised first, so the check below and every later path join see
        // forward slashes only; for example "a\b\c.txt" is stored as "a/b/c.txt".
        final String path_ = path.replace("\\", "/");
        this.path = path_;

        this.underlying = underlying;

        // In a rooted file system, a path whose '..' climbs above its start throws
        // OlapFileException here.
        checkPath(fileSystem, path_);
    }

    public static void checkPath(final OlapFileSystem fileSystem, final String path) {
        if (fileSystem.isConstraint() && OlapFileSystem.containsDotDot(path))
            throw new OlapFileException("Directory/file path with '..' is not allowed in constraint file system [" + path + "]");
    }

    public OlapFileSystem getFileSystem() {
        return fileSystem;
    }

    public File __getUnderlying() {
        return underlying;
    }

    public String __getUnderlyingAbsolutePath() {
        return underlying.getAbsolutePath();
    }

    /**
     * The caller supplies both the logical path and the underlying File, and nothing here checks
     * that they match.
     */
    public OlapFile createChild(final String path, final File underlying) {
        return new OlapFile(fileSystem, path, underlying);
    }

    /**
     * Last segment of the logical path: "cubes/sales.xml" gives "sales.xml". A root such as "/"
     * has an empty name, so the whole path is returned.
     */
    public String getName() {
        final File xpath = new File(path);
        final String name = xpath.getName();
        return name.isEmpty() ? xpath.getPath() : name;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * In a rooted file system the message shows a placeholder prefix plus the logical path, for
     * example "${fileSystemRoot}/cubes/a.xml", instead of the absolute local location.
     */
    public String getUnderlyingAbsolutePathForUserError() {
        if (fileSystem.isConstraint())
            return "${fileSystemRoot}/" + path;

        return underlying.getAbsolutePath();
    }

    @Nullable
    public OlapFile getParentFile() {
        return fileSystem.getParentFile(this);
    }

    /**
     * Opens the local file directly, not through the virtual file system, and truncates it. Output
     * is buffered UTF-8 without auto-flush, so the caller must close the stream for everything to
     * be written.
     */
    public PrintStream createPrintStream() throws IOException {
        final FileOutputStream fos = new FileOutputStream(underlying);
        final PrintStream pos = new PrintStream(new BufferedOutputStream(fos), false, "UTF-8");
        return pos;
    }

    /**
     * This stream comes from the virtual file system; createInputStreamX instead reads the local
     * file through CdIoUtils with the given encoding.
     */
    public InputStream createInputStream() throws IOException {
        return fileSystem.createInputStream(this);
    }

    public InputStream createInputStreamX(final String encoding) throws IOException {
        return CdIoUtils.getInputStream(underlying, encoding);
    }

    public List<String> readAllLines() throws IOException {
        return fileSystem.readAllLines(this);
    }

    public boolean mkdir() {
        return fileSystem.mkdir(this);
    }

    public boolean exists() {
        return fileSystem.exists(this);
    }

    public boolean delete() {
        return fileSystem.delete(this);
    }

    /**
     * These four queries ask the local disk about the underlying File, bypassing the virtual file
     * system.
     */
    public long length() {
        return underlying.length();
    }

    public long lastModified() {
        return underlying.lastModified();
    }

    public boolean isDirectory() {
        return underlying.isDirectory();
    }

    public boolean isFile() {
        return underlying.isFile();
    }

    public DirectoryStream<Path> createDirectoryStream(final DirectoryStream.Filter<? super Path> filter) throws IOException {
        return fileSystem.createDirectoryStream(this, filter);
    }

    public List<String> listLocalFileNames(final OlapFileNameFilter filter) {
        return fileSystem.listLocalFileNames(this, filter);
    }

    public void processAllFiles(final DirectoryStream.Filter<? super Path> filter, final Consumer<CdVFilePath> action) throws IOException {
        fileSystem.processAllFiles(this, filter, action);
    }

    public void move(final OlapFile target) throws IOException {
        fileSystem.move(this, target);
    }

    public void saveFile(final InputStream fileContent) throws IOException {
        fileSystem.saveFile(this, fileContent);
    }

    @Override
    public boolean equals(Object o) {
        throw new RuntimeException("wait and see if required");
    }

    @Override
    public int hashCode() {
        throw new RuntimeException("wait and see");
    }

    @Override
    public String toString() {
        return "[path: " + this.path + "][underlying: " + this.underlying.getAbsolutePath() + "]";
    }
}
