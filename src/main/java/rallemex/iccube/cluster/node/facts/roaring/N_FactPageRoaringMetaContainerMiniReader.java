/*
 * Holds the Roaring meta of one bucket of members, [start, end), as a single byte buffer plus a
 * map from each member's offset within the bucket to its record's position, where position 0 means
 * no meta. Each record is a little-endian char count n, then n char bitmap keys, then n int magic
 * numbers. loadWriterMeta builds a new buffer by copying untouched records from the previous
 * reader and writing merged records for members with new data. getMemberMetaForRead hands out
 * factories pointing into that buffer, and save/restore write the map followed by the buffer
 * length and bytes.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.common.collection.CdPair;
import rallemex.common.collection.TCharArrayList;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.common.CdCompressedIntIntMap;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.IntPredicate;

import org.jetbrains.annotations.Nullable;

/**
 * A sub cluster of {@link N_FactPageRoaringMetaContainerReader}
 * <p>
 * Holds the meta of the members of one bucket [miniReaderMemberIdxStart, miniReaderMemberMemberIdxEnd) in a single buffer.
 */
public class N_FactPageRoaringMetaContainerMiniReader {

    /**
     * Shallow size shared by all instances and computed once; -1 means not yet measured.
     */
    private static long SHALLOW_SIZE_OF = -1;

    private final int miniReaderMemberIdxStart;
    private final int miniReaderMemberMemberIdxEnd;

    /**
     * Keyed by member index minus miniReaderMemberIdxStart; the value is the record start in
     * buffer, or 0 for members without meta.
     */
    private CdCompressedIntIntMap bufferPositions;
    private byte[] buffer;

    public N_FactPageRoaringMetaContainerMiniReader(int miniReaderMemberIdxStart, int miniReaderMemberMemberIdxEnd) {
        this.miniReaderMemberIdxStart = miniReaderMemberIdxStart;
        this.miniReaderMemberMemberIdxEnd = miniReaderMemberMemberIdxEnd;
    }

    /**
     * Needs bufferPositions and buffer to have been set by restore or by a loadWriterMeta that
     * returned this reader.
     */
    public long sizeOf() {
        var size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        size += bufferPositions.sizeOf();
        size += CdRamUsageEstimator.sizeOf(buffer);
        return size;
    }

    public int memberCount() {
        return bufferPositions.getMaxMemberIndex();
    }

    public int bitMapCount() {
        return bufferPositions.getMaxMemberIndex();
    }

    public int nonNullSize() {
        return bufferPositions.nonNullSize();
    }

    public int endMemberIdx() {
        return miniReaderMemberMemberIdxEnd;
    }

    public boolean hasMemberMetaForRead(int memberIdx) {
        // Takes an absolute member index: for example, member 1005 in a bucket starting at 1000
        // looks up offset 5.
        return bufferPositions.getValue(memberIdx - miniReaderMemberIdxStart) != 0;
    }

    public N_PointableRoaringArrayDataReaderI getMemberMetaForRead(int memberIdx) {
        var startPos = bufferPositions.getValue(memberIdx - miniReaderMemberIdxStart);
        if (startPos == 0) {
            return null;
        }

        // The start position and entry count are fixed now, but the returned factory reads the
        // buffer field when create is called. It builds the plain reader when no mapped container
        // is given, otherwise the variant combining this record with that container.
        var size = getSize(startPos);
        return (iContainers, mContainer) -> {
            if (mContainer == null) {
                return new N_PointableRoaringBufferI(this, memberIdx, iContainers, buffer, startPos, size);
            } else {
                return new N_PointableRoaringBufferIM(iContainers, buffer, startPos, size, mContainer);
            }
        };
    }

    public char getSize(int startPos) {
        return N_RoaringMetaUtils.getSize(buffer, startPos);
    }

