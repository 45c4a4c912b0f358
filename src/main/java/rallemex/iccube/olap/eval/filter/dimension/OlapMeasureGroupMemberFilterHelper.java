/*
 * Adds measure-group permission checks on top of an earlier accept decision. Subclasses record
 * groups and decide, per cube and group name, whether a group is authorized. isAuthorized only
 * ever narrows the earlier result.
 */
package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapMeasureGroup;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.Set;

public abstract class OlapMeasureGroupMemberFilterHelper
{
    public abstract void addAuthorizedMeasureGroups(Set<OlapMeasureGroup> groups);

    public abstract void addMeasureGroup(OlapMeasureGroup group,
                                         boolean authorized);

    /**
     * Turns an accepted result into false only for a calculated measure whose permission group the
     * subclass does not authorize. Rejected members, non-calculated members and non-measures keep
     * the result they came in with. A calculated measure with no group name passes.
     */
    public boolean isAuthorized(OlapMember member, boolean accepted)
    {
        if (accepted) {
            if (member.isCalculated()) {
                if (member.isMeasure()) {
                    String measureGroupName = member.getMeasureGroupNameForPermissions();
                    if (measureGroupName == null) {
                        return true;
                    }

                    OlapCube cube = member.getCube();
                    return isMeasureGroupAuthorized(cube, measureGroupName);
                }
            }
        }

        return accepted;
    }

    /**
     * Called with the member's cube and its raw group name; implementations decide whether case
     * matters.
     */
    protected abstract boolean isMeasureGroupAuthorized(OlapCube cube,
                                                        String groupName);
}
