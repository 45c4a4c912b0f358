/*
 * Holds a role's regular permissions on one hierarchy: a member filter, and, when applyToCells is
 * set, the same member selection kept as either allowed or denied cells. The list type decides
 * both parts. SELECTION yields a positive filter and allowed cells, ALL_MINUS_SELECTION yields a
 * negative filter and denied cells, and any other type throws
 * CdShouldNotBeHereProgrammingException. The cell getters hand out new iterator instances on each
 * call.
 */
package rallemex.iccube.authorization.permissions.hierarchy;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.authorization.definition.common.OlapRoleEntityListTypeDefinition;
import rallemex.iccube.authorization.permissions.filter.dimension.OlapRoleHierarchyFilter;
import rallemex.iccube.authorization.permissions.filter.dimension.OlapRoleNegativeHierarchyFilter;
import rallemex.iccube.authorization.permissions.filter.dimension.OlapRolePositiveHierarchyFilter;
import rallemex.iccube.authorizationx.permissions.hierarchy.OlapRoleHierarchyRegularPermissions;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;

import org.jetbrains.annotations.Nullable;

public class OlapRoleHierarchicalHierarchyRegularPermissions extends OlapRoleHierarchyRegularPermissions {

    // positive or negative filter on the hierarchy members
    private final OlapRoleHierarchyFilter hierarchyFilter;
    /**
     * When false, both cell iterators stay null and only the member filter restricts the role.
     */
    private final boolean applyToCells;

    // whitelisting cells, [null]
    @Nullable
    private final OlapIterator<? extends OlapMember> allowedCells;

    // blacklisting cells, [null]
    @Nullable
    private final OlapIterator<? extends OlapMember> deniedCells;

//    ------------------------------------------------------------------------
//     robotic '.ctors
//    ------------------------------------------------------------------------

    public OlapRoleHierarchicalHierarchyRegularPermissions(OlapCalculatedMemberManager calcMembers,
                                                           OlapHierarchy hierarchy,
                                                           OlapRoleEntityListTypeDefinition type,
                                                           OlapIterator<? extends OlapMember> memberSelection,
                                                           @Nullable OlapMember defaultMember,
                                                           boolean applyToCells) {
        super(hierarchy);

        // Built before the cell fields, so an unsupported type throws here during construction.
        this.hierarchyFilter = setupHierarchyFilter(calcMembers, hierarchy, type, memberSelection, defaultMember);

        this.applyToCells = applyToCells;
        if (this.applyToCells) {
            if (type == OlapRoleEntityListTypeDefinition.SELECTION) {
                // The same iterator object is also passed to the filter above; the getters return
                // newInstance() results rather than this object.
                this.allowedCells = memberSelection;
                this.deniedCells = null;

            } else if (type == OlapRoleEntityListTypeDefinition.ALL_MINUS_SELECTION) {
                this.allowedCells = null;
                this.deniedCells = memberSelection;

            } else {
                throw new CdShouldNotBeHereProgrammingException();
            }

        } else {
            // Both fields are final, so this path must assign null to them explicitly.
            this.allowedCells = null;
            this.deniedCells = null;
        }
    }

    private static OlapRoleHierarchyFilter setupHierarchyFilter(OlapCalculatedMemberManager calcMembers,
                                                                OlapHierarchy hierarchy,
                                                                OlapRoleEntityListTypeDefinition type,
                                                                OlapIterator<? extends OlapMember> memberSelection,
                                                                @Nullable OlapMember defaultMember) {
        if (type == OlapRoleEntityListTypeDefinition.SELECTION) {
            // SELECTION maps to the positive filter and ALL_MINUS_SELECTION to the negative one.
            // Each gets the same calculated members, hierarchy, possibly null default member and
            // selection.
            return new OlapRolePositiveHierarchyFilter(
                    calcMembers, hierarchy, defaultMember, memberSelection);
        } else if (type == OlapRoleEntityListTypeDefinition.ALL_MINUS_SELECTION) {
            return new OlapRoleNegativeHierarchyFilter(
                    calcMembers, hierarchy, defaultMember, memberSelection);
        } else {
            throw new CdShouldNotBeHereProgrammingException();
        }
    }

//    ------------------------------------------------------------------------
//     'getters
//    ------------------------------------------------------------------------

    @Override
    public OlapRoleHierarchyFilter getHierarchyFilter() {
        return this.hierarchyFilter;
    }

    public boolean isApplyToCells() {
        return this.applyToCells;
    }

    @Nullable
    public OlapIterator<? extends OlapMember> getAllowedCells() {
        // Non-null only when applyToCells was set with SELECTION. Each call returns a fresh
        // newInstance(), so callers never receive the stored iterator object.
        return this.allowedCells != null ? this.allowedCells.newInstance() : null;
    }

    @Nullable
    public OlapIterator<? extends OlapMember> getDeniedCells() {
        // Null unless applyToCells was set with ALL_MINUS_SELECTION; otherwise copies the same way
        // as getAllowedCells().
        return this.deniedCells != null ? this.deniedCells.newInstance() : null;
    }

}
