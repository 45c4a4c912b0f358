/*
 * Maps member data handler indexes to int values, treating 0 as absent, in one of two forms.
 * BitList packs values over a contiguous key range, and MapIntInt keeps a hash map. build and
 * compress pick the form with the smaller estimated byte size, with ties going to BitList in
 * compress and to the map in build. save writes a type tag first, and the static restore reads
 * that tag to pick the matching reader, so the two methods must stay in step. getValue returns 0
 * for keys that are absent or outside the stored range.
 */
package rallemex.iccube.common;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdPackedBitList;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntConsumer;

import java.io.IOException;
import java.util.function.IntBinaryOperator;
import java.util.function.IntPredicate;

import org.apache.commons.lang3.mutable.MutableInt;

public interface CdCompressedIntIntMap extends CdIntIntMapReader {
    /**
     * A map with no entries whose member range is 0 to 0.
     */
    CdCompressedIntIntMap EMPTY = new MapIntInt(-1, 0, 0);

    /**
     * Type tags written first by save and dispatched on by restore; any other tag makes restore
     * throw IOException.
     */
    int BACKUP_TYPE_BIT_LIST = -101;
    int BACKUP_TYPE_MAP = -102;


    int getBackupType();

    long sizeOf();

    int getMaxMemberIndex();

    int getValue(int idx);

    int nonNullSize();

    void save(N_BackupContext context, S_BackupOutputStream out) throws IOException;

    static CdCompressedIntIntMap restore(N_RestoreContext context, S_BackupInputStream in, int hierarchyIdx) throws IOException {
        int backupType = in.readInt();
        CdCompressedIntIntMap map;
        switch (backupType) {
            case BACKUP_TYPE_MAP: {
                map = MapIntInt.restore(context, in, hierarchyIdx);
                break;
            }
            case BACKUP_TYPE_BIT_LIST: {
                map = BitList.restore(context, in, hierarchyIdx);
                break;
            }
            default:
                throw new IOException("unexpected list type [" + backupType + "]");
        }
        return map;
    }

    /**
     * Returns the same map when it is empty or smaller than the bit-list estimate; otherwise
     * copies it into a BitList spanning minKey..maxKey.
     */
    static CdIntIntMapReader compress(CdCompressedIntIntMap.MapIntInt mapping) {
        mapping.trim();
        if (mapping.isEmpty()) {
            return mapping;
        }
        MutableInt minKey = new MutableInt(Integer.MAX_VALUE);
        MutableInt maxKey = new MutableInt(Integer.MIN_VALUE);
        MutableInt minPos = new MutableInt(Integer.MAX_VALUE);
        MutableInt maxPos = new MutableInt(Integer.MIN_VALUE);
        mapping.forEach((k, v) -> {
            minKey.setValue(Math.min(minKey.intValue(), k));
            maxKey.setValue(Math.max(maxKey.intValue(), k));
            minPos.setValue(Math.min(minPos.intValue(), v));
            maxPos.setValue(Math.max(maxPos.intValue(), v));
        });

        int minKeyV = minKey.intValue();
        int minPosV;
        // The key span, e.g. keys 10..14 with five entries gives size 5, equal to the entry count.
        // With no gaps, the value range can start at the smallest value. With gaps, it starts at 0
        // so unset keys can hold 0.
        int size = maxKey.intValue() - minKey.intValue() + 1;
        if (size == mapping.size()) {
            minPosV = minPos.intValue();
        } else {
            minPosV = 0;
        }
        long bitListSize = BitList.estimatedSizeBytes(size, minPosV, maxPos.intValue());
        long mapSize = mapping.sizeOf();
        if (mapSize < bitListSize) {
            return mapping;
        } else {
            BitList list = new BitList(-1, size, maxPos.intValue(), minPosV, minKeyV);
            mapping.forEach((k, v) -> {
                // Keys are shifted so minKeyV lands in slot 0, and memberIndexAt0 set to minKeyV
                // adds it back in getValue.
                list.set(k - minKeyV, v);
            });
            return list;
        }
    }

