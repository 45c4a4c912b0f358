/*
 * Unchecked authorization failure that carries a list of contextual errors alongside its message,
 * so callers can report structured errors even for unexpected failures.
 */
package rallemex.iccube.authorization.permissions.common;

import rallemex.common.exception.CdRuntimeException;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionError;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.contextual.OlapContextualError;

import java.util.ArrayList;
import java.util.List;

public class OlapRoleAuthorizationRuntimeException extends CdRuntimeException {
	private static final long serialVersionUID = 5834211157177720966L;

	private final List<? extends OlapContextualError> errors;
	
	/**
	 * The message-only form wraps the message in a single UNEXPECTED_ERROR definition error, so
	 * getErrors returns a one-element list instead of null.
	 */
	public OlapRoleAuthorizationRuntimeException(String message) {
		this(message, setupErrors(message));
	}
	
	/**
	 * The list is stored as given: a null or empty list passed here is what getErrors returns.
	 */
	public OlapRoleAuthorizationRuntimeException(String message, List<? extends OlapContextualError> errors) {
		super(message);
		this.errors = errors;
	}
	
	public List<? extends OlapContextualError> getErrors() {
		return errors;
	}
	
	private static List<OlapContextualError> setupErrors(String message) {
		List<OlapContextualError> errors = new ArrayList<OlapContextualError>();
		errors.add(new OlapRoleDefinitionError(OlapRoleDefinitionErrorCode.UNEXPECTED_ERROR, message));
		return errors;
	}
}
