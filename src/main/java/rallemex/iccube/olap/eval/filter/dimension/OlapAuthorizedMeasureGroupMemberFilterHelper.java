/*
 * Allow-list helper: a calculated measure passes only if its measure group name was recorded for
 * its cube. Names are stored and compared in lower case per cube, so lookups ignore case.
 */
package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapMeasureGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OlapAuthorizedMeasureGroupMemberFilterHelper extends OlapMeasureGroupMemberFilterHelper
{
    /**
     * Maps each cube to the lower-cased names of the measure groups recorded for it.
     */
    private final Map<OlapCube, Set<String>> authorizedGroupPerCube;

    public OlapAuthorizedMeasureGroupMemberFilterHelper()
    {
        authorizedGroupPerCube = new HashMap<OlapCube, Set<String>>();
    }

    @Override
    public void addAuthorizedMeasureGroups(Set<OlapMeasureGroup> groups)
    {
        // Records every group in the set through addMeasureGroup.
        for (OlapMeasureGroup group : groups) {
            addMeasureGroup(group, true);
        }
    }

    @Override
    public void addMeasureGroup(OlapMeasureGroup group, boolean authorized)
    {
        OlapCube cube = group.getCube();

        // The set for a cube is created the first time one of its groups is recorded.
        Set<String> groups = authorizedGroupPerCube.computeIfAbsent(cube, k -> new HashSet<>());
        // Lower-casing here and in the lookup makes "Sales" and "SALES" the same group.
        groups.add(group.getName().toLowerCase());
    }

    @Override
    protected boolean isMeasureGroupAuthorized(OlapCube cube, String groupName)
    {
        // A cube with no recorded groups authorizes no group.
        Set<String> groups = authorizedGroupPerCube.get(cube);
        if (groups != null) {
            return groups.contains(groupName.toLowerCase());
        }

        return false;
    }
}
