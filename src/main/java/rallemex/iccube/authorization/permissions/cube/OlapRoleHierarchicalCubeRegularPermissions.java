/*
 * Cube permissions limited to a set of measure groups. The constructor indexes the authorized
 * groups by their facts definition. It then builds, once, a measures-dimension permission whose
 * hierarchy exposes only the measure members of those groups, and getMeasuresPermissions returns
 * that stored value. Measure group names are matched case-insensitively.
 */
package rallemex.iccube.authorization.permissions.cube;

import rallemex.iccube.authorization.definition.common.OlapRoleEntityListTypeDefinition;
import rallemex.iccube.authorization.permissions.common.OlapRoleAccess;
import rallemex.iccube.authorization.permissions.dimension.OlapRoleHierarchicalDimensionRegularPermissions;
import rallemex.iccube.authorization.permissions.hierarchy.OlapRoleHierarchicalHierarchyRegularPermissions;
import rallemex.iccube.authorizationx.permissions.cube.OlapRoleCubeRegularPermissions;
import rallemex.iccube.authorizationx.permissions.dimension.OlapRoleDimensionPermissions;
import rallemex.iccube.authorizationx.permissions.hierarchy.OlapRoleHierarchyPermissions;
import rallemex.iccube.authorizationx.permissions.measuregroup.OlapRoleMeasureGroupPermissions;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OlapRoleHierarchicalCubeRegularPermissions extends OlapRoleCubeRegularPermissions {

	/**
	 * Keyed by the group's facts definition. If two permissions share a key, the later one in the
	 * constructor's list replaces the earlier one.
	 */
	private final Map<IOlapBuilderBaseFactsDef, OlapRoleMeasureGroupPermissions> authorizedMeasureGroups = new HashMap<IOlapBuilderBaseFactsDef, OlapRoleMeasureGroupPermissions>();
	private final OlapRoleDimensionPermissions asMeasuresDimensionPermissions;
	
	public OlapRoleHierarchicalCubeRegularPermissions(OlapCube cube, OlapRoleAccess access, List<OlapRoleMeasureGroupPermissions> authorizedMeasureGroups) {
		super(cube, access);
		// The map must be filled before setupAsMeasuresDimensionPermissions runs, because that
		// method filters measures through isMeasureGroupAuthorized, which reads this map. In the
		// reverse order every measure would be rejected.
		for(OlapRoleMeasureGroupPermissions authorizedMeasureGroup : authorizedMeasureGroups) {
			this.authorizedMeasureGroups.put(authorizedMeasureGroup.getMeasureGroup(), authorizedMeasureGroup);
		}
		this.asMeasuresDimensionPermissions = setupAsMeasuresDimensionPermissions();
	}

	private OlapRoleDimensionPermissions setupAsMeasuresDimensionPermissions() {
		OlapMeasuresDimension dimension = this.cube.getMeasuresDimension();
		OlapHierarchy hierarchy = dimension.getMeasureHierarchy();	
	    List<OlapMember> authorizedMeasureMembers = getAuthorizedMeasureMembers();
	    // The default member is the first authorized measure, in the order that getMeasureMembers
	    // returns them. If no authorized group owns any measure, the list is empty and get(0)
	    // throws IndexOutOfBoundsException.
	    OlapMember defaultMember = authorizedMeasureMembers.get(0);
		// A SELECTION list over exactly the authorized members, so the measures hierarchy shows
		// only those members.
		OlapRoleHierarchyPermissions hierarchyPermissions = new OlapRoleHierarchicalHierarchyRegularPermissions(this.cube.getCalcMemberManager(), hierarchy, OlapRoleEntityListTypeDefinition.SELECTION, OlapIteratorFactory.instance(authorizedMeasureMembers), defaultMember, false);
		return new OlapRoleHierarchicalDimensionRegularPermissions(dimension, hierarchyPermissions);
	}

	private List<OlapMember> getAuthorizedMeasureMembers() {		
		List<OlapMember> authorized = new ArrayList<OlapMember>();
	    // Keeps each measure whose group name matches an authorized group. For example, with Sales
	    // and Stock authorized, the measures of a Returns group are left out.
	    for(OlapMeasureMember measureMember : this.cube.getMeasuresDimension().getMeasureMembers(null)) {
	    	if(isMeasureGroupAuthorized(measureMember.getMeasureGroupName())) {
	    		authorized.add(measureMember);
	    	}
	    }
		return authorized;
	}

	@Override
	public OlapRoleDimensionPermissions getMeasuresPermissions() {
		return this.asMeasuresDimensionPermissions;
	}

	@Override
	public boolean isMeasureGroupAuthorized(String measureGroupName) {
		// Linear scan over the keys, comparing names case-insensitively, so "sales" matches a
		// group named "Sales".
		for(IOlapBuilderBaseFactsDef authorizedMeasureGroup : this.authorizedMeasureGroups.keySet()) {
			if(OlapCaseInsensitiveName.equals(measureGroupName, authorizedMeasureGroup.getMeasureGroupName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Collection<OlapRoleMeasureGroupPermissions> getAuthorizedMeasureGroups() {
		// Returns the map's values, so there is one entry per distinct facts definition.
		return this.authorizedMeasureGroups.values();
	}

}
