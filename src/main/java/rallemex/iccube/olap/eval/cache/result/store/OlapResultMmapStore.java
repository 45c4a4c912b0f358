/*
 * Result store that keeps its chunks in a memory-mapped byte list backed by files in a temporary
 * directory. The directory given to the constructor is required; a fresh subdirectory is created
 * under it when the base constructor asks for the list, and creation failures surface as unchecked
 * exceptions.
 */
package rallemex.iccube.olap.eval.cache.result.store;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.fs.CdVFileSystem;
import rallemex.common.fs.CdVFileSystemTmpReason;
import rallemex.iccube.olap.facts.column.columns.OlapFactMeasureColumnId;
import rallemex.iccube.olap.facts.column.list.IOlapFactByteList;
import rallemex.iccube.olap.facts.column.memmaplist.OlapFactByteMemMapList;
import rallemex.iccube.olap.facts.column.memmaplist.OlapFactMemMapListConfiguration;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class OlapResultMmapStore extends OlapResultStore {
    public OlapResultMmapStore(@Nullable IOlapResultStoreListener listener, CdVFileSystem vfs, File tmpDirectory, boolean compressionEnabled, int bufferCount) {
        this(listener, vfs, tmpDirectory, compressionEnabled, bufferCount, DEFAULT_BUFFER_BITS, DEFAULT_CHUNK_BITS);
    }

    public OlapResultMmapStore(@Nullable IOlapResultStoreListener listener, CdVFileSystem vfs, File tmpDirectory, boolean compressionEnabled, int bufferCount, int bufferBits, int chunkBits) {
        super(listener, vfs, tmpDirectory, compressionEnabled, bufferCount, bufferBits, chunkBits);
    }

    @Override public boolean isMmap() { return true; }

    /**
     * Invoked from the base constructor, so it may use only its parameters and no fields of this
     * class.
     */
    @Override protected IOlapFactByteList createList(CdVFileSystem vfs, @Nullable File tmpDirectory, int bufferBits) {
        OlapFactMemMapListConfiguration configuration = setupListConfiguration(vfs, tmpDirectory, bufferBits);
        return OlapFactByteMemMapList.create(configuration);
    }

    private OlapFactMemMapListConfiguration setupListConfiguration(CdVFileSystem vfs, @Nullable File tmpDirectory, int bufferBits) {
        // A null directory is a caller error here, unlike in the memory store where it is
        // expected.
        if (tmpDirectory == null) {
            throw new CdProgrammingException("internal error: missing directory");
        }
        // The mapped list is configured per column, so the result cache uses a fixed synthetic
        // cube, measure group and measure identifier.
        OlapFactMeasureColumnId columnId = new OlapFactMeasureColumnId("result-cache-cube", "result-cache-measure-group", "result-cache-measure");
        try {
            // The files go in their own temporary subdirectory, tagged with the result-cache
            // reason, under the given directory.
            File resultCacheDir = vfs.createTmpDirectory(CdVFileSystemTmpReason.RESULT_CACHE, tmpDirectory);
            return new OlapFactMemMapListConfiguration(vfs, columnId, resultCacheDir, "result-cache", false, -1, bufferBits);
        } catch (IOException ex) {
            // IOException is wrapped so construction of the store fails without a checked
            // exception.
            throw new RuntimeException("could not create the result cache file", ex);
        }
    }
}
