/*
 * Reads a zip stream entry by entry while skipping entries whose resolved location falls outside
 * the target directory. Reads delegate to the wrapped ZipInputStream and return the current
 * entry's bytes. getNextEntry returns null at the archive end.
 */
package rallemex.common.fs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SafeZipInputStream extends InputStream {

  private final ZipInputStream zip;
  private final String targetCanPath;
  private final Path targetPath;

  public SafeZipInputStream(InputStream in, Path targetPath) throws IOException {
    this.zip = new ZipInputStream(in);
    this.targetPath = targetPath;
    // The trailing separator keeps a sibling like /tmp/out2 from passing the prefix check for
    // /tmp/out. It also rejects an entry that resolves to the target itself.
    this.targetCanPath = targetPath.toFile().getCanonicalPath() + File.separator;
  }

  @Override
  public int read() throws IOException {
    return zip.read();
  }

  @Override
  public int read(byte @NotNull [] b) throws IOException {
    return zip.read(b);
  }

  @Override
  public int read(byte @NotNull [] b, int off, int len) throws IOException {
    return zip.read(b, off, len);
  }

  @Override
  public void close() throws IOException {
    zip.close();
  }

  public SafeZipEntry getNextEntry() throws IOException {
    ZipEntry next;
    while ((next = zip.getNextEntry()) != null) {
      final String safeName = checkPathTraversal(next);
      if (safeName != null) {
        return new SafeZipEntry(safeName, next.isDirectory());
      }
    }

    return null;
  }

  @Nullable
  private String checkPathTraversal(ZipEntry zipEntry) {
    try {
      final String name = zipEntry.getName();
      final Path zipPath = targetPath.resolve(Path.of(name));

      // Canonicalizing collapses "..", so with target /tmp/out the entry ../etc/x becomes
      // /tmp/etc/x and is rejected.
      final String zipCanPath = zipPath.toFile().getCanonicalPath();

      if (!zipCanPath.startsWith(targetCanPath)) {
        return null;
      }

      return name;
    } catch (IOException ignored) {
      return null;
    }
  }
}
