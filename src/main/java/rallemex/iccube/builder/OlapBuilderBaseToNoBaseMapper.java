/*
 * Records which members of a no-base hierarchy are linked to each base member, and replays those
 * links. The outer class gives each no-base hierarchy a dense index and one HierarchyMapper. A
 * HierarchyMapper keeps a LevelCache for each pair of base level depth and no-base level depth. A
 * LevelCache stores member data indices shifted by +1, first in a plain int list (one link per
 * base member) and, once a base member gets a second, different target, in a mixed list of Integer
 * or CdIntArrayList entries. addLink builds the tables under locks, onDimensionLoadDone compacts
 * them, and the forEach methods read them back.
 */
package rallemex.iccube.builder;

import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdArrayList;
import rallemex.common.collection.CdIIntArrayList;
import rallemex.common.collection.CdIntArrayList;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdPackedBitList;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

public
class OlapBuilderBaseToNoBaseMapper {

    public static class HierarchyMapper {

        /**
         * Shallow size of this class, computed on the first sizeOf call and then reused by every
         * instance.
         */
        private static long SHALLOW_SIZE_OF = -1;

        private final OlapHierarchy noBaseHierarchy;

        // Saved as [baseLevelDepth][noBaseLevelDepth]
        private final CdArrayList<CdArrayList<LevelCache>> bigMap = new CdArrayList<>();

        private
        HierarchyMapper(
                OlapHierarchy noBaseHierarchy
        ) {
            this.noBaseHierarchy = noBaseHierarchy;
        }

        public
        long sizeOf() {
            // Adds the cached shallow size to the outer list, each per-depth list and each cache's
            // own size, skipping null slots.
            long size = SHALLOW_SIZE_OF != -1  ?  SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));

            size += CdRamUsageEstimator.shallowSizeOfEx(bigMap);

