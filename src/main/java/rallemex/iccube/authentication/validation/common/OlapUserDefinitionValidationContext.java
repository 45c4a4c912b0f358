/*
 * Holds the state shared during a user-definitions validation run. It keeps the error manager,
 * passed to the parent, and the permissions service that validators can get through
 * getRolePermissionsService.
 */
package rallemex.iccube.authentication.validation.common;

import rallemex.iccube.authentication.errors.OlapUserDefinitionError;
import rallemex.iccube.authentication.errors.OlapUserDefinitionErrorCode;
import rallemex.iccube.authentication.errors.OlapUserDefinitionErrorManager;
import rallemex.iccube.pub.authorization.IOlapPermissionsService;
import rallemex.iccube.validation.OlapValidatorContext;

public class OlapUserDefinitionValidationContext extends OlapValidatorContext<OlapUserDefinitionErrorCode, OlapUserDefinitionError, OlapUserDefinitionErrorManager> {

    /**
     * The service is fixed at construction and handed out unchanged to every validator that uses
     * this context.
     */
    private final IOlapPermissionsService rolePermissionsService;

    public OlapUserDefinitionValidationContext(OlapUserDefinitionErrorManager errorManager, IOlapPermissionsService rolePermissionsService) {
        super(errorManager);
        this.rolePermissionsService = rolePermissionsService;
    }

    public IOlapPermissionsService getRolePermissionsService() {
        return rolePermissionsService;
    }

}
