package rallemex.iccube.olap.eval.cache.result.store;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.fs.CdVFileSystem;
import rallemex.iccube.olap.component.context.OlapEngineRequestDateTime;
import rallemex.iccube.olap.eval.cache.result.lz4.OlapLZ4Helper;
import rallemex.iccube.olap.eval.cache.result.lz4.OlapLZ4Result;
import rallemex.iccube.olap.facts.column.list.IOlapFactByteList;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

/**
 * MDX Result store.
 * <p>Store the MDX results (as a byte buffer) into fixed size chunks of an underlying byte list.
 * The storage space is limited and an eviction policy discards results when more space is needed.
 * </p>
 */
public abstract class OlapResultStore {
    /**
     * 2^20 bytes per buffer, and 2^10 bytes per chunk, giving 1024 chunks per buffer.
     */
    public final static int DEFAULT_BUFFER_BITS = 20; // allocate 1Mo at once if needed
    public final static int DEFAULT_CHUNK_BITS = 10; // chunk of 1ko

    @Nullable private final IOlapResultStoreListener listener;
    private final boolean compressionEnabled;
    private final int maxCompressedSize;
    private final IOlapFactByteList store;
    private final int chunkBits;
    private final int chunkSize;
    private final int totalAvailableChunkCount;
    private final LinkedList<Integer> availableChunks;
    private final IOlapResultStoreEvictionPolicy evictionPolicy;
    private long totalActualCompressedSize;
    private long totalActualDeCompressedSize;
    private long indexSizeOf;
    private int itemCount;
    private int evictedItemCount;

    /**
     * Implements the base store for the MDX result cache.
     *
     * @param listener                  notified when a result is removed from the store (optional)
     * @param vfs                       the virtual file system to use
     * @param tmpDirectory              the directory; not required if the underlying store is in memory
     * @param compressionEnabled        true to compress the data, false otherwise
     * @param bufferCount               the number of buffers created upfront in the underlying store
     * @param bufferBits                the quantity of space (as a power of 2) allocated at once by the underlying store
     * @param chunkBits                 the size of a chunk (as a power of 2); a result is stored into as many chunks
     *                                  as needed
     */
    protected OlapResultStore(@Nullable IOlapResultStoreListener listener, CdVFileSystem vfs, @Nullable File tmpDirectory, boolean compressionEnabled, int bufferCount, int bufferBits, int chunkBits) {
        this.listener = listener;
        this.compressionEnabled = compressionEnabled;
        this.store = createList(vfs, tmpDirectory, bufferBits);
        this.store.createZeroBuffers(bufferCount);
        this.evictionPolicy = new OlapResultDefaultStoreEvictionPolicy();
        this.chunkBits = chunkBits;
        // For example, chunkBits 10 gives 1024-byte chunks, and a 1 MiB store yields 1024 free
        // offsets.
        this.chunkSize = 1 << chunkBits;
        this.availableChunks = new LinkedList<Integer>();
        int size = store.size();
        for (int offset = 0; offset < size; offset += chunkSize) {
            availableChunks.add(offset);
        }
        this.totalAvailableChunkCount = availableChunks.size();
        this.itemCount = 0;
        this.evictedItemCount = 0;

        // compression limit and statistics
        this.maxCompressedSize = size;
        this.totalActualCompressedSize = 0;
        this.totalActualDeCompressedSize = 0;
        this.indexSizeOf = 0;
    }

    public boolean isMemory() { return false; }

    public boolean isMmap() { return false; }

    protected abstract IOlapFactByteList createList(CdVFileSystem vfs, @Nullable File tmpDirectory, int bufferBits);

