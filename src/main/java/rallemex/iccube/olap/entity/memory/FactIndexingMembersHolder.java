/*
 * Maps each member's data-handler index to the data-handler index of its fact-indexing member,
 * using one int-to-int map per fact level. levels and mapReaders are parallel arrays, and stored
 * values are shifted by one so that 0 means no mapping. build fills the maps from a visit over all
 * members, then compresses them. getFactMember returns the match from the first level that has
 * one. During incremental loads, added members and removed indexes are queued; onNewMembers
 * applies them and may return a new holder, so callers must keep the returned instance.
 */
package rallemex.iccube.olap.entity.memory;

import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdArrays;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.common.CdCompressedIntIntMap;
import rallemex.iccube.common.CdCompressedIntIntMap.MapIntInt;
import rallemex.iccube.common.CdIntIntMapReader;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

import static rallemex.iccube.common.CdCompressedIntIntMap.compress;

public class FactIndexingMembersHolder {
    private static long SHALLOW_SIZE_OF = -1L;
    /**
     * Entry i of levels belongs with entry i of mapReaders.
     */
    private final OlapLevel[] levels;
    private final CdIntIntMapReader[] mapReaders;
    // Following are final when processing is finished
    private @Nullable ArrayList<OlapMember> members;
    /**
     * Queued data-handler indexes whose mappings must be dropped; onNewMembers applies them and
     * then resets the list.
     */
    private IntArrayList removedMembers = new IntArrayList();

    public FactIndexingMembersHolder(OlapLevel[] levels) {
        // Every reader slot starts as null and is filled by addMap.
        this(levels, new CdIntIntMapReader[levels.length]);
    }

    public FactIndexingMembersHolder(OlapLevel[] aLevel, CdIntIntMapReader[] aMapReaders) {
        this.levels = aLevel;
        this.mapReaders = aMapReaders;
    }

    public long sizeOf(boolean ignoreCdArraysSize) {
        // The result is the cached shallow size plus each reader's own size, so all slots must be
        // filled before this is called.
        long size = SHALLOW_SIZE_OF != -1L
                ? SHALLOW_SIZE_OF
                : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        for (CdIntIntMapReader mapReader : mapReaders) {
            size += mapReader.sizeOf();
        }
        return size;
    }

    // == Building
    public static FactIndexingMembersHolder build(CdAction<CdAction<OlapMember>> forEachMember) {
        // Groups mappings by the level of the fact-indexing member, not by the level of the member
        // itself.
        Map<OlapLevel, CdCompressedIntIntMap.MapIntInt> fIndexing =
                new HashMap<>();
        forEachMember.apply(
                member -> {
                    // Members without a defined fact-indexing member add nothing, so a level
                    // appears only if at least one member maps into it.
                    OlapMember fMember = member.getDefinedFactIndexingMember();
                    if (fMember != null) {
                        MapIntInt m = fIndexing.computeIfAbsent(fMember.getLevel(), (Function<OlapLevel, MapIntInt>) l -> new MapIntInt());
                        putInMap(m, member, fMember);
                    }
                }
        );
        // Level order follows the HashMap key set; index i then ties each level to its compressed
        // map.
        OlapLevel[] fIndexingLevels =
                fIndexing.keySet().toArray(new OlapLevel[0]);
        FactIndexingMembersHolder fmembers =
                new FactIndexingMembersHolder(fIndexingLevels);
        for (int i = 0; i < fIndexingLevels.length; i++) {
            OlapLevel level = fIndexingLevels[i];
            CdCompressedIntIntMap.MapIntInt mapping =
                    fIndexing.get(level);
            fmembers.addMap(i, compress(mapping));
        }
        return fmembers;
    }

    /**
     * Example: a fact member at data-handler index 0 is stored as 1, and getFactMember subtracts
     * the 1 again.
     */
    private static void putInMap(MapIntInt m, OlapMember member, OlapMember fMember) {
        // fMember.getDataHandlerIdx() + 1 because 0 MUST be kept to stand for "no key"
        m.put(
                member.getDataHandlerIdx(), fMember.getDataHandlerIdx() + 1
        );
    }

    private void addMap(int i, CdIntIntMapReader compress) {
        mapReaders[i] = compress;
    }

    @Nullable
    public OlapMember getFactMember(int dataHandlerIdx) {
        for (int i = 0; i < levels.length; i++) {
            CdIntIntMapReader map = mapReaders[i];
            // A value of 0 means this level has no mapping for the index, so the search moves on
            // to the next level.
            int fDataHandlerIndex = map.getValue(dataHandlerIdx);
            if (fDataHandlerIndex != 0) {
                // Example: a stored value of 5 returns member 4 of that level's data handler.
                // Later levels are not checked.
                return levels[i].getDataHandler().getMember(fDataHandlerIndex - 1);
            }
        }
        return null;
    }

