/*
 * Picks and builds bitmap filters for a crossjoin of two single-hierarchy member lists, recording
 * which positions of the second list can go with each member of the first. The static create
 * method looks at the two hierarchies and their levels and returns a CjSameHierarchy, one of four
 * attribute-based builders, or null when no case applies. Each builder's performInit fills the
 * shared megaBitmap through setMegaBitMap, keyed by a member index from the first list's
 * hierarchy, with bits that are positions in the second list. doGetBitmap later reads that map
 * back by the tuple's member index. The attribute builders share forEachMember and poll
 * cancellation every 1024 items.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.common.collection.CdActionEx;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.memory.IOlapMemoryLevelMember;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapMdxEvaluationCancelled;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import org.jetbrains.annotations.Nullable;

/**
 * Base for the builders that relate a hierarchy to its attribute hierarchy; on top of the parent's
 * bitmap storage it adds the member-walking helper forEachMember.
 */
public abstract class CjFastBaseTwoAttributeAutoExistBuilder extends CjFastBaseTwoAutoExistBaseFilter {

    /**
     * Global switch read by create: while it is false, create returns null for every pair of
     * lists, so no filter of this family is built.
     */
    public static boolean ACTIVE = true;

    /**
     * sizeList2 is the number of tuples in the second crossjoin list; the parent uses it to size
     * the full-range bitmap it returns for always-existing members.
     */
    CjFastBaseTwoAttributeAutoExistBuilder(OlapFastCrossjoinContext cjContext, int sizeList2) {
        super(cjContext, sizeList2);
    }

    /**
     * Resolves the leaf's member in the attribute hierarchy and returns its unique hierarchy
     * member index. A null from getNullableAttributeMember is treated as an internal error, so a
     * caller either gets a valid index or an exception.
     */
    public static int getAttributeMemberIndex(OlapHierarchy hierAttr, OlapMember leaf) {
        OlapMember member = getNullableAttributeMember(hierAttr, leaf);
        if (member == null) {
            throw new CdShouldNotBeHereProgrammingException("Missing Unknown member in hierarchy " + hierAttr.getUniqueNameX());
        }
        return member.getUniqueHierarchyMemberIndex();
    }

    /**
     * Returns the leaf's member in hierAttr. When the leaf has none but is itself a created
     * unknown member, the created unknown member of hierAttr's last level is returned instead;
     * otherwise the result is null.
     */
    @Nullable
    public static OlapMember getNullableAttributeMember(OlapHierarchy hierAttr, OlapMember leaf) {
        OlapMember attrMember = leaf.getAttributeMember(hierAttr);
        if (attrMember == null && leaf.isCreatedUnknownMember()) {
            return hierAttr.getLastLevel().getCreatedUnkownMember();
        }
        return attrMember;
    }

    /**
     * Tries the cases in a fixed order: same hierarchy, then hier2 is the attribute of hier1, then
     * every non-All level of list1 has a one relation with hier2, then hier1 is the attribute of
     * hier2, then the reverse relation test. Returns null when the switch is off, a list has no
     * hierarchy, a list's only level is All, or no case matches, so callers must handle null.
     */
    public static CjFastBaseTwoAutoExistBaseFilter create(
            OlapFastCrossjoinContext cjContext,
            CjFastListBaseIterator list1,
            CjFastListBaseIterator list2) {
        if (!ACTIVE) {
            return null;
        }
        OlapHierarchy hier1 = list1.getOlapHierarchy();
        OlapHierarchy hier2 = list2.getOlapHierarchy();

        if (hier1 == null || hier2 == null) {
            return null;
        }

        List<OlapLevel> levels1 = listOfLevels(list1);
        if (levels1.size() == 1 && levels1.getFirst().isAll()) {
            return null;
        }
        List<OlapLevel> levels2 = listOfLevels(list2);
        if (levels2.size() == 1 && levels2.getFirst().isAll()) {
            return null;
        }
        if (hier1 == hier2) {
            // build can itself return null when a list has more than one non-All level.
            return CjSameHierarchy.build(cjContext, list1, list2, levels1, levels2);
        }
        if (hier2.getAttributeOfHierarchy() == hier1) {
            return new  CjListListAttribute(cjContext, hier1, hier2, list1, list2, levels1, levels2);
        }
        if (levels1.stream().allMatch(level1 -> level1.isAll() || level1.hasOneRelationWithBase(hier2))) {
            return new  CjListListAttributeLike(cjContext, hier1, hier2, list1, list2, levels1, levels2);
        }
        if (hier1.getAttributeOfHierarchy() == hier2) {
            // The arguments are passed list1 first, but this constructor names its first hierarchy
            // hierAttr. So hier1 and list1 take the attribute role, and list2 becomes list.
            return new  CjListAttributeList(cjContext, hier1, hier2, list1, list2, levels1, levels2);
        }
        if (levels2.stream().allMatch(level2 -> level2.isAll() || level2.hasOneRelationWithBase(hier1))) {
            return new  CjListAttributeLikeList(cjContext, hier1, hier2, list1, list2, levels1, levels2);
        }

        return null;
    }