            for (CdArrayList<LevelCache> map : bigMap) {
                if (map != null) {
                    size += CdRamUsageEstimator.shallowSizeOfEx(map);
                    for (LevelCache cache : map) {
                        if (cache != null) {
                            size += cache.sizeOf();
                        }
                    }
                }
            }
            return size;
        }

        // return true if link was added false if not
        private
        boolean addLink(
                OlapMember baseMember,
                OlapMember noBaseMember
        ) {
            OlapLevel noBaseLevel = noBaseMember.getLevel();
            OlapLevel baseLevel = baseMember.getLevel();

            // Creates the per-depth list and cache lazily, so only level pairs that actually have
            // links get storage.
            CdArrayList<LevelCache> map = bigMap.getExtra(baseLevel.getDepth());
            if (map == null) {
                map = new CdArrayList<>();
                bigMap.set(baseLevel.getDepth(), map);
            }
            LevelCache levelCache = map.getExtra(noBaseLevel.getDepth());
            if (levelCache == null) {
                levelCache = new LevelCache(baseLevel, noBaseLevel);
                map.set(noBaseLevel.getDepth(), levelCache);
            }
            // The result reflects only this one link; false means the same pair was already
            // stored.
            return levelCache.addLink(baseMember, noBaseMember);
        }

        public
        void forEach(BaseNoBaseLink action) {
            // Visits every stored link; CdArrayList.forEach skips the null level lists and caches.
            bigMap.forEach(levelCaches -> levelCaches.forEach(levelCache -> levelCache.forEach(action)));
        }

        private
        void forEach(
                OlapMember baseMember,
                CdAction<OlapMember> action
        ) {
            // Only caches under the base member's own level depth are visited, across every
            // no-base depth.
            CdArrayList<LevelCache> map = bigMap.getExtra(baseMember.getLevel().getDepth());
            if (map != null) {
                for (int i = 0, size = map.size(); i < size; i++) {
                    LevelCache levelCache = map.get(i);
                    if (levelCache != null) {
                        levelCache.forEach(baseMember, action);
                    }
                }
            }
        }

        private
        void trimToSize() {
            // Compacts the outer list, then each per-depth list and each cache; called once adding
            // is finished.
            bigMap.trimToSize();
            for (CdArrayList<LevelCache> map : bigMap) {
                if (map != null) {
                    map.trimToSize();
                    for (LevelCache levelCache : map) {
                        if (levelCache != null) {
                            levelCache.trimToSize();
                        }
                    }
                }
            }

        }

        @FunctionalInterface
        public interface BaseNoBaseLink {
            void onLink(OlapMember baseMember, OlapMember noBaseMember);
        }
    }

    /////////////////////////////////////////

    private static
    class LevelCache {

        private static long SHALLOW_SIZE_OF = -1;

        /**
         * Both levels are fixed for the cache's lifetime; addLink rejects members from any other
         * level.
         */
        private final OlapLevel baseLevel;
        private final OlapLevel noBaseLevel;

        @Nullable
        private CdIIntArrayList simpleMapper = new CdIntArrayList();

        @Nullable
        private CdArrayList<Object> many2ManyMapper = null;

        public
        LevelCache(
                OlapLevel baseLevel,
                OlapLevel noBaseLevel
        ) {
            this.baseLevel = baseLevel;
            this.noBaseLevel = noBaseLevel;
        }

        public
        long sizeOf() {
            long size = SHALLOW_SIZE_OF != -1  ?  SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));

            if (simpleMapper != null) {
                size += simpleMapper.sizeOf();
            }
            if (many2ManyMapper != null) {
                size += CdRamUsageEstimator.shallowSizeOfEx(many2ManyMapper);
                for (Object m2m : many2ManyMapper) {
                    if (m2m == null) {
                        continue;
                    }
                    // Entries are either an Integer (one target) or a CdIntArrayList (several
                    // targets), and each kind is sized on its own.
                    if (m2m instanceof CdIntArrayList) {
                        size += ((CdIntArrayList)m2m).sizeOf();
                    }
                    else if (m2m instanceof Integer) {
                        size += CdRamUsageEstimator.sizeOf((Integer) m2m);
                    }
                }
            }
            return size;
        }

        public
        void forEach(
                OlapMember baseMember,
                CdAction<OlapMember> action
        ) {
            int baseIdx = getMemberIdx(baseMember);
            if (simpleMapper != null) {
                forEachSimple(action, baseIdx);
            }
            else {
                forEachMany2Many(action, baseIdx);
            }
        }

        private
        int getMemberIdx(OlapMember baseMember) {
            // Shifting by one lets 0 in the tables mean "no link". For example, data index 4 is
            // stored as 5, and a stored 3 maps back to data index 2.
            return baseMember.getDataHandlerIdx() + 1;  // +1 since mapper table idx=0 is reserved for unmatched links
        }

        private
        void forEachSimple(
                CdAction<OlapMember> action,
                int baseIdx
        ) {
            int pos = simpleMapper.getInt(baseIdx);

            // 0 means no link, so nothing is called. A positive value is shifted back by one to
            // get the data index.
            if (pos > 0) {
                OlapMember member = noBaseLevel.getMemberAtDataIdx(pos - 1);
                action.apply(member);
            }
        }

        private
        void forEachMany2Many(
                CdAction<OlapMember> action,
                int baseIdx
        ) {
            // A null entry means no link. An Integer holds one target, and a list holds several.
            Object item = many2ManyMapper.getExtra(baseIdx);
            if (item != null) {
                if (item instanceof CdIntArrayList) {
                    CdIntArrayList list = (CdIntArrayList) item;
                    for (int i = 0; i < list.size(); i++) {
                        int pos = list.getInt(i);
                        OlapMember member = noBaseLevel.getMemberAtDataIdx(pos - 1);
                        action.apply(member);
                    }
                }
                else {
                    int pos = (int) item;
                    OlapMember member = noBaseLevel.getMemberAtDataIdx(pos - 1);
                    action.apply(member);
                }
            }
        }

        public
        boolean addLink(
                OlapMember baseMember,
                OlapMember noBaseMember
        ) {
            // The member levels must match the ones this cache was built for.
            if (noBaseLevel != noBaseMember.getLevel()  ||  baseMember.getLevel() != baseLevel) {
                throw new CdShouldNotBeHereProgrammingException();
            }
            int noBasememberIdx = getMemberIdx(noBaseMember);
            int baseIdx = getMemberIdx(baseMember);

            boolean added = false;
            if (simpleMapper != null) {
                // A packed list from an earlier trim is copied back into a CdIntArrayList before
                // any write.
                if (simpleMapper instanceof CdPackedBitList) {
                    moveToResizableList();
                }

                int lookupNoBaseMemberIdx = simpleMapper.getInt(baseIdx);
                // An empty slot takes the link directly. The same target again leaves added false.
                if (lookupNoBaseMemberIdx == 0) {
                    simpleMapper.set(baseIdx, noBasememberIdx);
                    added = true;
                }
                else if (lookupNoBaseMemberIdx != noBasememberIdx) {
                    // A second, different target switches the whole cache to many-to-many mode,
                    // and the new link is then added just below. For example, slot 5 holding 3 and
                    // a new target 7 becomes Integer 3, then the list [3, 7].
                    moveSimpleToManyToMany();
                }
            }
            if (many2ManyMapper != null) {
                added = addMany2Many(baseIdx, noBasememberIdx);
            }
            return added;
        }

        private void moveToResizableList() {
            CdIntArrayList newList = new CdIntArrayList(simpleMapper.size());
            for (int i = 0; i < simpleMapper.size(); i++) {
                // Copies every value, zeros included, so the indices stay where they were.
                newList.set(i, simpleMapper.getInt(i));
            }
            simpleMapper = newList;
        }

        private
        void moveSimpleToManyToMany() {
            many2ManyMapper = new CdArrayList<>(simpleMapper.size());
            for (int i = 0; i < simpleMapper.size(); i++) {
                int pos = simpleMapper.getInt(i);
                if (pos != 0) {
                    // Only real links are carried over. Each becomes a boxed Integer entry, and
                    // empty slots stay null.
                    many2ManyMapper.set(i, pos);
                }
            }
            // Nulling this switches the cache to many-to-many mode for good.
            simpleMapper = null;
        }

        private
        boolean addMany2Many(
                int baseIdx,
                int noBasememberIdx
        ) {
            Object item = many2ManyMapper.getExtra(baseIdx);
            boolean added = false;
            if (item == null) {
                many2ManyMapper.set(baseIdx, noBasememberIdx);
                added = true;
            }
            else if (item instanceof CdIntArrayList) {
                CdIntArrayList list = (CdIntArrayList) item;
                // A target already in the list is not added again, and added stays false.
                if (! list.contains(noBasememberIdx)) {
                    list.add(noBasememberIdx);
                    added = true;
                }
            }
            else if ((int)item != noBasememberIdx) {
                CdIntArrayList list = new CdIntArrayList();
                list.add((int)item);
                list.add(noBasememberIdx);
                many2ManyMapper.set(baseIdx, list);
                added = true;
            }
            return added;
        }

        public
        void trimToSize() {
            if (simpleMapper != null  &&  simpleMapper instanceof CdIntArrayList) {
                CdIntArrayList intList = (CdIntArrayList) simpleMapper;
                // Switches to a packed list only when building one saves space; otherwise the int
                // list is just trimmed.
                CdPackedBitList packed = CdPackedBitList.buildIfCompressing(intList);
                if (packed != null) {
                    simpleMapper = packed;
                }
                else {
                    intList.trimToSize();
                }
            }
            if (many2ManyMapper != null) {
                many2ManyMapper.trimToSize();
                for (Object item : many2ManyMapper) {
                    if (item != null  &&  item instanceof CdIntArrayList) {
                        CdIntArrayList list = (CdIntArrayList) item;
                        list.trimToSize();
                    }
                }
            }
        }

        public
        void forEach(HierarchyMapper.BaseNoBaseLink action) {
            if (simpleMapper != null) {
                // Starts at 1 because slot 0 is reserved and never holds a base member.
                for (int baseIdx = 1; baseIdx < simpleMapper.size(); baseIdx++) {
                    int noBaseIdx = simpleMapper.getInt(baseIdx);
                    if (noBaseIdx > 0) {
                        OlapMember baseMember = baseLevel.getMemberAtDataIdx(baseIdx - 1);
                        OlapMember noBaseMember = noBaseLevel.getMemberAtDataIdx(noBaseIdx - 1);

                        action.onLink(baseMember, noBaseMember);
                    }
                }
            }
            if (many2ManyMapper != null) {
                for (int baseIdx = 1; baseIdx < many2ManyMapper.size(); baseIdx++) {
                    Object item = many2ManyMapper.get(baseIdx);
                    if (item != null) {
                        // Both the base and no-base stored values are shifted back by one to get
                        // data indices.
                        OlapMember baseMember = baseLevel.getMemberAtDataIdx(baseIdx - 1);
                        if (item instanceof CdIntArrayList) {
                            CdIntArrayList list = (CdIntArrayList) item;
                            for (int i = 0; i < list.size(); i++) {
                                int pos = list.getInt(i);
                                OlapMember noBaseMember = noBaseLevel.getMemberAtDataIdx(pos - 1);
                                action.onLink(baseMember, noBaseMember);
                            }
                        }
                        else {
                            int pos = (int) item;
                            OlapMember noBaseMember = noBaseLevel.getMemberAtDataIdx(pos - 1);
                            action.onLink(baseMember, noBaseMember);
                        }
                    }
                }
            }
        }
    }

    /////////////////////////////////////////////////

    private static long SHALLOW_SIZE_OF = -1;

    /**
     * Source of dense hierarchy indices, each handed out once in order of first use.
     */
    private final AtomicInteger nextBaseToNoBaseIndex = new AtomicInteger(0);
    /**
     * computeIfAbsent on this concurrent map gives each hierarchy a single index, even when
     * threads race.
     */
    private final Map<OlapHierarchy, Integer> hierarchyIndices = new ConcurrentHashMap<>();
    /**
     * Indexed by the hierarchy index; slots of hierarchies with no links are null.
     */
    private final CdArrayList<HierarchyMapper> hierarchyMappers = new CdArrayList<>();

    public
    long sizeOf() {
        // Counts the cached shallow size, the mapper list and every non-null mapper.
        long size = SHALLOW_SIZE_OF != -1  ?  SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));

        size += CdRamUsageEstimator.shallowSizeOfEx(hierarchyMappers);
        for (HierarchyMapper hierarchyMapper : hierarchyMappers) {
            if (hierarchyMapper != null) {
                size += hierarchyMapper.sizeOf();
            }
        }
        return size;
    }

    public
    void clear() {
        hierarchyMappers.clear();
    }

    private
    int getHierarchyIndex(OlapHierarchy hierarchy) {
        // Any hierarchy seen here, including one only looked up and never linked, permanently gets
        // an index.
        return hierarchyIndices.computeIfAbsent(hierarchy, h -> nextBaseToNoBaseIndex.getAndIncrement());
    }

    /**
     * Add a link from a base hierarchy to a no-base hierarchy.
     *
     * @return true if link was added false if not
     */
    public
    boolean addLink(
            OlapMember baseMember,
            OlapMember noBaseMember
    ) {
        OlapHierarchy noBaseHierarchy = noBaseMember.getHierarchy();
        // Returns true without storing anything, so callers treat the link as done.
        if (noBaseHierarchy.isHollow()) {
            // Hollow hierarchies are not mapped
            return true;
        }

        // TODO: use uniqueIdx instead of hierarchy to get finer control
        int noBaseHierarchyIndex = getHierarchyIndex(noBaseHierarchy);
        HierarchyMapper mapper = null;
        // Synchronized so the mapper of a hierarchy is created only once
        synchronized (hierarchyMappers) {
            // Looked up and created under the list's lock, so two threads never create separate
            // mappers for one hierarchy.
            mapper = hierarchyMappers.getExtra(noBaseHierarchyIndex);
            if (mapper == null) {
                mapper = new HierarchyMapper(noBaseHierarchy);
                hierarchyMappers.set(noBaseHierarchyIndex, mapper);
            }
        }
        // Adding into the mapper is synchronized on the mapper itself.
        boolean ret;
        // The leaf link and its ancestor links are added under one lock, so other writers to this
        // mapper never see only part of them.
        synchronized (mapper) {
            ret = mapper.addLink(baseMember, noBaseMember);

            handleNoTerminalMembersLinking(baseMember, noBaseMember, mapper);
        }

        // The result covers only the base member's own link, not the ancestor links added
        // afterwards.
        return ret;
    }

    private
    void handleNoTerminalMembersLinking(
            OlapMember baseMember,
            OlapMember noBaseMember,
            HierarchyMapper mapper
    ) {
        // Walks up from the parent to just below the All member, linking each ancestor on a
        // fact-indexing level to the same no-base member. For example, with Day under Month under
        // Year and only Month indexing, a Day link also stores Month to the same target.
        OlapMember parent = baseMember.getParent();
        while (parent != null  &&  ! parent.isAll()) {
            // Only handle indexing levels
            if (parent.getLevel().isFactIndexing()) {
                mapper.addLink(parent, noBaseMember);
            }
            parent = parent.getParent();
        }
    }

    /**
     * @param baseMember An OlapMember that belongs to the dimension of building
     */
    public
    void forEachNoBaseMembers(
            OlapMember baseMember,
            CdAction<OlapMember> action
    ) {
        // Mappers are looked up by each hierarchy of the base member's dimension, and links are
        // visited for the base member's level only.
        List<OlapHierarchy> hierarchies = baseMember.getDimension().getHierarchies();
        for (int i = 0, size = hierarchies.size(); i < size; i++) {
            OlapHierarchy hierarchy = hierarchies.get(i);
            int hierarchyIndex = getHierarchyIndex(hierarchy);
            HierarchyMapper mapper = hierarchyMappers.getExtra(hierarchyIndex);
            if (mapper != null) {
                mapper.forEach(baseMember, action);
            }
        }
    }

    public
    void onDimensionLoadDone() {
        // Compacts the mapper list and each mapper after a dimension finishes loading.
        hierarchyMappers.trimToSize();
        for (int ii = 0, size = hierarchyMappers.size(); ii < size; ii++) {
            HierarchyMapper hierarchyMapper = hierarchyMappers.get(ii);
            if (hierarchyMapper != null) {
                hierarchyMapper.trimToSize();
            }
        }
    }

    @Nullable
    public
    HierarchyMapper get(OlapHierarchy noBaseHierarchy) {
        // Null when this hierarchy has no links. A hierarchy not seen before is still given an
        // index.
        return hierarchyMappers.getExtra(getHierarchyIndex(noBaseHierarchy));
    }
}
