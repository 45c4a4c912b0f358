package rallemex.iccube.cluster.node.facts.roaring.mmap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Read-only memory mapping of a whole file, over 2 GB too: the file is mapped in chunks of 1 GB,
 * each one reaching 64 KB into the next, so that a read of up to 64 KB starting in a chunk lies
 * in that chunk's mapping.
 */
class N_MappedFile {
    private static final long CHUNK = 1L << 30;
    private static final long OVERLAP = 1L << 16;

    private final MappedByteBuffer[] chunks;
    private final long size;

    N_MappedFile(FileChannel fileChannel) throws IOException {
        this.size = fileChannel.size();
        // Rounds up: a 2.5 GB file gives 3 chunks, and an empty file gives none.
        this.chunks = new MappedByteBuffer[(int) ((size + CHUNK - 1) / CHUNK)];
        for (int ii = 0; ii < chunks.length; ii++) {
            long start = ii * CHUNK;
            // The last chunk stops at the file's end, so a chunk has the 64 KB overlap only when
            // another chunk follows it.
            chunks[ii] = fileChannel.map(FileChannel.MapMode.READ_ONLY, start, Math.min(size - start, CHUNK + OVERLAP));
        }
    }

    long byteSize() {
        return size;
    }

    byte get(long pos) {
        // pos % CHUNK is below 1 GB, so the int casts are exact.
        return chunks[(int) (pos / CHUNK)].get((int) (pos % CHUNK));
    }

    /**
     * The length must not exceed 64 KB.
     */
    ByteBuffer slice(long pos, int length) {
        return chunks[(int) (pos / CHUNK)].slice((int) (pos % CHUNK), length);
    }
}
