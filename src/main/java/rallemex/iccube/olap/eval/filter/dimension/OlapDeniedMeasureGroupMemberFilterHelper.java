/*
 * Deny-list helper: a calculated measure passes unless its measure group name is currently denied
 * for its cube. Denied names are stored in lower case per cube. Each addMeasureGroup call either
 * adds a name to the deny set or removes it, so the latest call for a group decides.
 */
package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapMeasureGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OlapDeniedMeasureGroupMemberFilterHelper extends OlapMeasureGroupMemberFilterHelper
{
    /**
     * Maps each cube to the lower-cased names of its currently denied measure groups.
     */
    private final Map<OlapCube, Set<String>> deniedGroupPerCube;

    public OlapDeniedMeasureGroupMemberFilterHelper()
    {
        deniedGroupPerCube = new HashMap<OlapCube, Set<String>>();
    }

    /**
     * Marking a group as authorized only removes it from the deny set, so these calls matter only
     * for groups denied earlier.
     */
    @Override
    public void addAuthorizedMeasureGroups(Set<OlapMeasureGroup> groups)
    {
        for (OlapMeasureGroup group : groups) {
            addMeasureGroup(group, true);
        }
    }

    @Override
    public void addMeasureGroup(OlapMeasureGroup group, boolean authorized)
    {
        OlapCube cube = group.getCube();

        // Authorizing a group on a cube with no deny set does nothing, and no empty set is
        // created.
        if (authorized) {
            Set<String> groups = deniedGroupPerCube.get(cube);
            if (groups != null) {
                groups.remove(group.getName().toLowerCase());
            }
        }
        else {
            // The deny set for a cube is created on the first denial.
            Set<String> groups = deniedGroupPerCube.computeIfAbsent(cube, k -> new HashSet<>());
            groups.add(group.getName().toLowerCase());
        }
    }

    @Override
    protected boolean isMeasureGroupAuthorized(OlapCube cube, String groupName)
    {
        // A cube with no deny set authorizes every group; otherwise the lower-cased name must be
        // absent.
        Set<String> groups = deniedGroupPerCube.get(cube);
        if (groups != null) {
            return !groups.contains(groupName.toLowerCase());
        }

        return true;
    }
}
