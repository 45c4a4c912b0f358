/*
 * Builds a parent/child hierarchy from table rows, where each row gives a member key, a name, an
 * id and the id of its parent. The inner ParentChildSorter reports through mightLoadLine whether a
 * row's parent can already be resolved. At the end of processing it sorts the buffered rows
 * parent-first and replays them through the visitor. addToHierarchy places each member one level
 * below its parent, creating levels on demand, and caches members by id when id and key are
 * different columns. init must run before getLineSorter returns a sorter.
 */
package rallemex.iccube.builder.model.builders.hierarchy;

import rallemex.common.collection.CdArrayList;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderContextMode;
import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferDataTableRow;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.def.IOlapParentChildHierarchyDef;
import rallemex.iccube.builder.model.impl.view.parentchildsort.sort.OlapBuilderParentChildSortDataViewLogic;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberFactory;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderParentChildHierarchyBuilder extends OlapBuilderBaseParentChildHierarchyBuilder<IOlapParentChildHierarchyDef> {
    protected final OlapNameContext nameContext;
    /**
     * True when the id column definition equals the member-key column; parents are then found by
     * looking up member keys in the hierarchy instead of through the id cache.
     */
    private final boolean idIsKey;
    /**
     * Set when a non-blank all-member name is configured; root members then sit at depth 1 under
     * the all member instead of at depth 0.
     */
    private final boolean addAllRoot;
    /**
     * Null until init runs; each init replaces it with a sorter whose cache is empty.
     */
    private ParentChildSorter parentChildSolver;

    public OlapBuilderParentChildHierarchyBuilder(OlapBuilderContext context, OlapDimension olapDimension, IOlapParentChildHierarchyDef hierarchyDef) {
        super(context, olapDimension, hierarchyDef);

        nameContext = context.getNameContext();
        addAllRoot = CdStringUtils.isNotNullAndNotBlank(hierarchyDef.addAllMemberName());

        idIsKey = hierarchyDef.getId().equals(hierarchyDef.getMemberKey());
    }

    @Override
    public IOlapBuilderDimensionListener.ILineSorter getLineSorter() {
        return parentChildSolver;
    }

    @Override
    public void init(IOlapBuilderHierarchyDef defaultHierarchy) {
        parentChildSolver = new ParentChildSorter();
        super.init(defaultHierarchy);
    }

    /**
     * Reports whether any column this builder reads may hold arrays; the order column counts only
     * when members are ordered by column.
     */
    @Override
    public boolean hasColumnDefWithArray() {
        // The member key and member name columns are both tested.
        if (hasArray(hierarchyDef.getMemberKey()))
            return true;
        if (hasArray(hierarchyDef.getMemberName()))
            return true;
        if (hasArray(hierarchyDef.getId()))
            return true;
        if (hasArray(hierarchyDef.getParentId()))
            return true;
        if (hierarchyDef.getOrderMembersByType() == OlapMemberOrderByType.BY_COLUMN
                && hasArray(hierarchyDef.getOrderMembersColumn()))
            return true;

        for (IOlapBuilderPropertyDef propertyDef : hierarchyDef.getProperties())
            if (hasArray(propertyDef.getPropertyColumn()))
                return true;

        return false;
    }

    /**
     * The all member name, the all level name (depth 0) and the all-level flag all follow
     * addAllRoot; without it the base class receives null names and no all level.
     */
    @Override
    protected @Nullable String getAllMemberName(IOlapParentChildHierarchyDef hierarchyDef) {
        return addAllRoot ? hierarchyDef.addAllMemberName() : null;
    }

    @Override
    protected @Nullable String getAllLevelName(IOlapParentChildHierarchyDef hierarchyDef) {
        return addAllRoot ? getLevelNameForDepth(0) : null;
    }

    @Override
    protected boolean getHasAllLevel(IOlapParentChildHierarchyDef hierarchyDef) {
        return addAllRoot;
    }

    @Override
    public OlapMember addToHierarchy(IOlapBuilderTableRow data, CdArrayList<OlapMember> prevMemberCache) {
        OlapBuilderInputType memberType = hierarchyDef.getMemberKey().getType();

        Comparable memberKey = data.getJavaNativeDataValue(hierarchyDef.getMemberKey());
        // When id and key share a column, the key value is reused instead of being read a second
        // time.
        Comparable id = idIsKey ? memberKey : data.getJavaNativeDataValue(hierarchyDef.getId());
        Comparable parentId = data.getJavaNativeDataValue(hierarchyDef.getParentId());
        String memberName = toMemberName(data.getJavaNativeDataValue(hierarchyDef.getMemberName()));

        // A row that names itself as parent is treated as a root, which matches the same rule in
        // the sorter's mightLoadLine.
        if (id != null && id.equals(parentId))
            parentId = null;

        // The name is checked before the key, so a row missing both reports the missing name.
        if (CdStringUtils.isNullOrBlank(memberName)) {
            String memberKeyAsString = memberKey == null ? null : memberKey.toString();
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_WITHOUT_NAME_PARENT_CHILD, memberKeyAsString, hierarchyDef.getMemberName().getName(), olapHierarchy.getUniqueName(nameContext));
        }
        if (memberKey == null)
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.MEMBER_WITHOUT_KEY, memberName, hierarchyDef.getMemberKey().getName(), "Parent/Child");

        OlapLevel olapLevel;
        OlapMember parentMember;

        // With an all member, roots go to depth 1 under it; otherwise they go to depth 0 with no
        // parent.
        if (parentId == null) {
            olapLevel = getOrCreateLevel(addAllRoot ? 1 : 0);
            parentMember = addAllRoot ? olapHierarchy.getAllMember() : null;
        } else {
            // The parent must already be built; a row whose parent id cannot be resolved here was
            // not ordered parent-first and raises PARENT_CHILD_SORTED.
            parentMember = parentChildSolver.computeIfAbsent(parentId);
            if (parentMember == null) {
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.PARENT_CHILD_SORTED, hierarchyDef.getName(), String.valueOf(id), String.valueOf(parentId));
            }

            OlapLevel parentLevel = parentMember.getLevel();
            // Children go one level below their parent: a parent at depth 2 gives depth 3, which
            // is created if the hierarchy has no next level yet.
            olapLevel = parentLevel.getNextLevel() == null ? getOrCreateLevel(parentLevel.getDepth() + 1) : parentLevel.getNextLevel();
        }

        if (olapLevel != null) {
            // A repeated row with the same key and the same name at that level returns the
            // existing member after its properties are checked. The same key with another name
            // falls through and creates a new member.
            OlapMember existingMember = olapLevel.lookupMemberByKeyValue(memberKey);

            if (existingMember != null && memberName.equals(existingMember.getName(nameContext))) {
                assertMemberProperties(data, existingMember);
                return existingMember;
            }
        }
        OlapMember member;

        // An all level comes from getOrCreateLevel at depth 0 when isFirstLevelAll is set without
        // an all member. It accepts a single row, which becomes the all member; a second row
        // raises PARENT_CHILD_ROOT_UNIQUE.
        if (olapLevel != null && olapLevel.isAll()) {
            if (olapLevel.getMemberCount() != 0) {
                String allName = olapHierarchy.getAllMember().getName(nameContext);
                String name = olapHierarchy.getUniqueName(nameContext);

                throw new OlapBuilderErrorException(OlapBuilderErrorCode.PARENT_CHILD_ROOT_UNIQUE, name, String.valueOf(id), memberName, allName);
            }

            OlapMemberPropertiesValues propertiesValues = addPropertiesValues(hierarchyDef, olapLevel, data);
            member = OlapMemberFactory.createOlapAllMember(context, olapLevel, memberName, OlapMemberKey.create(memberType, memberKey), propertiesValues);
        } else {
            OlapMemberPropertiesValues propertiesValues = addPropertiesValues(hierarchyDef, olapLevel, data);
            member = OlapMemberFactory.createRegularMember(context, olapLevel, parentMember, memberName, OlapMemberKey.create(memberType, memberKey), propertiesValues);
        }
        registerMember(olapLevel, member);

        // When id differs from key, a lookup by key cannot find a member by its id, so the member
        // is cached under its id for its children and for the sorter.
        if (!idIsKey) {
            parentChildSolver.cache.put(id, member);
        }

        return member;
    }

    /**
     * Returns the level at the given depth, registering each missing level from the current level
     * count up to it; with 1 level and depth 3, levels 1, 2 and 3 are created and the last one is
     * returned.
     */
    private OlapLevel getOrCreateLevel(int levelDepth) {
        OlapLevel olapLevel = olapHierarchy.getLevelForDistance(levelDepth);
        if (olapLevel == null) {
            for (int i = olapHierarchy.getLevels().size(); i < levelDepth + 1; i++) {
                String levelName = getLevelNameForDepth(levelDepth);

                // Depth 0 becomes an all level when the definition asks for a first all level and
                // no separate all member is configured.
                if (i == 0 && !addAllRoot && hierarchyDef.isFirstLevelAll()) {
                    olapLevel = new OlapLevel(olapHierarchy, levelName, null, 0, null, true, true, true, true);
                } else {
                    OlapBuilderContextMode buildingMode = context.getMode();
                    olapLevel = new OlapLevel(buildingMode, olapHierarchy, levelName, null, i, hierarchyDef.getOrderMembersByType(), hierarchyDef.getOrderKind(), true, false, false);
                }

                registerLevel(olapHierarchy, olapLevel);
            }
        }

        // Guards the case where the lookup returned null and the loop created no level.
        if (olapLevel == null)
            throw new CdShouldNotBeHereProgrammingException();

        return olapLevel;
    }

    /**
     * Line sorter used by the dimension processing: it decides which rows can load at once and
     * orders the rest so parents come first.
     */
    private class ParentChildSorter implements IOlapBuilderDimensionListener.ILineSorter {
        /**
         * Maps id values to built members; addToHierarchy fills it when id differs from key, and
         * computeIfAbsent fills it when id is the key.
         */
        final Map<Comparable, OlapMember> cache = new HashMap<>();

        ParentChildSorter() {
        }

        /**
         * Returns false only when the row has a parent id that is neither cached, nor its own id,
         * nor resolvable to a built member; roots and rows with a known parent load at once.
         */
        @Override
        public boolean mightLoadLine(IOlapBuilderTableRow data) {
            Comparable parentId = data.getJavaNativeDataValue(hierarchyDef.getParentId());
            if (parentId != null && !cache.containsKey(parentId)) {
                Comparable id = data.getJavaNativeDataValue(hierarchyDef.getId());
                if (parentId.equals(id)) {
                    // Own parent, consider as root
                    return true;
                }

                OlapMember parent = computeIfAbsent(parentId);
                if (parent == null) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public void onEndProcessing(List<OlapBuilderBufferDataTableRow> bufferTableRows, Consumer<IOlapBuilderTableRow> visit) {
            if (bufferTableRows.isEmpty())
                return;

            var sorter = new OlapBuilderParentChildSortDataViewLogic(olapHierarchy.getName(nameContext), hierarchyDef.getId(), hierarchyDef.getParentId(), null, true);
            List<OlapBuilderBufferDataTableRow> sorted = sorter.sortAsParenChild(bufferTableRows, id -> computeIfAbsent(id) != null);
            sorted.forEach(visit);

            cache.clear();
        }

        @Override
        public boolean checkIsCompatible(@Nullable IOlapBuilderDimensionListener.ILineSorter lineSolver) {
            if (lineSolver == null) {
                return true;
            }

            if (lineSolver instanceof ParentChildSorter solver) {
                // isCompatible returns true when both sorters use the same idIsKey setting and
                // the same id and parent-id column definitions. The columns are compared by
                // reference.
                return solver.isCompatible(idIsKey, hierarchyDef.getId(), hierarchyDef.getParentId());
            }

            return false;
        }

        private boolean isCompatible(boolean idIsKey, IOlapBuilderDataColumnDef id, IOlapBuilderDataColumnDef parentId) {
            return OlapBuilderParentChildHierarchyBuilder.this.idIsKey == idIsKey && OlapBuilderParentChildHierarchyBuilder.this.hierarchyDef.getId() == id && OlapBuilderParentChildHierarchyBuilder.this.hierarchyDef.getParentId() == parentId;
        }

        /**
         * With id as key, a member found in the hierarchy is memoised; a miss stores nothing
         * because Map.computeIfAbsent records no mapping for a null result, so a later call looks
         * again. Otherwise only ids cached by addToHierarchy are found.
         */
        OlapMember computeIfAbsent(Comparable parentId) {
            return idIsKey ? cache.computeIfAbsent(parentId, id -> olapHierarchy.lookupMemberByKey(id)) : cache.get(parentId);
        }
    }
}
