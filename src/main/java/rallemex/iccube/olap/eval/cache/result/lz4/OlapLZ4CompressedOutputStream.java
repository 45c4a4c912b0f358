package rallemex.iccube.olap.eval.cache.result.lz4;

import java.io.ByteArrayOutputStream;

/**
 * In-memory output of a (compressed) result. Once the written bytes would go over the maximum
 * size, the stream is marked and drops everything written afterwards, so a too big result never
 * takes more memory than the limit.
 */
public class OlapLZ4CompressedOutputStream extends ByteArrayOutputStream {
    private final int maxSize;
    private boolean maxSizeReached;

    public OlapLZ4CompressedOutputStream(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public synchronized void write(int b) {
        // With maxSize 10 and 8 bytes held, a 3-byte write gives 11, so the stream is marked and
        // keeps its 8 bytes.
        if (maxSizeReached || count + 1 > maxSize) {
            maxSizeReached = true;
            return;
        }
        super.write(b);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        // Once marked, even writes that would fit are dropped, so the bytes held stop at the first
        // write that went over.
        if (maxSizeReached || count + len > maxSize) {
            maxSizeReached = true;
            return;
        }
        super.write(b, off, len);
    }

    public boolean isMaxSizeReached() {
        return maxSizeReached;
    }

    /**
     * The internal buffer, not a copy: only its first size() bytes are the result.
     */
    public byte[] buffer() {
        // Bytes past size() are left over from the buffer's growth.
        return buf;
    }
}