    // == Loading new members
    public void addIncrementalLoadMember(OlapMember member) {
        // The list is created only when needed; null means no added members are waiting.
        if (members == null) {
            members = new ArrayList<>();
        }
        members.add(member);
    }

    public void removeFactIndexingMember(int dataHandlerIdx) {
        this.removedMembers.add(dataHandlerIdx);
    }

    /**
     * Called each time there are newly loaded or removed members.
     * It determines the ones having fact indexing and updates all the maps,
     * then compresses them back to save RAM.
     * Returns a new FactIndexingMembersHolder when new fact levels appear, otherwise this instance.
     */
    public FactIndexingMembersHolder onNewMembers() {
        // With nothing queued, the maps are left compressed and untouched.
        if (members == null && removedMembers.isEmpty()) {
            return this;
        }
        List<OlapMember> membersWithFact =
                members == null
                        ? Collections.emptyList()
                        : members
                        .stream()
                        .filter(m -> m.getDefinedFactIndexingMember() != null)
                        .toList()
                ;
        // The queue is cleared even when none of the added members has a fact-indexing member.
        members = null;
        if (membersWithFact.isEmpty() && removedMembers.isEmpty()) {
            return this;
        }
        List<OlapLevel> memberFactLevels =
                membersWithFact
                        .stream().map(me -> me.getFactIndexingMember().getLevel())
                        .toList();
        List<OlapLevel> newFactLevels =
                memberFactLevels.stream()
                        .filter(l -> !CdArrays.contains(l, this.levels))
                        .toList();
        FactIndexingMembersHolder fim = this;
        // New fact levels require a new holder with longer arrays; otherwise this holder is
        // updated in place.
        if (!newFactLevels.isEmpty()) {
            fim = onNewLevels(newFactLevels);
        }
        // convert them to editable
        for (int i = 0; i < fim.mapReaders.length; i++) {
            CdIntIntMapReader reader = fim.mapReaders[i];
            // Only BitList readers are expanded here; the later casts expect every slot to then
            // hold a MapIntInt, as the new slots from onNewLevels already do.
            if (reader instanceof CdCompressedIntIntMap.BitList bitList) {
                // Create the exploitable one
                CdCompressedIntIntMap.MapIntInt map = new CdCompressedIntIntMap.MapIntInt();
                bitList.forEachNotZeroKeyValue(map::put);
                fim.mapReaders[i] = map;
            }
        }
        // Deal with Removed
        final FactIndexingMembersHolder holder = fim;
        // Removals run before additions, so an index that is removed and re-added in the same
        // batch keeps its new mapping.
        this.removedMembers.forEach(dataHandlerIdx -> {
            for (int i = 0; i < holder.mapReaders.length; i++) {
                MapIntInt mapReader = (MapIntInt) holder.mapReaders[i];
                mapReader.remove(dataHandlerIdx);
            }
        });
        // The removal queue is reset on this instance, even when a new holder is returned.
        this.removedMembers = new IntArrayList();
        membersWithFact.forEach(
                member -> {
                    OlapMember fMember = member.getDefinedFactIndexingMember();
                    // The fact level is found in holder.levels, which by now includes any levels
                    // added by onNewLevels.
                    int index = CdArrays.indexOf(holder.levels, fMember.getLevel());
                    putInMap((MapIntInt) holder.mapReaders[index], member, fMember);
                }
        );
        // Compress them back to save RAM
        for (int i = 0; i < fim.mapReaders.length; i++) {
            // Every map is compressed again, so between batches all readers are in compressed
            // form.
            fim.mapReaders[i] = compress((MapIntInt) fim.mapReaders[i]);
        }
        return fim;
    }

    private FactIndexingMembersHolder onNewLevels(List<OlapLevel> newFactLevels) {
        // Existing levels and readers keep their indexes, and new levels are added at the end with
        // empty editable maps; for example, 2 old levels plus 1 new one gives arrays of length 3,
        // with the new level at index 2.
        OlapLevel[] aLevel = new OlapLevel[this.levels.length + newFactLevels.size()];
        CdIntIntMapReader[] aReaders = new CdIntIntMapReader[aLevel.length];
        System.arraycopy(this.levels, 0, aLevel, 0, this.levels.length);
        System.arraycopy(this.mapReaders, 0, aReaders, 0, this.levels.length);

        for (int i = this.levels.length, j = 0; i < aLevel.length; i++, j++) {
            aLevel[i] = newFactLevels.get(j);
            aReaders[i] = new CdCompressedIntIntMap.MapIntInt();
        }
        FactIndexingMembersHolder fim = new FactIndexingMembersHolder(aLevel, aReaders);
        return fim;
    }
}