    /**
     * values[mm] is the value of member indexAt0 + mm. Only zeros are treated as absent, and
     * trailing zeros are left out of the bit-list length through startinPosMaxIdx. The hash map is
     * estimated at 10 bytes per non-zero entry.
     */
    static CdCompressedIntIntMap build(int hierarchyIdx, int[] values, int indexAt0) {
        int minPos = Integer.MAX_VALUE;
        int maxPos = Integer.MIN_VALUE;
        int startinPosMaxIdx = -1;
        int countNotEmpty = 0;
        for (int mm = 0; mm < values.length; mm++) {
            int sPos = values[mm];
            minPos = Math.min(sPos, minPos);
            maxPos = Math.max(sPos, maxPos);
            if (sPos != 0) {
                countNotEmpty++;
                startinPosMaxIdx = Math.max(mm, startinPosMaxIdx);
            }
        }
        long bitListSize = BitList.estimatedSizeBytes(startinPosMaxIdx + 1, minPos, maxPos);
        long setSize = countNotEmpty * 10L;
        // The bit list is chosen only if it is strictly smaller and FORCE_MAP_INT_INT is off, e.g.
        // 3 non-zero values give a map estimate of 30 bytes.
        boolean keepMapVersion = !(bitListSize < setSize && !MapIntInt.FORCE_MAP_INT_INT);
        if (keepMapVersion) {
            return CdCompressedIntIntMap.MapIntInt.build(hierarchyIdx, values, indexAt0);
        } else {
            return CdCompressedIntIntMap.BitList.build(hierarchyIdx, values, indexAt0, startinPosMaxIdx, maxPos, minPos);
        }
    }

    void forEachNotZeroValue(IntPredicate action);

    int getMinMemberIndex();

    /**
     * Slot k holds the value of member memberIndexAt0 + k.
     */
    class BitList extends CdPackedBitList implements CdCompressedIntIntMap {
        /**
         * Measured once on a one-slot instance and shared by all instances.
         */
        private static final long SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(new CdCompressedIntIntMap.BitList(0, 1, 0, 0, 0));
        private final int memberIndexAt0;

        public BitList(int hierarchyIdx, int count, int maxPos, int minPos, int memberIndexAt0) {
            super(count, minPos, maxPos);
            this.memberIndexAt0 = memberIndexAt0;
        }

        BitList(int hierarchyIdx, int minValue, int memberIndexAt0, long[] data, int bitWidth, int size) {
            super(data, minValue, bitWidth, size);
            this.memberIndexAt0 = memberIndexAt0;
        }

        @Override
        public int getMaxMemberIndex() {
            // The result is one past the last stored member, e.g. start 5 with 3 slots covers 5..7
            // and returns 8. The <= loops below read 0 there from getValue.
            return memberIndexAt0 + size();
        }

        @Override
        public int getMinMemberIndex() {
            return memberIndexAt0;
        }

        @Override
        public long sizeOf() {
            return SHALLOW_SIZE_OF + CdRamUsageEstimator.sizeOf(data);
        }

        @Override
        public int getBackupType() {
            return BACKUP_TYPE_BIT_LIST;
        }

        @Override
        public int nonNullSize() {
            int count = 0;
            int max = getMaxMemberIndex();
            for (int mm = memberIndexAt0; mm <= max; mm++) {
                int pos = getValue(mm);
                if (pos != 0) {
                    count++;
                }
            }
            return count;
        }

        @Override
        public int getValue(int idx) { // Member dataHandlerIdx
            // Indexes below memberIndexAt0 or past the stored slots read as 0.
            if (idx >= memberIndexAt0 && (idx - memberIndexAt0) < super.size()) {
                return super.getInt(idx - memberIndexAt0);
            } else {
                return 0;
            }
        }

        @Override
        public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
            // The field order must match BitList.restore, which runs after the interface restore
            // has consumed the type tag.
            out.writeInt(getBackupType());
            out.writeInt(memberIndexAt0);
            out.writeInt(data.length);
            out.writeLongs(data);
            out.writeInt(minValue);
            out.writeInt(bitWidth);
            out.writeInt(size);
        }

        @Override
        public void forEachNotZeroValue(IntPredicate action) {
            int max = getMaxMemberIndex();
            for (int mm = memberIndexAt0; mm <= max; mm++) {
                int pos = getValue(mm);
                if (pos != 0) {
                    // The predicate's result is ignored, so iteration never stops early.
                    action.test(mm);
                }
            }
        }

        public void forEachNotZeroKeyValue(IntBinaryOperator action) {
            int max = getMaxMemberIndex();
            for (int mm = memberIndexAt0; mm <= max; mm++) {
                int pos = getValue(mm);
                if (pos != 0) {
                    action.applyAsInt(mm, pos);
                }
            }
        }

        static CdCompressedIntIntMap.BitList restore(N_RestoreContext context, S_BackupInputStream in, int hierarchyIdx) throws IOException {
            int memberIndexAt0 = in.readInt();
            long[] data = new long[in.readInt()];
            in.readLongs(data);
            int minValue = in.readInt();
            int bitWidth = in.readInt();
            int size = in.readInt();
            return new CdCompressedIntIntMap.BitList(hierarchyIdx, minValue, memberIndexAt0, data, bitWidth, size);
        }

