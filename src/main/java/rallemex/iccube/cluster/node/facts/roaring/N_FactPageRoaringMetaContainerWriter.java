/*
 * Collects, during loading, the immutable-container magic numbers written for each member of one
 * hierarchy. They are grouped by member bucket and then by bitmap key, each key holding a flat
 * list of (memberIdx, magicNumber) pairs. Callers obtain a per-member write callback through
 * getForWriteMemberMeta. toReader, callable only once, turns the collected meta into a reader,
 * merging with a previous reader if one is given.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.iccube.cluster.node.facts.N_FactPageBitmapGutsContainer;
import rallemex.iccube.cluster.node.facts.sparse.N_IntObjectHashMap;
import rallemex.iccube.cluster.shared.schema.S_SchemaDef;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.Nullable;

public class N_FactPageRoaringMetaContainerWriter {
    private final N_FactPageBitmapGutsContainer owner;
    /**
     * Maps bucket to bitmap key to pairs; toReader removes the bucket maps it consumes.
     */
    private final N_IntObjectHashMap<N_IntObjectHashMap<CdPaginatedIntList>> meta = new N_IntObjectHashMap<>();
    private final S_SchemaDef schemaDef;
    private final int hierarchyIdx;

    /**
     * -1 means no pair has been added yet.
     */
    private int maxMemberIDX = -1;
    private int minMemberIDX = Integer.MAX_VALUE;
    private int maxBitmapKey = 0;
    private boolean flushed;

    public N_FactPageRoaringMetaContainerWriter(N_FactPageBitmapGutsContainer owner, S_SchemaDef schemaDef, int hierarchyIdx) {
        this.owner = owner;
        this.schemaDef = schemaDef;
        this.hierarchyIdx = hierarchyIdx;

        this.flushed = false;
    }

    public N_FactPageRoaringMetaContainerReader toReader(ExecutorService pool, @Nullable N_FactPageRoaringMetaContainerReader existingReader) throws ExecutionException, InterruptedException {
        if (flushed) {
            throw new RuntimeException("toReader already called, hierIdx : " + hierarchyIdx);
        }

        flushed = true;
        // With nothing collected, the previous reader is reused as it is.
        if (maxMemberIDX == -1) {
            return existingReader == null ? new N_FactPageRoaringMetaContainerReader(owner, schemaDef, hierarchyIdx) : existingReader;
        }
        var newReader = new N_FactPageRoaringMetaContainerReader(owner, schemaDef, hierarchyIdx);
        newReader.addNewData(pool, meta, existingReader, maxMemberIDX);
        return newReader;
    }

    public long loadingSizeOf() {
        return meta.sizeOf(true);
    }

    public N_PointableRoaringArrayDataWriterI getForWriteMemberMeta(int memberIdx) {
        var map = meta.computeIfAbsent(owner.getBucket(memberIdx), t -> new N_IntObjectHashMap<>());
        // Callback parameters come as (magicNumber, key), which is the reverse of
        // addImmutableContainer's order.
        return (magicNumber, key) -> addImmutableContainer(map, memberIdx, key, magicNumber);
    }

    private void addImmutableContainer(N_IntObjectHashMap<CdPaginatedIntList> map, int memberIdx, char bitmapKey, int immutableMagicNumber) {
        var newKey = !map.containsKey(bitmapKey);
        var temp = newKey ? new CdPaginatedIntList(4096, 2) : map.get(bitmapKey);
        if (newKey) {
            map.put(bitmapKey, temp);
            // maxBitmapKey is tracked across all buckets, while the trimming below touches only
            // this bucket's map.
            maxBitmapKey = Math.max(bitmapKey, maxBitmapKey);
        }
        maxMemberIDX = Math.max(maxMemberIDX, memberIdx);
        minMemberIDX = Math.min(minMemberIDX, memberIdx);

        if (memberIdx == 2) {
            int i = 0;
            ++i;
        }
        temp.add(memberIdx);
        temp.add(immutableMagicNumber);
        // When a new key opens, lists for keys at least two below the largest key seen are
        // trimmed; with maxBitmapKey 10, that trims keys 0 to 8.
        if (newKey) {
            map.forEach((key, value) -> {
                if (key + 1 < maxBitmapKey) {
                    value.trimToSize();
                }
            });
        }
    }

    public boolean notContainsMember(int toMemberIdx) {
        var map = meta.get(owner.getBucket(toMemberIdx));
        if (map == null) {
            return true;
        }
        // each list holds (memberIdx, magicNumber) pairs
        for (var list : map.values()) {
            // Steps by 2 to read only the member half of each pair.
            for (int i = 0; i < list.size(); i += 2) {
                var t = list.getInt(i);
                if (t == toMemberIdx) {
                    return false;
                }
            }
        }
        return true;
    }

}
