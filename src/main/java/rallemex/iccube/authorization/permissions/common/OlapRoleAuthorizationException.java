/*
 * Base checked exception for role authorization failures, carrying a single definition error. The
 * second constructor builds that error from a code and its parameters, so callers need not create
 * it themselves.
 */
package rallemex.iccube.authorization.permissions.common;

import rallemex.common.exception.CdException;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionError;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;

import java.io.Serializable;

public class OlapRoleAuthorizationException extends CdException {
	private static final long serialVersionUID = -5238211068714572708L;

	public OlapRoleAuthorizationException(OlapRoleDefinitionError error) {
		super(error);
	}
	
	public OlapRoleAuthorizationException(OlapRoleDefinitionErrorCode code, Serializable ... params) {
		this(new OlapRoleDefinitionError(code, params));
	}
}
