/*
 * Records, for one hierarchy in a batch, which level indices occur and, for each member's unique
 * hierarchy index, a BitSet of the batch rows that reference that member.
 */
package rallemex.iccube.builder.model.builders.facts.tasks;

import rallemex.iccube.olap.entity.member.OlapMember;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntObjectBiConsumer;

import java.util.BitSet;

public class N_FactPageBatchHierarchyInfo {
    final int hierarchyIdx;
    final int batchRowCount;
    final BitSet levels;
    final Int2ObjectOpenHashMap<BitSet> members;

    public N_FactPageBatchHierarchyInfo(final int hierarchyIdx, final int batchRowCount) {
        this.hierarchyIdx = hierarchyIdx;
        this.batchRowCount = batchRowCount;
        this.levels = new BitSet();
        this.members = new Int2ObjectOpenHashMap<>();
    }

    public int getHierarchyIdx() {
        return hierarchyIdx;
    }

    public BitSet getLevels() {
        return levels;
    }

    public void addLevel(final int levelIdx) {
        levels.set(levelIdx);
    }

    /**
     * Adding member index 7 at rows 0 and 3 leaves the entry 7 -> {0, 3}. batchRowCount only sizes
     * a new BitSet, which still grows for larger row indices.
     */
    public void addRow(final OlapMember member, final int batchRowIdx) {
        final int memberIdx = member.getUniqueHierarchyMemberIndex();
        BitSet memberBitSet = members.get(memberIdx);
        if (memberBitSet == null) {
            members.put(memberIdx, memberBitSet = new BitSet(batchRowCount));
        }

        memberBitSet.set(batchRowIdx);
    }

    public void forEachEntry(final IntObjectBiConsumer<? super BitSet> procedure) {
        members.forEach(procedure);
    }

    /**
     * Clears the row in every member's bitset but keeps emptied entries in the map, so
     * forEachEntry can report members that have no rows set.
     */
    public void clearRow(final int rowIndex) {
        members.values().forEach(bits -> bits.clear(rowIndex));
    }
}