    /**
     * Holds the two sides of an attribute crossjoin: hier, list and levels for the base side, and
     * hierAttr, listAttr and levelsAttr for the attribute side. Which side is the first crossjoin
     * list depends on the subclass.
     */
    public abstract static class CjBaseAttribute extends CjFastBaseTwoAttributeAutoExistBuilder {
        protected final OlapHierarchy hier;
        protected final OlapHierarchy hierAttr;
        protected final CjFastListBaseIterator list;
        protected final CjFastListBaseIterator listAttr;
        protected final List<OlapLevel> levels;
        protected final List<OlapLevel> levelsAttr;

        CjBaseAttribute(OlapFastCrossjoinContext cjContext, int size2List, OlapHierarchy hier, OlapHierarchy hierAttr, CjFastListBaseIterator list, CjFastListBaseIterator listAttr, List<OlapLevel> levels, List<OlapLevel> levelsAttr) {
            super(cjContext, size2List);
            this.hier = hier;
            this.hierAttr = hierAttr;
            this.list = list;
            this.listAttr = listAttr;
            this.levels = levels;
            this.levelsAttr = levelsAttr;
        }
    }

    /**
     * Case where list2's hierarchy is the attribute hierarchy of list1's. Keys come from list1's
     * hierarchy, and bits are positions in listAttr.
     */
    public static class CjListListAttribute extends CjBaseAttribute {
        public CjListListAttribute(OlapFastCrossjoinContext cjContext, OlapHierarchy hier, OlapHierarchy hierAttr, CjFastListBaseIterator list, CjFastListBaseIterator listAttr, List<OlapLevel> levels, List<OlapLevel> levelsAttr) {
            super(cjContext, listAttr.tupleList.size(), hier, hierAttr, list, listAttr, levels, levelsAttr);
        }

        @Override
        public void performInit() {
            // Maps an attribute member's unique hierarchy member index to its position in
            // listAttr; if a member appears twice, the later position wins.
            Int2IntOpenHashMap map = new Int2IntOpenHashMap();

            // Positions of attribute members that always exist are added to every matched base member's bitmap.
            IntOpenHashSet alwaysExistMembers = new IntOpenHashSet();

            List<OlapTuple> attrList = listAttr.tupleList;
            for (int i = 0; i < attrList.size(); i++) {
                OlapMember attr = attrList.get(i).getMember(0);
                if (attr.existAllways()) {
                    alwaysExistMembers.add(i);
                }
                map.put(attr.getUniqueHierarchyMemberIndex(), i);
            }

            // For each base leaf whose attribute member is listed, sets that attribute's position
            // on the leaf's ancestor at every list level. Example: a leaf whose attribute member
            // sits at listAttr position 2, with one list level L, sets position 2 under the index
            // of its L ancestor, plus each always-existing position.
            forEachMember(list, hier, levels, (index, leaf) -> {
                // The cancelling context is only queried on every 1024th index.
                if (checkCanceling(index) && cancellingContext.isCancelling()) {
                    throw new OlapMdxEvaluationCancelled();
                }
                // Always-existing leaves add no entries.
                if (leaf.existAllways()) {
                    return true;
                }
                // Throws when the leaf has no attribute member and is not a created unknown
                // member.
                int ai = getAttributeMemberIndex(hierAttr, leaf);
                if  (map.containsKey(ai)) {
                    int list2Index = map.get(ai);
                    levels.forEach(listLevel -> {
                        OlapMember m = leaf.getAncestor(listLevel);
                        int list1MemberIndex = m.getUniqueHierarchyMemberIndex();
                        setMegaBitMap(list1MemberIndex, list2Index);
                        // This runs once per matching leaf, so the same always-exist positions are
                        // set many times; setting a position that is already present leaves the
                        // entry unchanged.
                        alwaysExistMembers.forEach(idx -> setMegaBitMap(list1MemberIndex, idx));
                    });
                }
                return true;
            });
        }

