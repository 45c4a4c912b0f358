package rallemex.iccube.olap.eval.cache.result.lz4;

import java.io.OutputStream;

/**
 * Receives a decompressed result into a buffer allocated once with the known decompressed length.
 */
public class OlapLZ4MemoryDecompressedOutputStream extends OutputStream {
    private final byte[] buffer;
    private int position;

    public OlapLZ4MemoryDecompressedOutputStream(int decompressedLength) {
        // The caller writes exactly decompressedLength bytes; the buffer is returned whole, with
        // no trimming to what was written.
        this.buffer = new byte[decompressedLength];
    }

    @Override
    public void write(int b) {
        buffer[position++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // There is no growth: the data goes at the current position of the fixed buffer.
        System.arraycopy(b, off, buffer, position, len);
        position += len;
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
