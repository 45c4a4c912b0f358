/*
 * Holds, in final fields, what compression returns: the length before compression, the compressed
 * length and the buffer with the compressed bytes.
 */
package rallemex.iccube.olap.eval.cache.result.lz4;

public class OlapLZ4Result {
    private final int decompressedLength;
    private final int compressedLength;
    private final byte[] compressedBuffer;

    public OlapLZ4Result(int decompressedLength, int compressedLength, byte[] compressedBuffer) {
        this.decompressedLength = decompressedLength;
        this.compressedLength = compressedLength;
        this.compressedBuffer = compressedBuffer;
    }

    public int getDecompressedLength() {
        return decompressedLength;
    }

    public int getCompressedLength() {
        return compressedLength;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show through.
     */
    public byte[] getCompressedBuffer() {
        return compressedBuffer;
    }
}
