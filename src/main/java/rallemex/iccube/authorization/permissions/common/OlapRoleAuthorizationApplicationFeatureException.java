/*
 * Checked error raised when a role may not use a feature of an application. It wraps an
 * APPLICATION_FEATURE_NOT_AUTHORIZED definition error with the application name first and the
 * feature name second.
 */
package rallemex.iccube.authorization.permissions.common;

import rallemex.iccube.authorization.errors.OlapRoleDefinitionError;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;

public class OlapRoleAuthorizationApplicationFeatureException extends OlapRoleAuthorizationException {
	private static final long serialVersionUID = 2734864873704940083L;

	public OlapRoleAuthorizationApplicationFeatureException(String application, String feature) {
		super(new OlapRoleDefinitionError(OlapRoleDefinitionErrorCode.APPLICATION_FEATURE_NOT_AUTHORIZED, application, feature));
		
	}
	
}