    /**
     * restore must read these back in the same order: positions map, then buffer length, then
     * buffer bytes.
     */
    public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        this.bufferPositions.save(context, out);
        out.writeInt(this.buffer.length);
        out.writeBytes(this.buffer);
    }

    public void restore(N_RestoreContext context, S_BackupInputStream in, int hierarchyIdx) throws IOException {
        this.bufferPositions = CdCompressedIntIntMap.restore(context, in, hierarchyIdx);
        this.buffer = new byte[in.readInt()];
        in.readBytes(this.buffer);
    }

    /**
     * Unlike the public lookups, memberIdx here is already relative to the bucket start. Copies
     * the member's whole record unchanged, or returns false if it has none.
     */
    private boolean write(ByteArrayOutputStream baos, int memberIdx) {
        var startPos = bufferPositions.getValue(memberIdx);
        if (startPos == 0) {
            return false;
        }
        var size = getSize(startPos);
        // Converts the entry count into the record's length in bytes, which bounds the copy.
        var bufferSize = N_RoaringMetaUtils.getSize(size);
        baos.write(this.buffer, startPos, bufferSize);
        return true;
    }

    /**
     * Visits relative indices from the map's minimum to its maximum inclusive, including ones
     * without a record, and stops early if the callback returns false.
     */
    private void forEach(IntPredicate callback) {
        int maxIndex = bufferPositions.getMaxMemberIndex();
        for (int i = bufferPositions.getMinMemberIndex(); i <= maxIndex; i++) {
            if (!callback.test(i)) {
                return;
            }
        }
    }

    /**
     * Little-endian: 0x11223344 is written as 0x44, 0x33, 0x22, 0x11.
     */
    private static void writeInt(ByteArrayOutputStream baos, int value) {
        baos.write(value & 0xFF);
        baos.write(value >> 8 & 0xFF);
        baos.write(value >> 16 & 0xFF);
        baos.write(value >> 24 & 0xFF);
    }

    /**
     * Writes the low two bytes little-endian, so 0x1234 becomes 0x34, 0x12.
     */
    private static void writeChar(ByteArrayOutputStream baos, int value) {
        baos.write(value & 0xFF);
        baos.write(value >> 8 & 0xFF);
    }

    @Nullable
    N_FactPageRoaringMetaContainerMiniReader loadWriterMeta(Int2ObjectOpenHashMap<CdPaginatedIntList> clean, int hierarchyIdx, @Nullable N_FactPageRoaringMetaContainerMiniReader existingReader) {
        var metaData = new Int2ObjectOpenHashMap<CdPair<TCharArrayList, IntArrayList>>();
        int[] keysInClean = clean.keySet().toIntArray();
        // Sorting the keys makes each member's new keys get appended in ascending key order.
        Arrays.sort(keysInClean);

        int _minMemberIDX = Integer.MAX_VALUE;
        int _maxMemberIdx = Integer.MIN_VALUE;
        for (int key : keysInClean) {
            var chain = clean.get(key);
            for (int i = 0; i < chain.size(); ) {
                int memberIdx = chain.getInt(i++);
                int magicNumber = chain.getInt(i);
                var memberIdxInMini = memberIdx - miniReaderMemberIdxStart;
                _minMemberIDX = Math.min(memberIdxInMini, _minMemberIDX);
                _maxMemberIdx = Math.max(memberIdxInMini, _maxMemberIdx);

                if (memberIdx < miniReaderMemberIdxStart || memberIdx >= miniReaderMemberMemberIdxEnd) {
                    throw new RuntimeException("Out of bounds : " + memberIdx + " start : " + miniReaderMemberIdxStart + ", end : " + miniReaderMemberMemberIdxEnd + ", hierIdx : " + hierarchyIdx);
                }

                // Groups the pairs per relative member so that each member gets exactly one
                // record.
                var res = metaData.computeIfAbsent(memberIdxInMini, i1 -> new CdPair<>(new TCharArrayList(), new IntArrayList()));
                res.fst.add((char) key);
                res.snd.add(magicNumber);
                i++;
            }
        }
        if (metaData.isEmpty()) {
            return existingReader;
        }
        // The new positions array must cover both the old and the new member ranges, so untouched
        // old records keep a slot.
        int minMemberIdx = Math.min(_minMemberIDX, existingReader == null ? Integer.MAX_VALUE : existingReader.bufferPositions.getMinMemberIndex());
        int maxMemberIdx = Math.max(_maxMemberIdx, existingReader == null ? Integer.MIN_VALUE : existingReader.bufferPositions.getMaxMemberIndex());
        var baos = new ByteArrayOutputStream();
        var startingPos = new int[maxMemberIdx - minMemberIdx + 1];
        // leading byte so that no member starts at position 0 (0 means "no meta")
        baos.write(33);
        // Members with new data are skipped here because their old entries are merged into the
        // rewritten record below.
        if (existingReader != null) {
            existingReader.forEach(memberIdx1 -> {
                if (!metaData.containsKey(memberIdx1)) {
                    var initSize = baos.size();
                    if (existingReader.write(baos, memberIdx1)) {
                        startingPos[memberIdx1 - minMemberIdx] = initSize;
                    }
                }
                return true;
            });
        }
        for (int memberIdx = minMemberIdx; memberIdx <= maxMemberIdx; memberIdx++) {
            var pair = metaData.get(memberIdx);
            if (pair == null) {
                continue;
            }
            var keys = pair.fst;
            var magicNumbers = pair.snd;

            var size = keys.size();
            N_PointableRoaringBufferI roaringBuffer = null;
            if (existingReader != null) {
                // Converts the relative index back to absolute for the public lookup; the cast
                // relies on create(null, null) choosing the plain variant.
                var b = existingReader.getMemberMetaForRead(memberIdx + miniReaderMemberIdxStart);
                roaringBuffer = b == null ? null : (N_PointableRoaringBufferI) b.create(null, null);
            }
            startingPos[memberIdx - minMemberIdx] = baos.size();

            var roaringSize = roaringBuffer == null ? 0 : roaringBuffer.size();
            // Merged record: old keys then new keys, then old magic numbers then new ones, in the
            // same order so the i-th key pairs with the i-th magic number. Example: old keys 1 and
            // 5 plus new key 7 give count 3, then 6 bytes of keys and 12 bytes of magic numbers,
            // 20 bytes in all.
            writeChar(baos, roaringSize + size);
            for (int i = 0; i < roaringSize; i++) {
                char key = roaringBuffer.getKey(i);
                writeChar(baos, key);
            }
            for (int i = 0; i < keys.size(); i++) {
                char key = keys.get(i);
                writeChar(baos, key);
            }

            for (int i = 0; i < roaringSize; i++) {
                int key = roaringBuffer.getMagicNumber(i);
                writeInt(baos, key);
            }
            for (int i = 0; i < magicNumbers.size(); i++) {
                int key = magicNumbers.getInt(i);
                writeInt(baos, key);
            }
        }

        // Offsets never assigned stay 0 in startingPos, which the map reads as no meta.
        this.bufferPositions = CdCompressedIntIntMap.build(hierarchyIdx, startingPos, minMemberIdx);
        this.buffer = baos.toByteArray();
        return this;
    }

}
