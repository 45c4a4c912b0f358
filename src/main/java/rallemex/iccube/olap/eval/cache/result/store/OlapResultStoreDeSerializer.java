/*
 * Holds one result's bytes as read back from the store's chunks, with the length and compression
 * flag needed to restore the original data and the optional information stored alongside it.
 */
package rallemex.iccube.olap.eval.cache.result.store;

import rallemex.iccube.olap.eval.cache.result.lz4.OlapLZ4Helper;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.Nullable;

public class OlapResultStoreDeSerializer {
    private final boolean compression;
    private final int decompressedLength;
    private final byte[] compressedResult;
    @Nullable private final OlapResultStoreInformation info;

    public OlapResultStoreDeSerializer(boolean compression, int decompressedLength, byte[] compressedResult, @Nullable OlapResultStoreInformation info) {
        this.compression = compression;
        this.decompressedLength = decompressedLength;
        this.compressedResult = compressedResult;
        this.info = info;
    }

    @Nullable public OlapResultStoreInformation getInfo() { return info; }

    /**
     * Gives the stored bytes unchanged, still compressed when compression is on.
     */
    public byte[] bytes() { return compressedResult; }

    /**
     * Decompression relies on decompressedLength matching the length recorded when the result was
     * added.
     */
    public byte[] read() throws IOException { return OlapLZ4Helper.decompress(compression, decompressedLength, compressedResult); }

    /**
     * Same as read() but writes the restored bytes to the stream instead of returning them.
     */
    public void read(OutputStream out) throws IOException { OlapLZ4Helper.decompress(out, compression, decompressedLength, compressedResult); }
}
