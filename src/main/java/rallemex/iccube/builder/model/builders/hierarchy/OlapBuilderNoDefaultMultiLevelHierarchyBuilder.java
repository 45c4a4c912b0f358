/*
 * Builds a non-default multi-level hierarchy and ties its members to the dimension's default
 * hierarchy. After the shared init, it marks levels that duplicate a default-hierarchy level as
 * hollow clones pointing at the base hierarchy's level, then records which of its levels also
 * appear in the default hierarchy. That record drives addNoBaseBaseLink: if any level is missing
 * from the default hierarchy, the base member is linked as given; otherwise the base member is
 * walked up to an ancestor that lies on one of the shared levels.
 */
package rallemex.iccube.builder.model.builders.hierarchy;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderNoDefaultMultiLevelHierarchyBuilder extends OlapBuilderBaseMultilevelHierarchyBuilder<IOlapBuilderHierarchyDef> {

    /**
     * Shared level definitions in this hierarchy's order; left empty as soon as one level is not
     * in the default hierarchy.
     */
    private final List<IOlapBuilderHierarchyLevelDef> levelsInDefaultHierarchy = new ArrayList<>();

    /**
     * True when at least one level is absent from the default hierarchy; base members are then
     * linked without walking up.
     */
    private boolean addOnlyLeavesOfDefaultHierarchy;

    public OlapBuilderNoDefaultMultiLevelHierarchyBuilder(OlapBuilderContext context, OlapDimension olapDimension, OlapBuilderMultiLevelHierarchy hierarchyDef) {
        super(context, olapDimension, hierarchyDef);
        // Default definitions are rejected here.
        if (hierarchyDef.isDefault()) {
            throw new CdShouldNotBeHereProgrammingException();
        }
    }

    @Override
    public void init(IOlapBuilderHierarchyDef defaultHierarchy) {
        // super.init must come first because findCloneLevels reads olapHierarchy, which init
        // creates.
        super.init(defaultHierarchy);
        findCloneLevels(defaultHierarchy);
        // Reset so that a repeated init does not keep entries from an earlier run.
        levelsInDefaultHierarchy.clear();
        addOnlyLeavesOfDefaultHierarchy = false;

        List<IOlapBuilderHierarchyLevelDef> defaultLevels = defaultHierarchy.getLevels();
        List<IOlapBuilderHierarchyLevelDef> levels = hierarchyDef.getLevels();
        for (IOlapBuilderHierarchyLevelDef levelDef : levels) {
            // Example: levels Country, City against default Continent, Country, City keep both and
            // leave the flag false; levels Region, City set the flag on Region and clear the list.
            if (!defaultLevels.contains(levelDef)) {
                addOnlyLeavesOfDefaultHierarchy = true;
                levelsInDefaultHierarchy.clear();
                break;
            } else {
                levelsInDefaultHierarchy.add(levelDef);
            }
        }
    }

    private void findCloneLevels(IOlapBuilderHierarchyDef defaultHierarchy) {
        if (defaultHierarchy instanceof OlapBuilderMultiLevelHierarchy) {
            // Without ancestor aggregation only the last level is compared. Example: with three
            // levels, start is 2, so only index 2 is checked.
            int start = hierarchyDef.aggrFactOnAncestor() ? 0 : hierarchyDef.getLevels().size() - 1;
            int startDefault = defaultHierarchy.aggrFactOnAncestor() ? 0 : defaultHierarchy.getLevels().size() - 1;
            for (int i = start; i < hierarchyDef.getLevels().size(); i++) {
                IOlapBuilderHierarchyLevelDef levelDef = hierarchyDef.getLevels().get(i);
                for (int j = startDefault, size = defaultHierarchy.getLevels().size(); j < size; j++) {
                    IOlapBuilderHierarchyLevelDef baseLevelDef = defaultHierarchy.getLevels().get(j);
                    // The last flag tells isCloneLevel whether the base level is the default
                    // hierarchy's deepest level.
                    if (isCloneLevel(baseLevelDef, levelDef, j == size - 1)) {
                        markLevelAsClone(levelDef, baseLevelDef);
                    }
                }
            }
            // Called once, after all clone marks have been set.
            olapHierarchy.checkAndSetHollow();
        }
    }

    private void markLevelAsClone(IOlapBuilderHierarchyLevelDef levelDef, IOlapBuilderHierarchyLevelDef baseLevelDef) {
        OlapLevel level = lookupLevel(olapHierarchy, levelDef); // clone level
        // The base level is found in the dimension's base hierarchy by the default definition's
        // level name.
        OlapLevel baseLevel = lookupLevel(olapDimension.getBaseHierarchy(), baseLevelDef); // base hierarchy level
        level.setHollowLevel(baseLevel);
    }

    private OlapLevel lookupLevel(OlapHierarchy olapHierarchy, IOlapBuilderHierarchyLevelDef levelDef) {
        for (int i = 0; i < olapHierarchy.getLevels().size(); i++) {
            OlapLevel olapLevel = olapHierarchy.getLevels().get(i);
            // Exact, case-sensitive name match; a level not found raises a programming exception.
            if (olapLevel.getName(nameContext).equals(levelDef.getName())) {
                return olapLevel;
            }
        }
        throw new CdShouldNotBeHereProgrammingException();
    }

    private boolean isCloneLevel(IOlapBuilderHierarchyLevelDef baseLevelDef, IOlapBuilderHierarchyLevelDef levelDef, boolean lastLevel) {
        // A base level that is not the last one must have keys unique in its level before it can
        // be matched.
        if (!lastLevel && !baseLevelDef.isKeyUniqueInLevel()) {
            return false;
        }

        // Columns are compared by identity, so two equal-looking but distinct column definitions
        // do not match.
        boolean sameName = baseLevelDef.getNameColumn() == levelDef.getNameColumn();
        boolean sameKey = same(baseLevelDef.getKeyColumns(), levelDef.getKeyColumns());
        if (sameName && sameKey) {
            return true;
        }

        // With matching keys, uniqueness of keys on both sides is enough even when the name
        // columns differ.
        if (sameKey && baseLevelDef.isKeyUniqueInLevel() && levelDef.isKeyUniqueInLevel()) {
            return true;
        }

        // With matching names, both names must be unique and neither side may ignore name
        // collisions.
        return sameName && baseLevelDef.isNameUniqueInLevel() && levelDef.isNameUniqueInLevel() && !baseLevelDef.ignoreNameCollision()
                && !levelDef.ignoreNameCollision();
    }

    /**
     * Key lists match only when they have the same length and the same column objects in the same
     * order; two empty lists match.
     */
    private boolean same(List<IOlapBuilderDataColumnDef> keyColumns, List<IOlapBuilderDataColumnDef> otherKeyColumns) {
        if (keyColumns.size() == otherKeyColumns.size()) {
            for (int i = 0; i < keyColumns.size(); i++) {
                IOlapBuilderDataColumnDef keyColumn = keyColumns.get(i);
                IOlapBuilderDataColumnDef otherKeyColumn = otherKeyColumns.get(i);
                if (keyColumn != otherKeyColumn) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void addNoBaseBaseLink(OlapMember noBaseMember, OlapMember baseMember) {
        // A null base member, or the flag being set, skips the walk-up; nothing is linked unless
        // both members are non-null.
        OlapMember internalChild = (addOnlyLeavesOfDefaultHierarchy || baseMember == null) ? baseMember : getLeafMember(baseMember);
        if (internalChild != null && noBaseMember != null) {
            context.addNoBaseBaseLink(noBaseMember, internalChild);
        }
    }

    @Nullable
    private OlapMember getLeafMember(OlapMember leafOfDefaultHierarchy) {
        OlapMember local = leafOfDefaultHierarchy;
        OlapMember returnMember = local;
        boolean ragged = false;
        while (local != null) {
            String localLevelName = local.getLevel().getName(nameContext);
            for (IOlapBuilderHierarchyLevelDef level : levelsInDefaultHierarchy) {
                if (OlapCaseInsensitiveName.equals(level.getName(), localLevelName)) {
                    return returnMember;
                }
            }
            ragged = ragged || isMemberRagged(levelsInDefaultHierarchy, local);
            local = local.getParent();

            // Once a gap is seen, the member reached just before that gap is kept while the walk
            // continues upward to confirm that a shared level exists.
            returnMember = (ragged) ? returnMember : local;
        }
        return null;
    }

    /**
     * True only when the parent skips levels and one of the skipped levels is in the given list.
     * Example: a member at depth 3 whose parent is at depth 1 checks the level at index 2.
     */
    private boolean isMemberRagged(List<IOlapBuilderHierarchyLevelDef> levels, OlapMember local) {
        OlapMember parent = local.getParent();
        if (parent == null) {
            return false;
        }

        int localDepth = local.getLevel().getDepth();
        int parentDepth = parent.getLevel().getDepth();

        if (localDepth == parentDepth + 1) {
            return false;
        }

        for (int i = parentDepth + 1; i < localDepth; i++) {
            OlapLevel olapLevel = local.getHierarchy().getLevels().get(i);
            for (IOlapBuilderHierarchyLevelDef level : levels) {
                if (OlapCaseInsensitiveName.equals(level.getName(), olapLevel.getName(nameContext))) {
                    return true;
                }
            }
        }
        return false;
    }
}
