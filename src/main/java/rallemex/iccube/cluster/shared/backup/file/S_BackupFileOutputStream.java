package rallemex.iccube.cluster.shared.backup.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a backup file, split into parts of at most maxFileSizeB bytes (-1: no limit): the file
 * itself, then "name.1", "name.2"... An existing file is replaced, with all its former parts.
 */
public class S_BackupFileOutputStream extends OutputStream {
    private final File file;
    private final long maxFileSizeB;

    private FileOutputStream out;
    private int part;
    private long partSizeB;
    private long sizeB;

    private S_BackupFileOutputStream(File file, long maxFileSizeB) throws IOException {
        this.file = file;
        this.maxFileSizeB = maxFileSizeB;
        // Deletes parts 1, 2... up to the first missing one. Otherwise a shorter new backup would
        // be read on into the stale parts.
        for (int ii = 1; partFile(file, ii).exists(); ii++) {
            if (!partFile(file, ii).delete()) {
                throw new IOException("could not delete the former backup file part [" + partFile(file, ii).getAbsolutePath() + "]");
            }
        }
        // FileOutputStream truncates the file itself, which is part 0.
        this.out = new FileOutputStream(file);
    }

    public static S_BackupFileOutputStream create(File file, long maxFileSizeB) throws IOException {
        return new S_BackupFileOutputStream(file, maxFileSizeB);
    }

    static File partFile(File file, int part) {
        // Part 0 is the file itself, and the later parts get a numeric suffix.
        return part == 0 ? file : new File(file.getPath() + "." + part);
    }

    /**
     * Bytes written so far, over all the parts.
     */
    public long getSizeB() {
        return sizeB;
    }

    @Override
    public void write(int b) throws IOException {
        // The next part is opened only when another byte comes, so a full part at the end never
        // leaves an empty part after it.
        nextPartIfFull();
        out.write(b);
        partSizeB++;
        sizeB++;
    }

    @Override
    public void write(byte[] bytes, int off, int len) throws IOException {
        while (len > 0) {
            nextPartIfFull();
            // A limit of 0 or -1 means no split. With a limit of 1000, 300 bytes already in the
            // part and 2000 to write, this writes 700, and the next round opens the next part.
            int count = maxFileSizeB > 0 ? (int) Math.min(len, maxFileSizeB - partSizeB) : len;
            out.write(bytes, off, count);
            partSizeB += count;
            sizeB += count;
            off += count;
            len -= count;
        }
    }

    private void nextPartIfFull() throws IOException {
        if (maxFileSizeB > 0 && partSizeB >= maxFileSizeB) {
            // Each part is synced before it is closed, which is why sync() only handles the
            // current one.
            out.getFD().sync();
            out.close();
            part++;
            partSizeB = 0;
            out = new FileOutputStream(partFile(file, part));
        }
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Forces the current part to the disk; the former parts were when they were closed.
     */
    public void sync() throws IOException {
        out.flush();
        out.getFD().sync();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
