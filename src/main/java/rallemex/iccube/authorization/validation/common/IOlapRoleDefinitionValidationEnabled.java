/*
 * Generic marker binding a role-definition node to OlapRoleDefinitionValidationContext, so
 * parents, children and their validators share one context type.
 */
package rallemex.iccube.authorization.validation.common;

import rallemex.iccube.validation.IOlapValidationEnabled;

public interface IOlapRoleDefinitionValidationEnabled<PARENT extends IOlapRoleDefinitionValidationEnabled, CHILD extends IOlapRoleDefinitionValidationEnabled> extends IOlapValidationEnabled<OlapRoleDefinitionValidationContext, PARENT, CHILD> {
}
