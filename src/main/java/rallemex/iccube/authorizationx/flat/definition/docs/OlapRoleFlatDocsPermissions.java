/*
 * Pairs a role name with the READ or WRITE right it holds on one docs path;
 * OlapRoleFlatDocsProfile creates one per path rule, and applyInheritedPermissions is fixed to
 * true for every instance.
 */
package rallemex.iccube.authorizationx.flat.definition.docs;

public class OlapRoleFlatDocsPermissions {

	private final String roleName;
	private final boolean applyInheritedPermissions = true;
	
	private OlapRoleFlatDocsAccessRights permissions;
	

	public OlapRoleFlatDocsPermissions(String roleName, OlapRoleFlatDocsAccessRights permissions) {
		super();
		this.roleName = roleName;
		this.permissions = permissions;
	}


	public String getRoleName() {
		return roleName;
	}

	public boolean isApplyInheritedPermissions() {
		return applyInheritedPermissions;
	}

	public OlapRoleFlatDocsAccessRights getPermissions() {
		return permissions;
	}
	
}
