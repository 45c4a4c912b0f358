package rallemex.iccube.olap.eval.cache.result.lz4;

import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreSerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jpountz.lz4.LZ4BlockInputStream;
import net.jpountz.lz4.LZ4BlockOutputStream;
import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import org.jetbrains.annotations.Nullable;

/**
 * Serializes results to bytes, LZ4 block compressed or raw, and restores them.
 */
public abstract class OlapLZ4Helper {
    /**
     * Result compression.
     *
     * @param compression      Is compression enabled.
     * @param maxResultSize    If compressed result size is over this, it is not filled.
     * @param resultSerializer result serializer.
     * @return compressed result ; NULL if maxResultSize limit has been reached when serializing result.
     * @throws java.io.IOException
     */
    @Nullable
    public static OlapLZ4Result compress(boolean compression, int maxResultSize, OlapResultStoreSerializer resultSerializer)
            throws IOException {
        // Size before compression, needed later to allocate the exact decompression buffer.
        int decompressedResultSize;

        OlapLZ4CompressedOutputStream compressed = new OlapLZ4CompressedOutputStream(maxResultSize);

        if (compression) {

            // LZ4 Blocks

            int blockSize = 64 * 1024;
            // 64 KB LZ4 blocks from the fastest available implementation; decompress reads them
            // back with the matching block input stream.
            LZ4Compressor compressor = LZ4Factory.fastestInstance().fastCompressor();

            LZ4BlockOutputStream lz4out = new LZ4BlockOutputStream(compressed, blockSize, compressor);
            // Counts bytes as the serializer writes them, because after compression the raw size
            // can no longer be read from the output.
            OlapLZ4SizeCalculatorOutputStream sizeOut = new OlapLZ4SizeCalculatorOutputStream(lz4out);
            resultSerializer.write(sizeOut);
            // Flush
            sizeOut.flush();
            // Closing the LZ4 stream writes its last block; without it the stored bytes would be
            // incomplete and any overflow could go undetected.
            sizeOut.close();

            decompressedResultSize = sizeOut.getSize();

        } else {

            // No compression

            resultSerializer.write(compressed);
            // Flush
            compressed.flush();
            compressed.close();

            // With no compression the stored length and the raw length are the same.
            decompressedResultSize = compressed.size();
        }

        // The size limit is checked only after the full write, so a result that grows too big is
        // rejected whole and never stored in part.
        if (compressed.isMaxSizeReached()) {
            return null; // Result too big.
        }

        // The buffer may be longer than the data; only the first compressedResultLen bytes count.
        byte[] compressedResult = compressed.buffer();
        int compressedResultLen = compressed.size();

        return new OlapLZ4Result(decompressedResultSize, compressedResultLen, compressedResult);
    }

    /**
     * Result decompression.
     *
     * @param compression        Is compression enabled.
     * @param decompressedLength length of decompressed result.
     * @param compressedResult   compressed result stream (size equals to compressed size).
     * @return result decompressed.
     * @throws java.io.IOException
     */
    public static byte[] decompress(boolean compression, int decompressedLength, byte[] compressedResult)
            throws IOException {
        byte[] decompressed;

        // Uncompressed input is returned as it is, so the caller gets the same array it passed in.
        if (!compression) {
            return compressedResult;
        }

        // Output decompressed result
        OlapLZ4MemoryDecompressedOutputStream out = new OlapLZ4MemoryDecompressedOutputStream(decompressedLength);
        // The inner call is told compression is on because the uncompressed case has already
        // returned.
        decompress(out, true, decompressedLength, compressedResult);
        // Close output
        out.close();
        decompressed = out.getBuffer();

        return decompressed;
    }

    /**
     * Result decompression.
     *
     * @param out                output where result is written.
     * @param compression        Is compression enabled.
     * @param decompressedLength length of decompressed result.
     * @param compressedResult   compressed result stream (size equals to compressed size).
     * @throws java.io.IOException
     */
    public static void decompress(OutputStream out, boolean compression, int decompressedLength, byte[] compressedResult)
            throws IOException {

        // compressedResult must hold exactly the stored bytes, because the whole array is read.
        ByteArrayInputStream compressed = new ByteArrayInputStream(compressedResult);

        InputStream in;
        if (compression) {
            LZ4FastDecompressor decompressor = LZ4Factory.fastestInstance().fastDecompressor();
            in = new LZ4BlockInputStream(compressed, decompressor);
        } else {
            in = compressed;
        }

        // Copies in 64 KB chunks until end of stream, so memory use stays fixed whatever the
        // result size.
        byte[] buffer = new byte[64 * 1024];

        int count;
        while (-1 != (count = in.read(buffer))) {
            out.write(buffer, 0, count);
        }

        // Close stream ...
        in.close();

        // Flush
        out.flush();
    }

}
