/*
 * Resolves names by applying perspective renames first and falling back to a request context when
 * the perspective has no entry. Captions come from the request context only. Unique-name changes
 * are reported only from the perspective renames. They cascade upward: a level counts as changed
 * when it, its hierarchy or that hierarchy's dimension is renamed.
 */
package rallemex.iccube.olap.component.naming;

import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyValues;
import rallemex.iccube.olap.goodies.perspective.OlapPerspectiveRenames;

public final class OlapPerspectiveNamesContext extends OlapNameContext {

    private final OlapPerspectiveRenames renames;
    private final OlapRequestNamesContext nameContext;
    private final boolean renamesDimensions;
    private final boolean renamesHierarchies;
    private final boolean renamesLevels;
    private final boolean renamesMembers;

    /**
     * The four flags are read once here, so later changes to what the renames object reports are
     * not seen by the name lookups. isRenamingMember still asks the renames object on each call.
     */
    public OlapPerspectiveNamesContext(OlapRequestNamesContext nameContext, OlapPerspectiveRenames renames) {
        this.nameContext = nameContext;
        this.renames = renames;
        this.renamesDimensions = renames.renamesDimensions();
        this.renamesHierarchies = renames.renamesHierarchies();
        this.renamesLevels = renames.renamesLevels();
        this.renamesMembers = renames.renamesMembers();
    }

    @Override
    public boolean isRenamingMember(OlapLevel level) {
        // Member renaming holds if either the perspective or the request context claims it for the
        // level.
        return renames.isRenamingMember(level) || nameContext.isRenamingMember(level);
    }

    @Override
    public String getDimensionName(OlapDimension dimension, String name) {
        // A null from renames means no entry for this dimension, so the request context decides.
        // The same pattern is repeated for hierarchies, levels and members.
        if (renamesDimensions) {
            String newName = renames.getName(dimension);
            if (newName != null) {
                return newName;
            }
        }
        return nameContext.getDimensionName(dimension, name);
    }

    @Override
    public boolean hasNewUniqueName(OlapDimension dimension) {
        // The request context is not consulted here, only the perspective's own entry.
        return renamesDimensions && renames.getName(dimension) != null;
    }

    @Override
    public String getHierarchyName(OlapHierarchy hierarchy, String name) {
        if (renamesHierarchies) {
            String newName = renames.getName(hierarchy);
            if (newName != null) {
                return newName;
            }
        }
        return nameContext.getHierarchyName(hierarchy, name);
    }

    @Override
    public boolean hasNewUniqueName(OlapHierarchy hierarchy) {
        // A hierarchy's unique name embeds its dimension's, so a renamed dimension alone makes
        // this true even when the hierarchy itself has no rename entry.
        return (renamesHierarchies && renames.getName(hierarchy) != null) || hasNewUniqueName(hierarchy.getDimension());
    }

    @Override
    public String getLevelName(OlapLevel level, String name) {
        if (renamesLevels) {
            String newName = renames.getName(level);
            if (newName != null) {
                return newName;
            }
        }
        return nameContext.getLevelName(level, name);
    }

    @Override
    public boolean hasNewUniqueName(OlapLevel level) {
        // Walks level, then hierarchy, then dimension. With only the dimension renamed, this
        // returns true through two nested calls.
        return (renamesLevels && renames.getName(level) != null) || hasNewUniqueName(level.getHierarchy());
    }

    @Override
    public String getMemberName(OlapMember member, String name) {
        if (renamesMembers) {
            String newName = renames.getName(member);
            if (newName != null) {
                return newName;
            }
        }
        return nameContext.getMemberName(member, name);
    }

    @Override
    public String getCaption(OlapMemberPropertyValues values) {
        return nameContext.getCaption(values);
    }
}
