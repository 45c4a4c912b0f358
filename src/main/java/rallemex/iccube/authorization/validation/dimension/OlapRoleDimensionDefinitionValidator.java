/*
 * Validates one dimension entry of a role against the hierarchies the context's schema helper
 * reports for that schema and dimension. It requires a name, then checks the authorized-hierarchy
 * list: explicitly selected names must exist. It then checks each hierarchy permission: it must
 * name an existing hierarchy that the resolved list authorizes, names must be unique, and each
 * permission is validated recursively. It finally reports a dimension that has hierarchies while
 * none resolves as authorized. All findings are recorded through the context.
 */
package rallemex.iccube.authorization.validation.dimension;

import rallemex.common.property.CdProperty;
import rallemex.iccube.authorization.definition.dimension.OlapRoleDimensionDefinition;
import rallemex.iccube.authorization.definition.hierarchy.OlapRoleHierarchyDefinition;
import rallemex.iccube.authorization.definition.hierarchy.OlapRoleHierarchyEntityListDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemaDefinition;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.validation.common.OlapRoleAbstractDefinitionValidator;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.olap.component.schemas.OlapEngineSchemaDefFactoryHelper;
import rallemex.iccube.olap.util.OlapCaseInsensitiveNames;

import java.util.List;

public class OlapRoleDimensionDefinitionValidator extends
	OlapRoleAbstractDefinitionValidator<OlapRoleSchemaDefinition, OlapRoleDimensionDefinition> {

    @Override
    protected void doValidate(OlapRoleDefinitionValidationContext context, OlapRoleSchemaDefinition owner,
	    OlapRoleDimensionDefinition me) {

	validateNotBlankField(context, OlapRoleDimensionDefinition.NAME, me.getName());

	// The hierarchy checks run even if the name check above reported a blank name.
	validateHierarchies(context, owner, me);
    } // doValidate

    private void validateHierarchies(OlapRoleDefinitionValidationContext context,
	    OlapRoleSchemaDefinition schemaDefinition, OlapRoleDimensionDefinition dimensionDefinition) {

	CdProperty HIERARCHY_NAMES = OlapRoleDimensionDefinition.AUTHORIZED_HIERARCHY_NAMES;
	OlapRoleHierarchyEntityListDefinition authorizedHierarchyNames = dimensionDefinition
		.getAuthorizedHierarchyNames();

	validateNotNullField(context, HIERARCHY_NAMES, authorizedHierarchyNames);
	// Resolution below needs the list, so a missing list ends validation after the not-null error.
	if (authorizedHierarchyNames == null) {
	    return;
	} // if

	// Without a type the list cannot be resolved, so validation stops and hierarchy permissions go
	// unchecked.
	if (authorizedHierarchyNames.getType() == null) {
	    context.addError(HIERARCHY_NAMES, OlapRoleDefinitionErrorCode.AUTHORIZED_HIERARCHY_NAMES_TYPE_IS_NULL);
	    return;
	} // if

	// Only the two selection types hold explicit names to verify; any other type skips this step.
	switch (authorizedHierarchyNames.getType()) {
	case SELECTION:
	case ALL_MINUS_SELECTION:
	    List<String> selection = authorizedHierarchyNames.getNames();
	    if (selection != null) {
		OlapEngineSchemaDefFactoryHelper helper = context.getSchemaDefFactoryHelper();
		OlapCaseInsensitiveNames allNames = helper.getAllHierarchyNames(schemaDefinition.getName(),
			dimensionDefinition.getName());

		// check if we know each name
		for (String name : selection) {
		    // One error per unknown name. Example: selection [Time, Geo] against hierarchies
		    // {Time} reports Geo as unknown.
		    if (!allNames.contains(name)) {
			context.addError(HIERARCHY_NAMES,
				OlapRoleDefinitionErrorCode.AUTHORIZED_HIERARCHY_NAME_UNKNOWN, name);
		    } // if
		} // for
	    } // if
	    break;
	default:
	    // do nothing
	    break;
	} // switch

	List<OlapRoleHierarchyDefinition> hierarchyPermissions = dimensionDefinition.getHierarchyPermissions();
	if (hierarchyPermissions != null) {
	    OlapEngineSchemaDefFactoryHelper helper = context.getSchemaDefFactoryHelper();
	    OlapCaseInsensitiveNames allHierarchyNames = helper.getAllHierarchyNames(schemaDefinition.getName(),
		    dimensionDefinition.getName());
	    // The list is resolved against every hierarchy of the dimension to get the set this role
	    // may actually use.
	    OlapCaseInsensitiveNames resolvedAuthorizedHierarchyNames = authorizedHierarchyNames
		    .resolveAuthorizedNames(helper.getAllHierarchyNames(schemaDefinition.getName(),
			    dimensionDefinition.getName()));

	    // check that we know what the hierarchy permissions
	    // correspond to and that they are authorized
	    for (OlapRoleHierarchyDefinition hierarchyPermission : hierarchyPermissions) {

		String hierarchyPermissionName = hierarchyPermission.getName();
		// Permissions without a name are not looked up here.
		if (hierarchyPermissionName != null) {
		    // The else-if gives each permission at most one error. Example: hierarchies {Time,
		    // Fiscal}, resolved set {Time}: "Week" is reported as unknown, "Fiscal" as not
		    // authorized.
		    if (!allHierarchyNames.contains(hierarchyPermissionName)) {
			context.addErrorWithContextual(hierarchyPermission,
				OlapRoleDefinitionErrorCode.HIERARCHY_PERMISSION_NAME_UNKNOWN,
				hierarchyPermissionName);
		    } else if (!resolvedAuthorizedHierarchyNames.contains(hierarchyPermissionName)) {
			context.addErrorWithContextual(hierarchyPermission,
				OlapRoleDefinitionErrorCode.HIERARCHY_PERMISSION_NOT_AUTHORIZED,
				hierarchyPermissionName);
		    } // else if
		} // if
	    } // for

	    // check for duplicate hierarchy names
	    validateUniqueOlapNames(context, dimensionDefinition, hierarchyPermissions);

	    // recursive validation
	    validateChildren(context, dimensionDefinition, hierarchyPermissions);
	} // if

	// if we have hierarchies in the dimension but the authorized
	// hierarchies
	// array is empty, we are a baaaaad role definition
	OlapEngineSchemaDefFactoryHelper helper = context.getSchemaDefFactoryHelper();
	// These are recomputed because the earlier values are scoped inside the permissions block, and
	// this check must also run when there are no permissions.
	OlapCaseInsensitiveNames availableHierarchyNames = helper.getAllHierarchyNames(schemaDefinition.getName(),
		dimensionDefinition.getName());
	OlapCaseInsensitiveNames resolvedAuthorizedHierarchyNames = authorizedHierarchyNames
		.resolveAuthorizedNames(helper.getAllHierarchyNames(schemaDefinition.getName(),
			dimensionDefinition.getName()));

	// It never fires for a dimension without hierarchies. Example: hierarchies {Time} with an
	// empty resolved set records the error with the schema and dimension names.
	if (!availableHierarchyNames.isEmpty() && resolvedAuthorizedHierarchyNames.isEmpty()) {
	    context.addError(OlapRoleDefinitionErrorCode.EMPTY_RESOLVED_AUTHORIZED_HIERARCHIES,
		    schemaDefinition.getName(), dimensionDefinition.getName());
	} // if
    } // validateHierarchies
} // OlapRoleDimensionDefinitionValidator