    @Nullable public OlapResultStoreReference addResult(OlapResultStoreReferenceKey resultKey, OlapResultStoreSerializer resultSerializer) {
        OlapLZ4Result lz4Result;
        if (resultSerializer.isLZ4()) {
            try {
                lz4Result = OlapLZ4Helper.compress(compressionEnabled, maxCompressedSize, resultSerializer);
            } catch (IOException ex) {
                OlapLoggers.MDX_EVALUATION_RESULT_CACHE.warn("[result-cache] MDX " + requestId(resultSerializer) + "could not compress result", ex);
                return null;
            }
        } else {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                resultSerializer.write(out);
                byte[] bytes = out.toByteArray();
                lz4Result = new OlapLZ4Result(bytes.length, bytes.length, bytes);
            } catch (IOException ex) {
                OlapLoggers.MDX_EVALUATION_RESULT_CACHE.warn("[result-cache] MDX " + requestId(resultSerializer) + "could not store (uncompressed) result", ex);
                return null;
            }
        }
        // A result larger than the whole store could never fit even after evicting everything, so
        // it is skipped rather than evicting.
        if (lz4Result == null || lz4Result.getCompressedLength() > store.size()) {
            return null; // no result or the data is too large to fit in the store
        }
        byte[] compressedResultBuffer = lz4Result.getCompressedBuffer();
        int compressedResultBufferLength = lz4Result.getCompressedLength();
        // make sure we have enough chunks to store the result
        // free chunks if needed (i.e, use the eviction policy strategy)
        int requiredChunkCount = 1 + (compressedResultBufferLength - 1) / chunkSize;
        // Evicts lowest-priority results one at a time until enough chunks are free; each deletion
        // must free at least one chunk or the loop would never end.
        for (int availableChunkCount = availableChunks.size(); availableChunkCount < requiredChunkCount; availableChunkCount = availableChunks.size()) {
            if (evictionPolicy.isEmpty()) {
                throw new CdProgrammingException("internal error: could not allocate space (1)");
            }
            OlapResultStoreReference reference = evictionPolicy.getReferenceToDelete();
            if (reference == null) {
                throw new CdProgrammingException("internal error: could not allocate space (2)");
            }
            deleteResult(reference);
            evictedItemCount++;
            if (availableChunks.size() <= availableChunkCount) {
                throw new CdProgrammingException("internal error: could not allocate space (3)");
            }
        }
        int[] chunks = new int[requiredChunkCount];
        // grab enough chunks to match the data size
        for (int ii = 0; ii < chunks.length; ii++) {
            chunks[ii] = availableChunks.pop();
        }
        // store the compressed data into the chunks
        int resultPos = 0;
        for (int ii = 0; ii < chunks.length; ii++) {
            // get the chunk to store the data into
            int len = ii == chunks.length - 1 ? compressedResultBufferLength - resultPos : chunkSize;
            store.setQuick(chunks[ii], compressedResultBuffer, resultPos, len);
            resultPos += chunkSize;
        }
        // return the reference
        OlapResultStoreInformation info = resultSerializer.getInfo();
        LocalDate today = resultSerializer.getToday();
        // The reference is created only after the data is written, so it never points at unwritten
        // chunks.
        OlapResultStoreReference reference = evictionPolicy.createAndAddReference(info, today, resultKey, lz4Result.getDecompressedLength(), compressedResultBufferLength, chunks);
        itemCount++;
        totalActualCompressedSize += lz4Result.getCompressedLength();
        totalActualDeCompressedSize += lz4Result.getDecompressedLength();
        indexSizeOf += reference.sizeOf();
        OlapLoggers.MDX_EVALUATION_RESULT_CACHE.debug("[result-cache] MDX " + requestId(resultSerializer) + "result stored into cache [chunks:" + chunks.length + "]");
        return reference;
    }

    private String requestId(OlapResultStoreSerializer resultSerializer) {
        String id = resultSerializer.getRequestId();
        if (id != null) {
            return id + " ";
        }
        return "";
    }

    /**
     * Accesses to removed references are ignored, since the policy no longer holds them and would
     * throw.
     */
    public void recordReferenceAccess(OlapResultStoreReference reference) {
        if (reference.removed()) {
            return;
        }
        evictionPolicy.recordReferenceAccess(reference);
    }

    @Nullable public OlapResultStoreDeSerializer getResult(OlapResultStoreReference reference) {
        if (reference.removed()) {
            return null;
        }
        // ignore the cached result if the date has changed since the last time we evaluated the data
        // this is a simple way to handle the expiration of the results

        LocalDate today = reference.getToday();
        // The result expires when the day changes: a reference stamped with another day is deleted
        // and treated as a miss. A null day never expires.
        if (today != null && !OlapEngineRequestDateTime.today().equals(today)) {
            deleteResult(reference);
            return null;
        }
        evictionPolicy.recordReferenceAccess(reference);
        // Chunks are read back in their stored order with the same last-chunk remainder rule as
        // addResult, rebuilding the buffer byte for byte.
        byte[] compressedResult = new byte[reference.getSize()];
        int[] chunks = reference.getChunks();
        int resultPos = 0;
        for (int ii = 0; ii < chunks.length; ii++) {
            int len = ii == chunks.length - 1 ? compressedResult.length - resultPos : chunkSize;
            store.getQuick(compressedResult, resultPos, chunks[ii], len);
            resultPos += chunkSize;
        }
        return new OlapResultStoreDeSerializer(compressionEnabled, reference.getDecompressedSize(), compressedResult, reference.getInfo());
    }

    public boolean deleteResult(OlapResultStoreReference reference) { return deleteResult(reference, true); }

    /**
     * Returns false for an already removed reference, so deleting twice is harmless. Chunks are
     * pushed to the front of the free list, so they are reused first.
     */
    public boolean deleteResult(OlapResultStoreReference reference, boolean fireEvent) {
        if (reference.removed()) {
            return false;
        }
        // release the allocated chunks
        int[] chunks = reference.getChunks();
        for (int ii = 0; ii < chunks.length; ii++) {
            availableChunks.push(chunks[ii]);
        }
        // The policy must drop the reference before recordRemoval resets hit and lastUsed;
        // otherwise the TreeSet could not locate it.
        evictionPolicy.recordReferenceRemoval(reference);
        reference.recordRemoval();
        if (fireEvent && listener != null) {
            listener.onReferenceRemoved(reference);
        }
        // statistics
        itemCount--;
        totalActualCompressedSize -= reference.getSize();
        totalActualDeCompressedSize -= reference.getDecompressedSize();
        indexSizeOf -= reference.sizeOf();
        return true;
    }

    public long indexSizeOf() { return indexSizeOf; }

    public long sizeOf() { return store.sizeOf(); }

    public long sizeOfFiles() { return store.sizeOfFiles(); }

    /**
     * Percentage of chunks currently used by stored results, from 0 to 100.
     */
    public double getFillPercent() { return (double)(totalAvailableChunkCount - availableChunks.size()) / totalAvailableChunkCount * 100; }

    public double getCompressionRatio() {
        return totalActualDeCompressedSize == 0 ? 1D : (1D * totalActualCompressedSize) / totalActualDeCompressedSize;
    }

    public int getAvailableChunkCount() { return availableChunks.size(); }

    public int getItemCount() { return itemCount; }

    public int getEvictedItemCount() { return evictedItemCount; }
}
