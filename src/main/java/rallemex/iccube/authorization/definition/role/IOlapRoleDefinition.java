/*
 * Read-only view of a role: its UUID, name, optional description and parsed dashboards and docs
 * permission profiles, of which only the docs profile may be null.
 */
package rallemex.iccube.authorization.definition.role;

import rallemex.iccube.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsProfile;
import rallemex.iccube.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;

import org.jetbrains.annotations.Nullable;

public interface IOlapRoleDefinition {
	
	String getUUID();
	
	String getName();
	
	@Nullable
	String getDescription();
	
	OlapRoleFlatDashboardsProfile getValidatedDashboardsPermissions();
	
	@Nullable
	OlapRoleFlatDocsProfile getValidatedDocsPermissions();
}