        /**
         * The cast requires the tuple to be an OlapMember. The lookup returns null for a member
         * that no leaf reached.
         */
        @Override
        public CjBitmapHelper.CjBitmap doGetBitmap(OlapTuple tuple, int index) {
            return super.getBitmap(((OlapMember) tuple).getUniqueHierarchyMemberIndex());
        }
    }

    /**
     * Case where every non-All level of list1 has a one relation with list2's hierarchy without
     * being its attribute hierarchy. Each list1 member is resolved to its attribute member, and
     * that member's ancestors on the list2 levels are matched against list2.
     */
    public static class CjListListAttributeLike extends CjBaseAttribute {
        /**
         * Bitmap of the always-existing listAttr positions. It is built when some list1 member has
         * no attribute member and stays null otherwise; doGetBitmap returns it for any member
         * without its own entry.
         */
        private CjBitmapHelper.CjBitmap allwaysExistBitmap;

        public CjListListAttributeLike(OlapFastCrossjoinContext cjContext, OlapHierarchy hier, OlapHierarchy hierAttr, CjFastListBaseIterator list, CjFastListBaseIterator listAttr, List<OlapLevel> levels, List<OlapLevel> levelsAttr) {
            super(cjContext, listAttr.tupleList.size(), hier, hierAttr, list, listAttr, levels, levelsAttr);
        }

        @Override
        public void performInit() {
            Int2IntOpenHashMap map = new Int2IntOpenHashMap();

            IntOpenHashSet alwaysExistMembers = new IntOpenHashSet();

            for (int i = 0; i < listAttr.tupleList.size(); i++) {
                OlapMember attr = listAttr.tupleList.get(i).getMember(0);
                if (attr.existAllways()) {
                    alwaysExistMembers.add(i);
                }
                map.put(attr.getUniqueHierarchyMemberIndex(), i);
            }

            // Walks list1's tuples directly. Each member is looked up in hierAttr, and its
            // ancestors on every listAttr level are tested against the map.
            for (int i = 0; i < list.tupleList.size(); i++) {
                if (checkCanceling(i) && cancellingContext.isCancelling()) {
                    throw new OlapMdxEvaluationCancelled();
                }
                OlapMember member = list.tupleList.get(i).getMember(0);
                if (member.existAllways()) {
                    // Skips this member only; later members are still mapped.
                    continue;
                }
                // Null here means the member has neither an attribute member nor a created unknown
                // member to stand in.
                OlapMember attrMember = getNullableAttributeMember(hierAttr, member);
                if (attrMember != null) {
                    levelsAttr.forEach(attrLevel -> {
                        // A null ancestor skips that level.
                        OlapMember attr2 = attrMember.getAncestor(attrLevel);
                        if (attr2 != null) {
                            int i2 = attr2.getUniqueHierarchyMemberIndex();
                            if (map.containsKey(i2)) {
                                int list2Index = map.get(i2);
                                int list1MemberIndex = member.getUniqueHierarchyMemberIndex();
                                // The always-existing attribute positions are added to this
                                // member's bitmap, as in CjListListAttribute.
                                alwaysExistMembers.forEach(idx -> setMegaBitMap(list1MemberIndex, idx));
                                setMegaBitMap(list1MemberIndex, list2Index);
                            }
                        }
                    });
                } else {
                    // Rebuilt from the same set each time such a member is met, so repeats give an
                    // equal bitmap.
                    if (!alwaysExistMembers.isEmpty()) {
                        allwaysExistBitmap = CjBitmapHelper.createBitmapOf(alwaysExistMembers.toIntArray());
                    }
                }
            }
        }

