/*
 * Decides which members, levels and hierarchies a perspective lets through, and which default
 * member it gives each hierarchy. Visibility rules arrive through the package-private addEntity
 * overloads. They are kept in one OlapMemberFilterByHierarchy per hierarchy, and a hierarchy with
 * no entry is not filtered. A member check first applies that per-hierarchy filter, then passes
 * the verdict to the measure group helper, whose answer is final. Each addEntity call reads or
 * creates the entry, lets it change itself, and stores the result back, dropping the entry once it
 * hides nothing.
 */
package rallemex.iccube.olap.goodies.perspective;

import rallemex.common.exception.CdRuntimeException;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.OlapMeasureGroup;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.filter.dimension.OlapAbstractMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapDeniedMeasureGroupMemberFilterHelper;
import rallemex.iccube.olap.eval.filter.dimension.OlapMeasureGroupMemberFilterHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapPerspectiveMemberFilter extends OlapAbstractMemberFilter {
    private final String name;
    /**
     * Holds entries only for hierarchies that still restrict something; updateFilter removes an
     * entry whenever the nested filter returns null to report itself empty.
     */
    private final Map<OlapHierarchy, OlapMemberFilterByHierarchy> filters;
    private final OlapMeasureGroupMemberFilterHelper authorizedMeasureGroups;
    /**
     * Holds at most one default per hierarchy; addDefaultMember replaces any earlier one for the
     * same hierarchy.
     */
    private final Map<OlapHierarchy, OlapMember> defaultMembers;

    public OlapPerspectiveMemberFilter(String name) {
        this.name = name;
        this.filters = new HashMap<>();
        this.authorizedMeasureGroups = new OlapDeniedMeasureGroupMemberFilterHelper();
        this.defaultMembers = new HashMap<>();
    }

    /**
     * Shares the three collections of the given filter by reference rather than copying them. An
     * addEntity or addDefaultMember call on either instance is therefore seen by both; only the
     * name differs.
     */
    public OlapPerspectiveMemberFilter(OlapPerspectiveMemberFilter filter, String name) {
        this.name = name;
        this.filters = filter.filters;
        this.authorizedMeasureGroups = filter.authorizedMeasureGroups;
        this.defaultMembers = filter.defaultMembers;
    }

    /**
     * True when the hierarchy has no entry. Because empty filters are removed, this means no rule
     * restricts it.
     */
    @Override public boolean isNotFiltering(OlapHierarchy hierarchy) {
        return filters.get(hierarchy) == null;
    }

    @Override public boolean isAccepting(OlapMember member) {
        // Hierarchy and level rules are decided first; the measure group helper receives that
        // verdict along with the member, and its answer is returned unchanged.
        boolean accepted = isAcceptingWithoutMeasureGroup(member);
        return authorizedMeasureGroups.isAuthorized(member, accepted);
    }

    private boolean isAcceptingWithoutMeasureGroup(OlapMember member) {
        OlapMemberFilterByHierarchy filter = filters.get(member.getHierarchy());
        return filter == null || filter.isAccepting(member);
    }

    public boolean isAccepting(OlapHierarchy hierarchy) {
        OlapMemberFilterByHierarchy filter = filters.get(hierarchy);
        return filter == null || filter.isAccepting();
    }

    @Override public boolean isAccepting(OlapLevel level) {
        OlapMemberFilterByHierarchy filter = filters.get(level.getHierarchy());
        return filter == null || filter.isAccepting(level);
    }

    @Override public OlapMember getRedefinedDefaultMember(OlapHierarchy hierarchy) {
        OlapMember defaultMember = getPerspectiveDefaultMember(hierarchy);
        // A default set through addDefaultMember wins over the hierarchy's own defined default.
        return defaultMember != null ? defaultMember
                : hierarchy.getDefinedDefaultMember();
    }

    @Nullable protected final OlapMember getPerspectiveDefaultMember(OlapHierarchy hierarchy) {
        return defaultMembers.get(hierarchy);
    }

    @Override public String getName() {
        return "perspective-" + name;
    }

    /*package*/ void addEntity(OlapMeasureGroup measureGroup, boolean visible) {
        authorizedMeasureGroups.addMeasureGroup(measureGroup, visible);
    }

    /*package*/ void addEntity(OlapHierarchy hierarchy, boolean visible) {
        OlapMemberFilterByHierarchy filter = getOrCreate(hierarchy);
        // getOrCreate has already stored a fresh visible filter. Showing the hierarchy returns
        // null, which removes that entry and discards any level or member rules it held; hiding
        // keeps the entry.
        filter = filter.setHierarchyVisible(visible);

        updateFilter(hierarchy, filter);
    }

    /*package*/ void addEntity(OlapLevel level, boolean visible) {
        OlapHierarchy olapHierarchy = level.getHierarchy();
        OlapMemberFilterByHierarchy filter = getOrCreate(olapHierarchy);
        filter = filter.addEntity(level, visible);

        updateFilter(olapHierarchy, filter);
    }

    /*package*/ void addEntity(OlapMember member, boolean visible) {
        OlapHierarchy olapHierarchy = member.getHierarchy();
        OlapMemberFilterByHierarchy filter = getOrCreate(olapHierarchy);
        filter = filter.addEntity(member, visible);

        updateFilter(olapHierarchy, filter);
    }

    private void updateFilter(OlapHierarchy hierarchy, OlapMemberFilterByHierarchy newFilter) {
        if (newFilter == null) {
            filters.remove(hierarchy);
        } else {
            filters.put(hierarchy, newFilter);
        }
    }

    private OlapMemberFilterByHierarchy getOrCreate(OlapHierarchy olapHierarchy) {
        OlapMemberFilterByHierarchy filter = filters.get(olapHierarchy);
        if (filter == null) {
            // New entries start with the hierarchy visible, so a level or member rule on its own
            // only narrows an otherwise visible hierarchy.
            filter = new OlapMemberFilterByHierarchy(olapHierarchy, true);
            filters.put(olapHierarchy, filter);
        }
        return filter;
    }

    public boolean isEmpty() {
        // Rules added for measure groups are not part of this check; only hierarchy entries and
        // default members count.
        return filters.isEmpty() &&
                defaultMembers.isEmpty();
    }

    public void addDefaultMember(OlapMember defaultMember) {
        defaultMembers.put(defaultMember.getHierarchy(), defaultMember);
    }

    /**
     * Holds the rules of one hierarchy: a hierarchy-wide flag, levels explicitly hidden or shown,
     * and a bitmap of individually hidden or shown members.
     */
    private static class OlapMemberFilterByHierarchy {
        private final OlapHierarchy hierarchy;
        private final Set<OlapLevel> invisibleLevels = new HashSet<>();
        private final Set<OlapLevel> visibleLevels = new HashSet<>();
        private OlapBitmapMemberFilter invisibleMembers = new OlapBitmapMemberFilter();
        private boolean hierarchyVisible;

        public OlapMemberFilterByHierarchy(OlapHierarchy hierarchy, boolean hierarchyVisible) {
            this.hierarchy = hierarchy;
            this.hierarchyVisible = hierarchyVisible;
        }

        public boolean isAccepting(OlapMember member) {
            if (member.getHierarchy() != hierarchy) {
                // Hierarchies are compared by identity. A member of another hierarchy means the
                // map lookup and this filter disagree, and that is raised as an error.
                throw new CdRuntimeException("Hierarchy inconsistency [" + ONames.uname4Log(hierarchy) + "] - [" + ONames.uname4Log(member.getHierarchy()) + "]");
            }

            // A level passes when the hierarchy is visible and the level is not hidden, or when
            // the level was explicitly shown. A shown level thus stays visible inside a hidden
            // hierarchy, and members of a passing level are then checked against the bitmap.
            if (
                (hierarchyVisible && !invisibleLevels.contains(member.getLevel())) ||
                (visibleLevels.contains(member.getLevel()))
            ) {
                return invisibleMembers == null || invisibleMembers.isAccepting(member);
            }
            return false;
        }

        public boolean isAccepting(OlapLevel level) {
            return (hierarchyVisible && !invisibleLevels.contains(level)) || visibleLevels.contains(level);
        }

        public boolean isAccepting() {
            return hierarchyVisible;
        }

        @Nullable /*package*/ OlapMemberFilterByHierarchy setHierarchyVisible(boolean hierarchyVisible) {
            if (hierarchyVisible) {
                this.hierarchyVisible = true;
                this.invisibleLevels.clear();
                // Showing the whole hierarchy drops hidden levels and members. The null result
                // tells the caller to remove this filter.
                this.invisibleMembers = new OlapBitmapMemberFilter();
                return null;
            } else {
                this.hierarchyVisible = false;
                return this;
            }
        }

        @Nullable private OlapMemberFilterByHierarchy asNullIfEmpty() {
            // visibleLevels is not checked because, with the hierarchy visible and no hidden
            // level, every level already passes.
            if (hierarchyVisible && invisibleLevels.isEmpty() && invisibleMembers.isEmpty()) {
                return null;
            }
            return this;
        }

        @Nullable /*package*/ OlapMemberFilterByHierarchy addEntity(OlapLevel level, boolean visible) {
            // Hiding a level inside an already hidden hierarchy records nothing new.
            if (!hierarchyVisible && !visible) {
                return asNullIfEmpty();
            }

            OlapLevel locLevel = level;
            // Hiding walks from the level through each getNextLevel, and showing walks through
            // each getPreviousLevel. For A, B, C where B.getNextLevel() is C and
            // B.getPreviousLevel() is A, hiding B hides B and C, while showing B shows B and A.
            if (!visible) {
                do {
                    doAddLevel(locLevel, visible);
                } while ((locLevel = locLevel.getNextLevel()) != null);
            } else {
                do {
                    doAddLevel(locLevel, visible);
                } while ((locLevel = locLevel.getPreviousLevel()) != null);
            }

            return asNullIfEmpty();
        }

        private void doAddLevel(OlapLevel level, boolean visible) {
            if (visible) {
                // Moves the level out of the opposite set, so after each step a level sits in at
                // most one of the two sets.
                invisibleLevels.remove(level);
                visibleLevels.add(level);
            } else {
                invisibleLevels.add(level);
                visibleLevels.remove(level);
            }
        }

        @Nullable /*package*/ OlapMemberFilterByHierarchy addEntity(OlapMember member, boolean visible) {
            // As with levels, hiding a member of a hidden hierarchy records nothing new.
            if (!hierarchyVisible && !visible) {
                return asNullIfEmpty();
            }

            if (visible) {
                invisibleMembers.addVisibleMember(member);

                // For a shown member whose level is hidden, the level-wide rule is replaced by
                // hiding every other member of that level one by one. The level is then un-hidden,
                // so it becomes visible again except for those other members.
                if (invisibleLevels.contains(member.getLevel())) {
                    OlapIterator<OlapMember> iter = member.getLevel().getMembers(null).getIterator(false);
                    // Iteration starts after reset and stops when next returns null.
                    iter.reset();
                    OlapMember levelMember;
                    while ((levelMember = iter.next()) != null) {
                        if (!OlapMember.equal(member, levelMember)) {
                            invisibleMembers.addInvisibleMember(levelMember);
                        }
                    }
                    invisibleLevels.remove(member.getLevel());
                }
            } else if (!invisibleLevels.contains(member.getLevel())) {
                invisibleMembers.addInvisibleMember(member);
            }
            return asNullIfEmpty();
        }
    }
}
