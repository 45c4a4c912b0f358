/*
 * Builds a role's application permissions from its validated definition. A full-control role gets
 * the shared FULL_CONTROL value. Any other role gets one entry per validated application, each
 * listing only the names of its enabled features, and the role's name is passed along as the debug
 * label.
 */
package rallemex.iccube.authorization.permissions.applications.builder;

import rallemex.iccube.authorization.definition.application.OlapRoleApplicationDefinition;
import rallemex.iccube.authorization.definition.application.OlapRoleApplicationFeatureDefinition;
import rallemex.iccube.authorization.definition.application.OlapRoleApplicationsDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationFeaturePermissions;
import rallemex.iccube.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.iccube.authorization.permissions.common.builder.OlapRoleAbstractPermissionsBuilder;

import java.util.ArrayList;
import java.util.List;

public class OlapRoleApplicationPermissionsBuilder extends OlapRoleAbstractPermissionsBuilder {
	
	public OlapRoleApplicationPermissions createApplicationPermissions(OlapRoleDefinition validDefinition) {
		OlapRoleApplicationPermissions permissions;
		// Full control takes a shortcut: the application definitions are never read, and every
		// full-control role receives the same FULL_CONTROL instance.
		if(validDefinition.isFullControl()) {
			permissions = OlapRoleApplicationPermissions.FULL_CONTROL;
		} else {
			OlapRoleApplicationsDefinition validatedApplicationsDefinitions = validDefinition.getApplicationsPermissions();
			permissions = create(validDefinition.getName(), validatedApplicationsDefinitions);
		}
		return permissions;
	}
	
	/**
	 * An application whose features are all disabled still gets an entry, with an empty feature
	 * list. A definition with no validated applications yields permissions holding an empty
	 * application list.
	 */
	public static OlapRoleApplicationPermissions create(String debug, OlapRoleApplicationsDefinition validatedApplicationsDefinitions) {
		List<OlapRoleApplicationFeaturePermissions> applications = new ArrayList<OlapRoleApplicationFeaturePermissions>();
		for(OlapRoleApplicationDefinition validatedApplicationsDefinition : validatedApplicationsDefinitions.getValidatedPermissions()) {
			List<String> authorizedFeatureNames = new ArrayList<String>();
			for(OlapRoleApplicationFeatureDefinition featureDefinition : validatedApplicationsDefinition.getValidatedFeatures()) {
				if(featureDefinition.isEnabled()) {
					authorizedFeatureNames.add(featureDefinition.getName());
				}
			}
			applications.add(new OlapRoleApplicationFeaturePermissions(validatedApplicationsDefinition.getName(), authorizedFeatureNames));
		}
		return new OlapRoleApplicationPermissions(debug, applications);
	}

}