        public static CdCompressedIntIntMap.BitList build(int hierarchyIdx, int[] startingPos, int memberIndexAt0, int startinPosMaxIdx, int maxPos, int minPos) {
            // The constructor takes maxPos before minPos, unlike the superclass call it forwards
            // to.
            CdCompressedIntIntMap.BitList positions = new CdCompressedIntIntMap.BitList(hierarchyIdx, startinPosMaxIdx + 1, maxPos, minPos, memberIndexAt0);
            for (int mm = 0; mm <= startinPosMaxIdx; mm++) {
                int sPos = startingPos[mm];
                // Zero values are skipped when minPos is 0; with a non-zero minimum every slot is
                // written.
                if (minPos != 0 || sPos != 0) {
                    positions.set(mm, sPos);
                }
            }
            return positions;
        }
    }

    class MapIntInt extends Int2IntOpenHashMap implements CdCompressedIntIntMap {
        /**
         * Global switch: when true, build keeps the hash map whatever the size estimates say.
         */
        public static boolean FORCE_MAP_INT_INT = false;
        /**
         * The shallow size is computed by the first sizeOf call and shared by all instances, with
         * -1 meaning not yet measured.
         */
        private static long SHALLOW_SIZE_OF = -1L;
        private final int memberIndexAt0;
        private final int maxMemberIdx;

        public MapIntInt() {
            super();
            this.memberIndexAt0 = 0;
            this.maxMemberIdx = 0;
        }

        public MapIntInt(int hierarchyIdx, int memberIndexAt0, int maxMemberIdx) {
            super();
            this.memberIndexAt0 = memberIndexAt0;
            this.maxMemberIdx = maxMemberIdx;
            // Rejects a range whose start exceeds its end; MapIntInt.build on an empty array hits
            // this.
            if (getMinMemberIndex() > getMaxMemberIndex()) {
                throw new RuntimeException("internal error : min:" + getMinMemberIndex() + " max:" + getMaxMemberIndex());
            }
        }

        @Override
        public int getMaxMemberIndex() {
            return maxMemberIdx;
        }

        @Override
        public int getMinMemberIndex() {
            return memberIndexAt0;
        }

        /**
         * Also drops the lazily created entry, key and value views, so they are no longer held.
         */
        @Override
        public boolean trim() {
            var ret = super.trim();
            entries = null;
            keys = null;
            values = null;
            return ret;
        }

        @Override
        public int getBackupType() {
            return BACKUP_TYPE_MAP;
        }

        @Override
        public long sizeOf() {
            // The estimate adds the key and value arrays plus the shallow size of any view still
            // held.
            long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
            return size + CdRamUsageEstimator.sizeOf(key) + CdRamUsageEstimator.sizeOf(value) +
                    CdRamUsageEstimator.shallowSizeOf(entries) + CdRamUsageEstimator.shallowSizeOf(keys) + CdRamUsageEstimator.shallowSizeOf(values);
        }

        @Override
        public int nonNullSize() {
            // Counts stored entries; build stores no zero values.
            return size();
        }

        @Override
        public int getValue(int idx) {
            return get(idx);
        }

        @Override
        public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
            out.writeInt(getBackupType());
            out.writeInt(memberIndexAt0);
            out.writeInt(maxMemberIdx);
            out.writeInt(size());

            // The lambda cannot throw the checked IOException, so it is wrapped in a
            // RuntimeException.
            forEach((key, value) -> {
                try {
                    out.writeInt(key);
                    out.writeInt(value);
                } catch (IOException ex) {
                    throw new RuntimeException("IO error while creating the backup", ex);
                }
            });
        }

        @Override
        public void forEachNotZeroValue(IntPredicate action) {
            // Visits every stored key whatever its value and ignores the predicate's result.
            keySet().forEach((IntConsumer) action::test);
        }

        static CdCompressedIntIntMap.MapIntInt restore(N_RestoreContext context, S_BackupInputStream in, int hierarchyIdx) throws IOException {
            int memberIndexAt0 = in.readInt();
            int maxMemberIdx = in.readInt();
            // Reads fields in the order save writes them, after the type tag.
            CdCompressedIntIntMap.MapIntInt positions = new CdCompressedIntIntMap.MapIntInt(hierarchyIdx, memberIndexAt0, maxMemberIdx);
            int size = in.readInt();
            for (int mm = 0; mm < size; mm++) {
                positions.put(in.readInt(), in.readInt());
            }
            return positions;
        }

        public static CdCompressedIntIntMap.MapIntInt build(int hierarchyIdx, int[] startingPos, int memberIndexAt0) {
            // The range is inclusive, e.g. start 10 with 4 values spans 10..13; zero values are
            // not stored.
            CdCompressedIntIntMap.MapIntInt positions = new CdCompressedIntIntMap.MapIntInt(hierarchyIdx, memberIndexAt0, memberIndexAt0 + startingPos.length - 1);
            for (int mm = 0; mm < startingPos.length; mm++) {
                int sPos = startingPos[mm];
                if (sPos != 0) {
                    positions.put(mm + memberIndexAt0, sPos);
                }
            }
            positions.trim();
            return positions;
        }
    }

}
