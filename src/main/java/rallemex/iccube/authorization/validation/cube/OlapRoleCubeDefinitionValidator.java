/*
 * Validates one cube entry of a role against the schema's real measure groups, as reported by the
 * context's schema helper for this schema and cube name. It first requires a name and an access
 * value. It then checks the authorized measure-group list: any explicitly selected name must
 * exist. Each measure-group permission must name an existing, authorized group, permission names
 * must be unique, and each permission is validated recursively. Problems are recorded through the
 * context, and a cube with measure groups but no resolved authorized group is also reported.
 */
package rallemex.iccube.authorization.validation.cube;

import rallemex.common.property.CdProperty;
import rallemex.iccube.authorization.definition.cube.OlapRoleCubeDefinition;
import rallemex.iccube.authorization.definition.measuregroup.OlapRoleMeasureGroupDefinition;
import rallemex.iccube.authorization.definition.measuregroup.OlapRoleMeasureGroupEntityListDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemaDefinition;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.validation.common.OlapRoleAbstractDefinitionValidator;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.olap.component.schemas.OlapEngineSchemaDefFactoryHelper;
import rallemex.iccube.olap.util.OlapCaseInsensitiveNames;

import java.util.List;

public class OlapRoleCubeDefinitionValidator extends
	OlapRoleAbstractDefinitionValidator<OlapRoleSchemaDefinition, OlapRoleCubeDefinition> {

    @Override
    protected void doValidate(OlapRoleDefinitionValidationContext context, OlapRoleSchemaDefinition owner,
	    OlapRoleCubeDefinition me) {

	validateNotBlankField(context, OlapRoleCubeDefinition.NAME, me.getName());
	validateNotNullField(context, OlapRoleCubeDefinition.ACCESS, me.getAccess());

	// The name and access checks do not return early, so the measure-group checks run even when
	// those fields were reported.
	validateMeasureGroups(context, owner, me);
    } // doValidate

    private void validateMeasureGroups(OlapRoleDefinitionValidationContext context,
	    OlapRoleSchemaDefinition schemaDefinition, OlapRoleCubeDefinition cubeDefinition) {

	CdProperty MEASURE_GROUP_NAMES = OlapRoleCubeDefinition.AUTHORIZED_MEASURE_GROUP_NAMES;
	OlapRoleMeasureGroupEntityListDefinition authorizedMeasureGroupNames = cubeDefinition
		.getAuthorizedMeasureGroupNames();

	validateNotNullField(context, MEASURE_GROUP_NAMES, authorizedMeasureGroupNames);
	// Without the list, nothing below can resolve authorized names, so only the missing-field
	// error is recorded.
	if (authorizedMeasureGroupNames == null) {
	    return;
	} // if

	// A null type means the list cannot be interpreted or resolved, so the method stops here and
	// the permissions are not checked at all.
	if (authorizedMeasureGroupNames.getType() == null) {
	    context.addError(MEASURE_GROUP_NAMES, OlapRoleDefinitionErrorCode.AUTHORIZED_MEASURE_GROUP_NAMES_TYPE_IS_NULL);
	    return;
	} // if

	// Only the two selection types carry explicit names to verify, and any other type skips this
	// existence check.
	switch (authorizedMeasureGroupNames.getType()) {
	case SELECTION:
	case ALL_MINUS_SELECTION:
	    List<String> selection = authorizedMeasureGroupNames.getNames();
	    if (selection != null) {
		OlapEngineSchemaDefFactoryHelper helper = context.getSchemaDefFactoryHelper();
		OlapCaseInsensitiveNames allNames = helper.getAllMeasureGroupNames(schemaDefinition.getName(),
			cubeDefinition.getName());

		// check that we know every name
		for (String name : selection) {
		    // Each unknown name gets its own error. Example: selection [Sales, Foo] in a cube with
		    // groups {Sales, Stock} yields one unknown-name error for Foo.
		    if (!allNames.contains(name)) {
			context.addError(MEASURE_GROUP_NAMES,
				OlapRoleDefinitionErrorCode.AUTHORIZED_MEASURE_GROUP_NAME_UNKNOWN, name);
		    } // if
		} // for
	    } // if
	    break;
	default:
	    // do nothing
	    break;
	} // switch

	List<OlapRoleMeasureGroupDefinition> measureGroupPermissions = cubeDefinition.getMeasureGroupPermissions();
	if (measureGroupPermissions != null) {
	    OlapEngineSchemaDefFactoryHelper helper = context.getSchemaDefFactoryHelper();
	    OlapCaseInsensitiveNames allMeasureGroupNames = helper.getAllMeasureGroupNames(schemaDefinition.getName(),
		    cubeDefinition.getName());
	    // The list resolves itself against every measure group of the cube, giving the concrete
	    // set the role may use.
	    OlapCaseInsensitiveNames resolvedAuthorizedMeasureGroupNames = authorizedMeasureGroupNames
		    .resolveAuthorizedNames(helper.getAllMeasureGroupNames(schemaDefinition.getName(),
			    cubeDefinition.getName()));

	    // check that we know what the measure group permissions
	    // correspond to and that they are authorized
	    for (OlapRoleMeasureGroupDefinition measureGroupPermission : measureGroupPermissions) {

		String measureGroupPermissionName = measureGroupPermission.getName();
		// A permission without a name is skipped by these lookups.
		if (measureGroupPermissionName != null) {
		    // Because of the else-if, a permission gets at most one error here. Example: with
		    // groups {Sales, Stock} and resolved set {Sales}, "Foo" is reported as unknown only,
		    // and "Stock" as not authorized.
		    if (!allMeasureGroupNames.contains(measureGroupPermissionName)) {
			context.addErrorWithContextual(measureGroupPermission,
				OlapRoleDefinitionErrorCode.MEASURE_GROUP_PERMISSION_NAME_UNKNOWN,
				measureGroupPermissionName);
		    } else if (!resolvedAuthorizedMeasureGroupNames.contains(measureGroupPermissionName)) {
			context.addErrorWithContextual(measureGroupPermission,
				OlapRoleDefinitionErrorCode.MEASURE_GROUP_PERMISSION_NOT_AUTHORIZED,
				measureGroupPermissionName);
		    } // else if
		} // if
	    } // for

	    // check for duplicate measure group names
	    validateUniqueOlapNames(context, cubeDefinition, measureGroupPermissions);

	    // recursive validation
	    validateChildren(context, cubeDefinition, measureGroupPermissions);
	} // if

	// if we have measure groups in the cube but the authorized measure
	// groups array is empty, we are a baaaaad role definition
	OlapEngineSchemaDefFactoryHelper helper = context.getSchemaDefFactoryHelper();
	// These are computed again because the earlier values exist only inside the permissions block,
	// while this check runs whether or not permissions are present.
	OlapCaseInsensitiveNames availableMeasureGroupNames = helper.getAllMeasureGroupNames(
		schemaDefinition.getName(), cubeDefinition.getName());
	OlapCaseInsensitiveNames resolvedAuthorizedMeasureGroupNames = authorizedMeasureGroupNames
		.resolveAuthorizedNames(helper.getAllMeasureGroupNames(schemaDefinition.getName(),
			cubeDefinition.getName()));

	// A cube with no measure groups never triggers this. With groups {Sales} and an empty resolved
	// set, the error is recorded with the schema and cube names.
	if (!availableMeasureGroupNames.isEmpty() && resolvedAuthorizedMeasureGroupNames.isEmpty()) {
	    context.addError(OlapRoleDefinitionErrorCode.EMPTY_RESOLVED_AUTHORIZED_MEASURE_GROUPS,
		    schemaDefinition.getName(), cubeDefinition.getName());
	} // if
    } // validateMeasureGroups
} // OlapRoleCubeDefinitionValidator