        /**
         * A member with no entry, whether it was skipped or unmatched, falls back to
         * allwaysExistBitmap, which may itself be null.
         */
        @Override
        public CjBitmapHelper.CjBitmap doGetBitmap(OlapTuple tuple, int index) {
            CjBitmapHelper.CjBitmap bitmap = super.getBitmap(((OlapMember) tuple).getUniqueHierarchyMemberIndex());
            return bitmap == null ? allwaysExistBitmap : bitmap;
        }
    }

    /**
     * Case where list1's hierarchy is the attribute hierarchy of list2's. Here list is list2 and
     * listAttr is list1, so bits are positions in list2 and keys are attribute member indices.
     */
    public static class CjListAttributeList extends CjBaseAttribute {
        public CjListAttributeList(OlapFastCrossjoinContext cjContext, OlapHierarchy hierAttr, OlapHierarchy hier, CjFastListBaseIterator listAttr, CjFastListBaseIterator list, List<OlapLevel> levelsAttr, List<OlapLevel> levels) {
            super(cjContext, list.tupleList.size(), hier, hierAttr, list, listAttr, levels, levelsAttr);
        }

        @Override
        public void performInit() {
            // Maps each list2 member's unique hierarchy member index to its list2 position.
            Int2IntOpenHashMap map = new Int2IntOpenHashMap();

            List<OlapTuple> tupleList = list.tupleList;
            for (int i = 0; i < tupleList.size(); i++) {
                OlapMember member = tupleList.get(i).getMember(0);
                map.put(member.getUniqueHierarchyMemberIndex(), i);
            }

            // Each base leaf is keyed by its attribute member's index and gets the list2 positions
            // of its listed ancestors. Example: a leaf whose ancestor on a list2 level sits at
            // position 4, and whose attribute member has index 17, sets position 4 under key 17.
            forEachMember(list, hier, levels, (index, leaf) -> {
                if (checkCanceling(index) && cancellingContext.isCancelling()) {
                    throw new OlapMdxEvaluationCancelled();
                }
                if (leaf.existAllways()) {
                    return true;
                }
                // The key is the attribute member's index, which is the index used when list1
                // members are looked up. Throws when the leaf has no attribute member and is not a
                // created unknown member.
                int list1MemberIndex = getAttributeMemberIndex(hierAttr, leaf);
                levels.forEach(listLevel -> {
                    OlapMember m = leaf.getAncestor(listLevel);
                    int mMemberIndex = m.getUniqueHierarchyMemberIndex();
                    if (map.containsKey(mMemberIndex)) {
                        int list2Index = map.get(mMemberIndex);
                        setMegaBitMap(list1MemberIndex, list2Index);
                    }
                });
                return true;
            });
        }


        /**
         * Looks up by the list1 member's own index, the same key performInit wrote.
         */
        @Override
        public CjBitmapHelper.CjBitmap doGetBitmap(OlapTuple tuple, int index) {
            return super.getBitmap(((OlapMember) tuple).getUniqueHierarchyMemberIndex());
        }
    }

    /**
     * Mirror of CjListListAttributeLike: every non-All list2 level has a one relation with list1's
     * hierarchy, list1 is listAttr, and bits are positions in list2.
     */
    public static class CjListAttributeLikeList extends CjBaseAttribute {
        public CjListAttributeLikeList(OlapFastCrossjoinContext cjContext, OlapHierarchy hierAttr, OlapHierarchy hier, CjFastListBaseIterator listAttr, CjFastListBaseIterator list, List<OlapLevel> levelsAttr, List<OlapLevel> levels) {
            super(cjContext, list.tupleList.size(), hier, hierAttr, list, listAttr, levels, levelsAttr);
        }

