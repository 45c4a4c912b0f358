/*
 * Reads a backup written in parts as one stream: when the open part ends, nextPart closes it and
 * opens the next part file, named by the writer's partFile rule, and -1 comes only when no further
 * part exists. sizeB counts the bytes over all the parts.
 */
package rallemex.iccube.cluster.shared.backup.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a backup file written by S_BackupFileOutputStream, going on with its next parts.
 */
public class S_BackupFileInputStream extends InputStream {
    private final File file;

    private InputStream in;
    /**
     * Index of the open part, 0 being the file itself, so the next one looked for is part + 1.
     */
    private int part;
    private long sizeB;

    private S_BackupFileInputStream(File file) throws IOException {
        this.file = file;
        this.in = new FileInputStream(file);
    }

    public static S_BackupFileInputStream create(File file) throws IOException {
        return new S_BackupFileInputStream(file);
    }

    /**
     * Bytes read so far, over all the parts.
     */
    public long getSizeB() {
        return sizeB;
    }

    @Override
    public int read() throws IOException {
        int value;
        // A loop rather than a single retry, so that an empty part is stepped over and reading
        // goes on with the one after it.
        while ((value = in.read()) == -1) {
            if (!nextPart()) {
                return -1;
            }
        }
        sizeB++;
        return value;
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int count;
        while ((count = in.read(bytes, off, len)) == -1) {
            if (!nextPart()) {
                return -1;
            }
        }
        sizeB += count;
        return count;
    }

    private boolean nextPart() throws IOException {
        File next = S_BackupFileOutputStream.partFile(file, part + 1);
        if (!next.exists()) {
            return false;
        }
        in.close();
        part++;
        in = new FileInputStream(next);
        return true;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
