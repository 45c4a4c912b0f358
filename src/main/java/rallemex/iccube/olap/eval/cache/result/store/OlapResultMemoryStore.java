/*
 * Result store whose chunks live in a paginated byte list held in memory, so it needs no temporary
 * directory.
 */
package rallemex.iccube.olap.eval.cache.result.store;

import rallemex.common.fs.CdVFileSystem;
import rallemex.iccube.olap.facts.column.list.IOlapFactByteList;
import rallemex.iccube.olap.facts.column.memlist.OlapFactBytePaginatedList;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class OlapResultMemoryStore extends OlapResultStore {
    public OlapResultMemoryStore(@Nullable IOlapResultStoreListener listener, CdVFileSystem vfs, boolean compressionEnabled, int bufferCount) {
        this(listener, vfs, compressionEnabled, bufferCount, DEFAULT_BUFFER_BITS, DEFAULT_CHUNK_BITS);
    }

    public OlapResultMemoryStore(@Nullable IOlapResultStoreListener listener, CdVFileSystem vfs, boolean compressionEnabled, int bufferCount, int bufferBits, int chunkBits) {
        // Passes null as the directory, which createList ignores.
        super(listener, vfs, null, compressionEnabled, bufferCount, bufferBits, chunkBits);
    }

    @Override public boolean isMemory() { return true; }

    /**
     * Called from the base constructor before this class's constructor body runs, so it relies
     * only on its arguments.
     */
    @Override protected IOlapFactByteList createList(CdVFileSystem vfs, @Nullable File tmpDirectory, int bufferBits) {
        return new OlapFactBytePaginatedList(bufferBits);
    }
}