        @Override
        public void performInit() {
            // Set of list1 member indices. Only ancestors found in it are recorded, so every key
            // is a listed list1 member.
            IntOpenHashSet attr = new IntOpenHashSet();
            listAttr.tupleList.stream().mapToInt(m -> m.getMember(0).getUniqueHierarchyMemberIndex()).forEach(attr::add);

            List<OlapTuple> tupleList = list.tupleList;
            for (int idx = 0; idx < tupleList.size(); idx++) {
                if (checkCanceling(idx) && cancellingContext.isCancelling()) {
                    throw new OlapMdxEvaluationCancelled();
                }
                OlapMember m = tupleList.get(idx).getMember(0);
                if (m.existAllways()) {
                    // Skips this member only; members after an always-existing one are still
                    // mapped.
                    continue;
                }
                OlapMember attrMember = getNullableAttributeMember(hierAttr, m);
                if (attrMember != null) {
                    // Effectively final copy of the loop index, so the lambda can use it.
                    int uIdx = idx;
                    levelsAttr.forEach(attrLevel -> {
                        OlapMember attr2 = attrMember.getAncestor(attrLevel);
                        if (attr2 != null) {
                            int list1MemberIndex = attr2.getUniqueHierarchyMemberIndex();
                            if (attr.contains(list1MemberIndex)) {
                                // The key is the list1 member reached as an ancestor, and the bit
                                // is the list2 position. Example: a list2 member at position 3
                                // whose attribute ancestor is listed with index 42 sets bit 3
                                // under key 42.
                                setMegaBitMap(list1MemberIndex, uIdx);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public CjBitmapHelper.CjBitmap doGetBitmap(OlapTuple tuple, int index) {
            return super.getBitmap(((OlapMember) tuple).getUniqueHierarchyMemberIndex());
        }
    }

    /**
     * Feeds action with (index, member) pairs for last-level members of hier. When list is already
     * at the last level, its own members are fed with index 0. Both callers use the index only to
     * poll cancellation.
     */
    protected void forEachMember(CjFastListBaseIterator list, OlapHierarchy hier, List<OlapLevel> levels, CdActionEx<OlapMember> action) {
        OlapLevel lastLevel = hier.getLastLevel();
        List<OlapTuple> tupleList = list.tupleList;
        if (lastLevel == list.getOlapLevel()) {
            tupleList.forEach(m -> action.apply(0, m.getMember(0)));
        }
        // Example: levels totalling 1000 members and 300 listed tuples give 300 < 500, so each
        // tuple's descendants are walked. With 600 tuples, the last level's data handler is
        // scanned instead. The integer division rounds the half down.
        int sumMemberLevels = levels.stream().mapToInt(OlapLevel::getMemberCount).sum();
        // walk the descendants of the listed members when cheaper than scanning the whole last level
        boolean useTupleList = tupleList.size() < (sumMemberLevels / 2);
        if (useTupleList) {
            for (int i = 0; i < tupleList.size(); i++) {
                if (checkCanceling(i) && cancellingContext.isCancelling()) {
                    throw new OlapMdxEvaluationCancelled();
                }
                int idx = i;
                // Each descendant is reported with its tuple's position in the list.
                tupleList.get(idx).getMember(0).getDescendants(null, lastLevel, OlapOption.SELF).forEach(m -> action.apply(idx, m));
            }
        } else {
            IOlapMemoryLevelMember dataHandler = lastLevel.getDataHandler();
            dataHandler.forEachMemberEx(action);
        }
    }

    /**
     * Filter for two lists on the same hierarchy, each with one non-All level and an optional All
     * level. A list1 member and a list2 position are related when one member is the ancestor of
     * the other at the other's level.
     */
    public static class CjSameHierarchy extends CjFastBaseTwoAutoExistBaseFilter {

        private final CjFastListBaseIterator list1;
        private final CjFastListBaseIterator list2;
        private final OlapLevel level1;
        private final OlapLevel level2;
        /**
         * Whether each list's levels include the All level, as found by build.
         */
        private final boolean level1HasAll;
        private final boolean level2HasAll;

        public CjSameHierarchy(OlapFastCrossjoinContext ctx, CjFastListBaseIterator list1, CjFastListBaseIterator list2, OlapLevel level1, OlapLevel level2, boolean level1HasAll, boolean level2HasAll) {
            super(ctx, list2.tupleList.size());
            this.list1 = list1;
            this.list2 = list2;
            this.level1 = level1;
            this.level2 = level2;
            this.level1HasAll = level1HasAll;
            this.level2HasAll = level2HasAll;
        }

        @Override
        public void performInit() {
            List<OlapTuple> tupleList = list1.tupleList;
            if (level1HasAll) {
                // LEVEL1 All
                int allMemberIndex1 = tupleList.stream().map(t -> t.getMember(0)).filter(OlapMember::isAll).mapToInt(OlapMember::getUniqueHierarchyMemberIndex).findFirst().orElse(-1);
                // Keyed by the All member's member index, and -1 when
                // absent; it matches every list2 position.
                megaBitmap.put(allMemberIndex1, CjBitmapHelper.createBitmapSingleRange(0, list2.tupleList.size()));
            }
            // Position of the All member in list2, or -1 when there is none.
            int allMemberIndex2;
            if (level2HasAll) {
                // LEVEL2 All
                allMemberIndex2 = IntStream.range(0, list2.tupleList.size()).filter(i -> list2.tupleList.get(i).getMember(0).isAll()).findFirst().orElse(-1);
            } else {
                allMemberIndex2 = -1;
            }

            // When level1 has the larger level number, each list1 member looks up its level2
            // ancestor among list2's members. Otherwise each list2 member is recorded under its
            // level1 ancestor.
            if (level1.getLevelNumber() > level2.getLevelNumber()) {
                Int2IntOpenHashMap map = new Int2IntOpenHashMap();
                for (int i = 0; i < list2.tupleList.size(); i++) {
                    if (checkCanceling(i) && cancellingContext.isCancelling()) {
                        throw new OlapMdxEvaluationCancelled();
                    }

                    OlapMember m2 = list2.tupleList.get(i).getMember(0);
                    map.put(m2.getUniqueHierarchyMemberIndex(), i);
                }
                for (int i = 0; i < tupleList.size(); i++) {
                    if (checkCanceling(i) && cancellingContext.isCancelling()) {
                        throw new OlapMdxEvaluationCancelled();
                    }

                    OlapMember member = tupleList.get(i).getMember(0);
                    int memberIndex = member.getUniqueHierarchyMemberIndex();
                    int memberIndex2 = member.getAncestor(level2).getUniqueHierarchyMemberIndex();
                    // Every list1 member also gets list2's All position when level2 includes All.
                    if (level2HasAll) {
                        setMegaBitMap(memberIndex, allMemberIndex2);
                    }
                    if (map.containsKey(memberIndex2)) {
                        setMegaBitMap(memberIndex, map.get(memberIndex2));
                    }
                }
            } else {
                // Keys are the level1 ancestors of list2 members, so a list1 member with no listed
                // descendant gets no entry.
                List<OlapTuple> tupleList2 = list2.tupleList;
                for (int index2 = 0; index2 < tupleList2.size(); index2++) {
                    OlapMember m2 = tupleList2.get(index2).getMember(0);
                    int memberIndex1 = m2.getAncestor(level1).getUniqueHierarchyMemberIndex();
                    setMegaBitMap(memberIndex1, index2);
                }
            }
        }

        /**
         * Unlike the attribute builders, this reads the tuple's first member rather than casting
         * the tuple.
         */
        @Override
        public CjBitmapHelper.CjBitmap doGetBitmap(OlapTuple tuple, int index) {
            return super.getBitmap(tuple.getMember(0).getUniqueHierarchyMemberIndex());
        }

        /**
         * Accepts only lists with exactly one non-All level, plus at most one All level. Example:
         * [All, City] gives 2 == 1 + 1 and passes, while [Country, City] gives 2 != 1 and returns
         * null.
         */
        public static CjFastBaseTwoAutoExistBaseFilter build(OlapFastCrossjoinContext ctx, CjFastListBaseIterator list1, CjFastListBaseIterator list2, List<OlapLevel> levels1, List<OlapLevel> levels2) {
            Optional<OlapLevel> all1 = levels1.stream().filter(OlapLevel::isAll).findFirst();
            Optional<OlapLevel> all2 = levels2.stream().filter(OlapLevel::isAll).findFirst();
            int level1IsAll = all1.isPresent() ? 1 : 0;
            int level2IsAll = all2.isPresent() ? 1 : 0;
            if (levels1.size() != (1 + level1IsAll) || levels2.size() != (1 + level2IsAll)) {
                return null;
            }
            return new CjSameHierarchy(ctx, list1, list2, levels1.stream().filter(l -> !l.isAll()).findFirst().orElseThrow(), levels2.stream().filter(l -> !l.isAll()).findFirst().orElseThrow(), all1.isPresent(), all2.isPresent());
        }

    }
}
