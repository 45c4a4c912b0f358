/*
 * Abstract handle to a stored result. It holds optional context info and a date, the key the
 * result was stored under, its stored and decompressed sizes, and the chunk indices holding the
 * bytes; subclasses supply sizeOf(). recordRemoval() turns it into a tombstone that removed()
 * detects.
 */
package rallemex.iccube.olap.eval.cache.result.store;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

public abstract class OlapResultStoreReference
{
    @Nullable
    private final OlapResultStoreInformation info;

    @Nullable
    private final LocalDate today;

    private OlapResultStoreReferenceKey resultKey;

    private int decompressedSize;

    private int size;

    private int[] chunks;

    public OlapResultStoreReference(@Nullable OlapResultStoreInformation info, @Nullable LocalDate today, OlapResultStoreReferenceKey resultKey, int decompressedSize, int size, int[] chunks)
    {
        this.info = info;
        this.today = today;
        this.resultKey = resultKey;
        this.decompressedSize = decompressedSize;
        this.size = size;
        this.chunks = chunks;
    }

    @Nullable
    public OlapResultStoreInformation getInfo()
    {
        return info;
    }

    @Nullable
    public LocalDate getToday()
    {
        return today;
    }

    public OlapResultStoreReferenceKey getResultKey()
    {
        return resultKey;
    }

    public abstract long sizeOf();

    public int getDecompressedSize()
    {
        return decompressedSize;
    }

    public int getSize()
    {
        return size;
    }

    public int[] getChunks()
    {
        return chunks;
    }

    /**
     * Marks the entry as gone: both sizes become -1, and chunks and key are dropped, so
     * getChunks() and getResultKey() return null afterwards.
     */
    public void recordRemoval()
    {
        this.size = -1;
        this.decompressedSize = -1;
        this.chunks = null;

        // release the key as well
        this.resultKey = null;
    }

    /**
     * Tests only chunks, so a reference constructed with null chunks also reads as removed.
     */
    public boolean removed()
    {
        return chunks == null;
    }
}
