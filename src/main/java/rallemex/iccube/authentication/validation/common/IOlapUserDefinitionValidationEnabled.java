/*
 * Marks user-definition objects that take part in validation, fixing the validation context to
 * OlapUserDefinitionValidationContext.
 */
package rallemex.iccube.authentication.validation.common;

import rallemex.iccube.validation.IOlapValidationEnabled;

public interface IOlapUserDefinitionValidationEnabled<PARENT extends IOlapUserDefinitionValidationEnabled, CHILD extends IOlapUserDefinitionValidationEnabled> extends IOlapValidationEnabled<OlapUserDefinitionValidationContext, PARENT, CHILD> {
}
