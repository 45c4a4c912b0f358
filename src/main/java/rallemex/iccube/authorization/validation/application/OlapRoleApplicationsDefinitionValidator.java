/*
 * Checks a role's application permissions in two passes. The first pass walks the given
 * permissions and reports any with no features, and any feature whose name is null or blank. The
 * second pass takes the full list from
 * OlapRoleApplicationsDefinition.createAllPermissionsAsDisabled() and looks up each expected
 * application by exact name. A missing application is reported; a found one has its features
 * compared against the expected ones. Errors are collected in the context, so one run can report
 * several problems.
 */
package rallemex.iccube.authorization.validation.application;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.authorization.definition.application.OlapRoleApplicationDefinition;
import rallemex.iccube.authorization.definition.application.OlapRoleApplicationFeatureDefinition;
import rallemex.iccube.authorization.definition.application.OlapRoleApplicationsDefinition;
import rallemex.iccube.authorization.definition.role.OlapRoleDefinition;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.validation.common.OlapRoleAbstractDefinitionValidator;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;

import java.util.List;

public class OlapRoleApplicationsDefinitionValidator extends OlapRoleAbstractDefinitionValidator<OlapRoleDefinition, OlapRoleApplicationsDefinition> {
  @Override
  protected void doValidate(OlapRoleDefinitionValidationContext context,
                            OlapRoleDefinition owner,
                            OlapRoleApplicationsDefinition me) {
    // A null list is recorded as FIELD_IS_NULL and then stops validation, since both passes below
    // iterate it.
    validateNotNullField(context, OlapRoleApplicationsDefinition.PERMISSIONS, me.getPermissions());
    if (me.getPermissions() == null) {
      return;
    }
    // validate all given permissions have features and every feature has a name
    for (OlapRoleApplicationDefinition permission : me.getPermissions()) {
      List<OlapRoleApplicationFeatureDefinition> features = permission.getFeatures();
      if ((features == null) || features.isEmpty()) {
        // Null and empty feature lists give the same error, keyed by the permission name.
        context.addError(OlapRoleDefinitionErrorCode.APP_MISSING_FEATURES, permission.getName());
      } else {
        for (OlapRoleApplicationFeatureDefinition feature : features) {
          if (CdStringUtils.isNullOrBlank(feature.getName())) {
            context.addError(OlapRoleDefinitionErrorCode.APP_MISSING_FEATURE_NAME, permission.getName());
          }
        }
      }
    }

    // check we have all permissions defined
    List<OlapRoleApplicationDefinition> expectedApplications = OlapRoleApplicationsDefinition.createAllPermissionsAsDisabled();
    // Applications are compared by name only, so a given permission with a name not in the
    // expected list raises no error here.
    for (OlapRoleApplicationDefinition expectedApplication : expectedApplications) {
      validateApplication(context, expectedApplication, me.getPermissions());
    }
  }

  /**
   * Stops at the first permission whose name equals the expected one, so a duplicate name later in
   * the list is not compared. Each permission name is expected to be non-null for the equals call.
   */
  private void validateApplication(OlapRoleDefinitionValidationContext context,
                                   OlapRoleApplicationDefinition expectedApplication,
                                   List<OlapRoleApplicationDefinition> permissions) {
    for (OlapRoleApplicationDefinition permission : permissions) {
      if (permission.getName().equals(expectedApplication.getName())) {
        // found, does it match "feature-wise"?
        validateApplicationFeatures(context, expectedApplication, permission);
        return;
      }
    }
    context.addError(OlapRoleDefinitionErrorCode.APP_MISSING_PERMISSION, expectedApplication.getName());
  }

  /**
   * Both checks use the given permission's feature list; the expected features and their names
   * must be non-null.
   */
  private void validateApplicationFeatures(OlapRoleDefinitionValidationContext context,
                                           OlapRoleApplicationDefinition expectedApplication,
                                           OlapRoleApplicationDefinition permission) {
    if (permission.getFeatures() == null) {
      // already reported as APP_MISSING_FEATURES
      return;
    }
    // Feature names are compared only when the counts differ. With two expected and three given
    // features, each given name absent from the expected list is reported. With equal counts, no
    // name check runs.
    if (expectedApplication.getFeatures().size() != permission.getFeatures().size()) {
      // check all defined are also defined in the expected
      for (OlapRoleApplicationFeatureDefinition feature : permission.getFeatures()) {
        boolean found = false;
        for (OlapRoleApplicationFeatureDefinition expectedFeature : expectedApplication.getFeatures()) {
          if (expectedFeature.getName().equals(feature.getName())) {
            found = true;
            break;
          }
        }
        if (!found) {
          context.addError(OlapRoleDefinitionErrorCode.APP_UNEXPECTED_FEATURE, permission.getName(), feature.getName());
        }
      }
    }
    // a single-selection permission must not have more than one enabled feature
    if (permission.isSingleSelectionFeature()) {
      // count!
      int selectedCount = 0;
      // Each enabled feature after the first adds an error. For example, three enabled features
      // give two APP_MULTI_SELECT_FEATURE errors.
      for (OlapRoleApplicationFeatureDefinition feature : permission.getFeatures()) {
        if (feature.isEnabled()) {
          selectedCount++;
          if (selectedCount > 1) {
            context.addError(OlapRoleDefinitionErrorCode.APP_MULTI_SELECT_FEATURE, permission.getName());
          }
        }
      }
    }
  }
}
