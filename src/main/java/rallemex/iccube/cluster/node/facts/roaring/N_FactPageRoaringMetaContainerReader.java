/*
 * Per-hierarchy reader of Roaring meta, split into one mini reader per member bucket, with the
 * slot index being the owner's bucket number. Lookups route a member to its bucket's mini reader
 * and return null or false when the slot is missing or empty. The reader is filled either by
 * restore from a backup or by addNewData, which rebuilds the buckets in parallel from a writer's
 * collected meta merged with an earlier reader. The statistics methods aggregate over the non-null
 * slots.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsContainer;
import rallemex.iccube.cluster.node.facts.sparse.N_IntObjectHashMap;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;

import java.io.IOException;
import java.nio.ReadOnlyBufferException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.jetbrains.annotations.Nullable;

public class N_FactPageRoaringMetaContainerReader {
    /**
     * Shared empty map passed for buckets without new data; any put throws
     * ReadOnlyBufferException, so it stays empty across all uses.
     */
    public static final N_IntObjectHashMap<CdPaginatedIntList> EMPTY_MAP_READ_ONLY = new N_IntObjectHashMap<CdPaginatedIntList>() {
        @Override
        public CdPaginatedIntList put(int k, CdPaginatedIntList l) {
            throw new ReadOnlyBufferException();
        }
    };

    /**
     * Shallow size shared by all instances and computed once; -1 means not yet measured.
     */
    private static long SHALLOW_SIZE_OF = -1;


    private final N_FactPageBitmapGutsContainer owner;
    private final S_SchemaDef schemaDef;
    private final int hierarchyIdx;

    private N_FactPageRoaringMetaContainerMiniReader[] readers;


    public N_FactPageRoaringMetaContainerReader(N_FactPageBitmapGutsContainer owner, S_SchemaDef schemaDef, int hierarchyIdx) {
        this.owner = owner;
        this.schemaDef = schemaDef;
        this.hierarchyIdx = hierarchyIdx;

        this.readers = new N_FactPageRoaringMetaContainerMiniReader[0];
    }

    public long sizeOf() {
        var size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        size += Arrays.stream(readers).filter(Objects::nonNull).mapToLong(N_FactPageRoaringMetaContainerMiniReader::sizeOf).sum();
        return size;
    }

    public int memberCount() {
        // Maximum over the mini readers, or 0 when there are none.
        return Arrays.stream(readers).filter(Objects::nonNull).mapToInt(N_FactPageRoaringMetaContainerMiniReader::memberCount).max().orElse(0);
    }

    public int bitMapCount() {
        return Arrays.stream(readers).filter(Objects::nonNull).mapToInt(N_FactPageRoaringMetaContainerMiniReader::bitMapCount).max().orElse(0);
    }

    public int nonNullSize() {
        return Arrays.stream(readers).filter(Objects::nonNull).mapToInt(N_FactPageRoaringMetaContainerMiniReader::nonNullSize).sum();
    }

    private int endMemberIdx() {
        // Largest exclusive end over the mini readers, or -1 when there are none.
        return Arrays.stream(readers).filter(Objects::nonNull).mapToInt(N_FactPageRoaringMetaContainerMiniReader::endMemberIdx).max().orElse(-1);
    }

    public boolean hasMemberMetaForRead(int memberIdx) {
        var miniReader = getMiniReader(memberIdx);
        return miniReader != null && miniReader.hasMemberMetaForRead(memberIdx);
    }

    public N_PointableRoaringArrayDataReaderI getMemberMetaForRead(int memberIdx) {
        var miniReader = getMiniReader(memberIdx);
        return miniReader == null ? null : miniReader.getMemberMetaForRead(memberIdx);
    }


    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        // Layout: the slot count, then per slot a presence byte of 1 or 0, followed by the mini
        // reader's data when present.
        out.writeInt(readers.length);
        for (var reader : readers) {
            out.write(reader != null ? 1 : 0);
            if (reader != null) {
                reader.save(context, out);
            }
        }
    }

    public void restore(N_RestoreContext context, S_BackupInputStream in, int readersLen) throws IOException {
        var bucketSize = owner.getBucketSize();
        // readersLen -1 selects a layout with a single mini reader and no presence byte, covering
        // members [0, bucketSize).
        this.readers = new N_FactPageRoaringMetaContainerMiniReader[readersLen == -1 ? 1 : readersLen];
        for (int i = 0; i < readers.length; i++) {
            if (readersLen != -1 && in.read() != 1) {
                continue;
            }
            // Slot i covers [i * bucketSize, (i + 1) * bucketSize); for example, with bucketSize
            // 1000, slot 2 covers 2000 to 2999.
            var startBucket = i * bucketSize;
            this.readers[i] = new N_FactPageRoaringMetaContainerMiniReader(startBucket, startBucket + bucketSize);
            this.readers[i].restore(context, in, hierarchyIdx);
        }
    }


    @Override
    public String toString() {
        return "h:" + hierarchyIdx;
    }

    public void addNewData(ExecutorService pool, N_IntObjectHashMap<N_IntObjectHashMap<CdPaginatedIntList>> writerMeta, @Nullable N_FactPageRoaringMetaContainerReader existingReader, int maxMemberIdx) throws ExecutionException, InterruptedException {
        var tasks = new ArrayList<Future<N_FactPageRoaringMetaContainerMiniReader>>();
        var bucketSize = owner.getBucketSize();
        // Walks buckets up to the larger of the new maximum and the existing reader's last member,
        // so old buckets without new data are carried over. Example: bucketSize 1000, maxMemberIdx
        // 2500 and an existing end of 2000 give buckets starting at 0, 1000 and 2000, which makes
        // three tasks.
        int maxMemberIndex = Math.max(maxMemberIdx, existingReader == null ? -1 : existingReader.endMemberIdx() - 1);
        int bucketStart = 0;
        while (bucketStart <= maxMemberIndex) {
            var existingMiniReader = existingReader == null ? null : existingReader.getMiniReader(bucketStart);
            // Removing the bucket's map consumes writerMeta, so each bucket's data is handed to
            // exactly one task.
            var map = Objects.requireNonNullElse(writerMeta.remove(owner.getBucket(bucketStart)), N_FactPageRoaringMetaContainerReader.EMPTY_MAP_READ_ONLY);
            int start = bucketStart;
            int end = start + bucketSize;
            tasks.add(pool.submit(() -> {
                var emptyReader = new N_FactPageRoaringMetaContainerMiniReader(start, end);
                return emptyReader.loadWriterMeta(map, hierarchyIdx, existingMiniReader);
            }));
            bucketStart = end;
        }
        var completed = new N_FactPageRoaringMetaContainerMiniReader[tasks.size()];
        for (int i = 0; i < tasks.size(); i++) {
            var future = tasks.get(i);
            // Results are collected in submission order, so completed[i] is the bucket starting at
            // i * bucketSize. A failed task surfaces here as ExecutionException, and a task with
            // no data and no old reader yields a null slot.
            completed[i] = future.get();
        }

        // readers is replaced only after every task has finished.
        this.readers = completed;
    }

    @Nullable
    private N_FactPageRoaringMetaContainerMiniReader getMiniReader(int memberIdx) {
        var bucket = owner.getBucket(memberIdx);
        return readers != null && readers.length > bucket ? readers[bucket] : null;
    }

}
