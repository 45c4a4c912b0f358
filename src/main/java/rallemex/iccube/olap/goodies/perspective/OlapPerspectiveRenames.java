/*
 * Keeps replacement names for dimensions, hierarchies, levels and members. Each kind has its own
 * map, keyed by the entity object. addName registers a name and getName reads it back, with null
 * meaning no rename was registered. The contains... methods report whether a name is already used
 * by a rename under the same parent, comparing names through OlapCaseInsensitiveName.equals.
 * isEmpty and the renamesX flags let a caller skip a whole kind of entity when it has no renames.
 */
package rallemex.iccube.olap.goodies.perspective;

import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapPerspectiveRenames {
    /**
     * Lookups depend on the entity types' equals and hashCode, and a second addName for the same
     * entity replaces the earlier name.
     */
    private final Map<OlapDimension, String> dimensionNames = new HashMap<OlapDimension, String>();
    private final Map<OlapHierarchy, String> hierarchyNames = new HashMap<OlapHierarchy, String>();
    private final Map<OlapLevel, String> levelNames = new HashMap<OlapLevel, String>();
    private final Map<OlapMember, String> memberNames = new HashMap<OlapMember, String>();

    /**
     * True only when all four maps are empty, i.e. no rename of any kind has been added.
     */
    public boolean isEmpty() {
        return this.dimensionNames.isEmpty()
               && this.hierarchyNames.isEmpty()
               && this.levelNames.isEmpty()
               && this.memberNames.isEmpty();
    }

    public boolean renamesDimensions() {
        return !this.dimensionNames.isEmpty();
    }

    public boolean renamesHierarchies() {
        return !this.hierarchyNames.isEmpty();
    }

    public boolean renamesLevels() {
        return !this.levelNames.isEmpty();
    }

    public boolean renamesMembers() {
        return !this.memberNames.isEmpty();
    }

    /**
     * Answers whether at least one renamed member belongs to the given level. It walks every
     * member rename, so the cost grows with the number of member renames, and it returns false at
     * once when there are none.
     */
    public boolean isRenamingMember(final OlapLevel level) {
        if (this.memberNames.isEmpty()) return false;

        for (OlapMember member : this.memberNames.keySet()) {
            if (member.getLevel().equals(level)) return true;
        }

        return false;
    }

    /**
     * Null means no rename was registered for this dimension; the same holds for the other getName
     * overloads.
     */
    @Nullable
    public String getName(final OlapDimension dimension) {
        return this.dimensionNames.get(dimension);
    }

    @Nullable
    public String getName(final OlapHierarchy hierarchy) {
        return this.hierarchyNames.get(hierarchy);
    }

    @Nullable
    public String getName(final OlapLevel level) {
        return this.levelNames.get(level);
    }

    @Nullable
    public String getName(final OlapMember member) {
        return this.memberNames.get(member);
    }

    /**
     * The name comes first and the entity second, the reverse of the map's key and value order.
     */
    public void addName(final String name, final OlapDimension dimension) {
        this.dimensionNames.put(dimension, name);
    }

    public void addName(final String name, final OlapHierarchy hierarchy) {
        this.hierarchyNames.put(hierarchy, name);
    }

    public void addName(final String name, final OlapLevel level) {
        this.levelNames.put(level, name);
    }

    public void addName(final String name, final OlapMember member) {
        this.memberNames.put(member, name);
    }

    /**
     * Checks every dimension rename, whichever dimension it was given to, so any dimension already
     * renamed to an equal name gives true.
     */
    public boolean containsDimensionName(final String name) {
        for (String dimensionName : this.dimensionNames.values()) {
            if (OlapCaseInsensitiveName.equals(name, dimensionName)) return true;
        }

        return false;
    }

    /**
     * Only renames of hierarchies whose dimension equals the given one count, so the same name
     * used under another dimension is not reported.
     */
    public boolean containsHierarchyName(final OlapDimension dimension, final String name) {
        for (Map.Entry<OlapHierarchy, String> entry : this.hierarchyNames.entrySet()) {
            OlapHierarchy hierarchy = entry.getKey();
            String hierarchyName = entry.getValue();
            if (dimension.equals(hierarchy.getDimension()) && OlapCaseInsensitiveName.equals(name, hierarchyName)) return true;
        }

        return false;
    }

    public boolean containsLevelName(final OlapHierarchy hierarchy, final String name) {
        for (Map.Entry<OlapLevel, String> entry : this.levelNames.entrySet()) {
            OlapLevel level = entry.getKey();
            String levelName = entry.getValue();
            if (hierarchy.equals(level.getHierarchy()) && OlapCaseInsensitiveName.equals(name, levelName)) return true;
        }

        return false;
    }

    /**
     * Scope is the level: only renamed members whose level equals the given level are compared.
     */
    public boolean containsMemberName(final OlapLevel level, final String name) {
        for (Map.Entry<OlapMember, String> entry : this.memberNames.entrySet()) {
            OlapMember member = entry.getKey();
            String memberName = entry.getValue();
            if (level.equals(member.getLevel()) && OlapCaseInsensitiveName.equals(name, memberName)) return true;
        }

        return false;
    }

    /**
     * Scope is the parent member: only renamed members whose parent equals the given member are
     * compared.
     */
    public boolean containsMemberName(final OlapMember parent, final String name) {
        for (Map.Entry<OlapMember, String> entry : this.memberNames.entrySet()) {
            OlapMember member = entry.getKey();
            String memberName = entry.getValue();

            OlapMember memberParent = member.getParent();
            // Renamed members with no parent are skipped, so they never match here.
            if ((memberParent != null) &&
                parent.equals(memberParent) && OlapCaseInsensitiveName.equals(name, memberName)) return true;
        }

        return false;
    }
}
