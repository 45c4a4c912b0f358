/*
 * Checked error raised when a role may not use an application. It wraps an
 * APPLICATION_NOT_AUTHORIZED definition error whose only parameter is the application name.
 */
package rallemex.iccube.authorization.permissions.common;

import rallemex.iccube.authorization.errors.OlapRoleDefinitionError;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;

public class OlapRoleAuthorizationApplicationException extends OlapRoleAuthorizationException {
	private static final long serialVersionUID = 7136224850511272395L;

	public OlapRoleAuthorizationApplicationException(String application) {
		super(new OlapRoleDefinitionError(OlapRoleDefinitionErrorCode.APPLICATION_NOT_AUTHORIZED, application));
	}
}
