/*
 * Validates one schema entry of a role against the schema structure returned by the context's
 * schema-definition helper. After the name and access checks, dimensions, cubes and perspectives
 * are validated in that order. Each step checks the authorized-name list and its type, checks that
 * names listed in a selection exist, and, for dimensions and cubes, checks that every per-entity
 * permission names a known and authorized entity. A final cross-check flags authorized
 * perspectives built on cubes the role does not authorize. Every problem is recorded on the
 * context or its error manager; nothing is thrown here.
 */
package rallemex.iccube.authorization.validation.schema;

import rallemex.common.property.CdProperty;
import rallemex.iccube.authorization.definition.cube.OlapRoleCubeDefinition;
import rallemex.iccube.authorization.definition.cube.OlapRoleCubeEntityListDefinition;
import rallemex.iccube.authorization.definition.cube.OlapRolePerspectiveEntityListDefinition;
import rallemex.iccube.authorization.definition.dimension.OlapRoleDimensionDefinition;
import rallemex.iccube.authorization.definition.dimension.OlapRoleDimensionEntityListDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemaDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemasDefinition;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.authorization.validation.common.OlapRoleAbstractDefinitionValidator;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.olap.component.schemas.OlapEngineSchemaDefFactoryHelper;
import rallemex.iccube.olap.util.OlapCaseInsensitiveNames;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapRoleSchemaDefinitionValidator extends OlapRoleAbstractDefinitionValidator<OlapRoleSchemasDefinition, OlapRoleSchemaDefinition>
{
    @Override
    protected void doValidate(OlapRoleDefinitionValidationContext context, OlapRoleSchemasDefinition owner, OlapRoleSchemaDefinition me)
    {
        validateNotNullField(context, OlapRoleSchemaDefinition.NAME, me.getName());
        validateNotNullField(context, OlapRoleSchemaDefinition.ACCESS, me.getAccess());

        validateDimensions(context, owner, me);
        validateCubes(context, owner, me);
        validatePerspectives(context, owner, me);
        // This cross-check runs last. It re-checks its own null cases rather than relying on the
        // earlier steps, and it reads only the definition and the helper.
        validatePerspectivesEx(context, owner, me);
    }

    //--------------------
    // Dimensions
    //--------------------

    private void validateDimensions(OlapRoleDefinitionValidationContext context, OlapRoleSchemasDefinition owner, OlapRoleSchemaDefinition me)
    {
        CdProperty DIMENSION_NAMES = OlapRoleSchemaDefinition.AUTHORIZED_DIMENSION_NAMES;
        OlapRoleDimensionEntityListDefinition authorizedDimensionNames = me.getAuthorizedDimensionNames();

        // A null list is reported here and then stops the dimension checks below.
        validateNotNullField(context, DIMENSION_NAMES, authorizedDimensionNames);

        //--- early return if
        if (authorizedDimensionNames == null)
        {
            return;
        }

        //--- early return if
        if (authorizedDimensionNames.getType() == null)
        {
            // With no type there is no way to resolve names, so the step stops after reporting.
            context.addError(DIMENSION_NAMES, OlapRoleDefinitionErrorCode.AUTHORIZED_DIMENSION_NAMES_TYPE_IS_NULL);
            return;
        }

        //--- validate selection names
        switch (authorizedDimensionNames.getType())
        {
            case SELECTION:
            case ALL_MINUS_SELECTION:
            {
                List<String> selection = authorizedDimensionNames.getNames();

                if (selection != null)
                {
                    OlapEngineSchemaDefFactoryHelper helper = context.getSchemaDefFactoryHelper();
                    OlapCaseInsensitiveNames allNames = helper.getAllDimensionNames(me.getName());

                    for (String name : selection)
                    {
                        // Each unknown name gives its own error. For example, a selection of
                        // [Time, Geo] on a schema with only Time produces one
                        // AUTHORIZED_DIMENSION_NAME_UNKNOWN error, for Geo.
                        if (!allNames.contains(name))
                        {
                            context.addError(DIMENSION_NAMES, OlapRoleDefinitionErrorCode.AUTHORIZED_DIMENSION_NAME_UNKNOWN, name);
                        }
                    }
                }
                break;
            }
        }

        //--- Role Schema Dimension(s)
        List<OlapRoleDimensionDefinition> dimensionPermissions = me.getDimensionPermissions();

        if (dimensionPermissions != null)
        {
            OlapEngineSchemaDefFactoryHelper helper = context.getSchemaDefFactoryHelper();
            OlapCaseInsensitiveNames allDimensionNames = helper.getAllDimensionNames(me.getName());
            // The authorization list is resolved against the schema's full dimension set, giving
            // the names this role may actually see.
            OlapCaseInsensitiveNames resolvedAuthorizedDimensionNames = authorizedDimensionNames.resolveAuthorizedNames(helper.getAllDimensionNames(me.getName()));

            for (OlapRoleDimensionDefinition dimensionPermission : dimensionPermissions)
            {
                String dimensionPermissionName = dimensionPermission.getName();

                if (dimensionPermissionName != null)
                {
                    // Existence is tested before authorization, so an unknown name gets only the
                    // unknown-name error and not also the not-authorized one. Entries with a null
                    // name are skipped here.
                    if (!allDimensionNames.contains(dimensionPermissionName))
                    {
                        context.addErrorWithContextual(dimensionPermission, OlapRoleDefinitionErrorCode.DIMENSION_PERMISSION_NAME_UNKNOWN, dimensionPermissionName);
                    }
                    else if (!resolvedAuthorizedDimensionNames.contains(dimensionPermissionName))
                    {
                        context.addErrorWithContextual(dimensionPermission, OlapRoleDefinitionErrorCode.DIMENSION_PERMISSION_NOT_AUTHORIZED, dimensionPermissionName);
                    }
                }
            }

            // The uniqueness and child checks cover the whole list, including entries that were
            // just flagged as unknown or that have a null name.
            validateUniqueOlapNames(context, me, dimensionPermissions);
            validateChildren(context, me, dimensionPermissions);
        }

        // This runs even when there are no per-dimension permissions.
        OlapEngineSchemaDefFactoryHelper helper = context.getSchemaDefFactoryHelper();
        OlapCaseInsensitiveNames availableDimensionNames = helper.getAllDimensionNames(me.getName());
        OlapCaseInsensitiveNames resolvedAuthorizedDimensionNames = authorizedDimensionNames.resolveAuthorizedNames(availableDimensionNames);

        // The error is raised only if the schema has dimensions but the role resolves to none. For
        // example, 3 available dimensions and an empty resolved set give
        // EMPTY_RESOLVED_AUTHORIZED_DIMENSIONS, while a schema with no dimensions gives no error.
        if (!availableDimensionNames.isEmpty() && resolvedAuthorizedDimensionNames.isEmpty())
        {
            context.addError(OlapRoleDefinitionErrorCode.EMPTY_RESOLVED_AUTHORIZED_DIMENSIONS, me.getName());
        }
    }

    //--------------------
    // Cubes
    //--------------------

    private void validateCubes(OlapRoleDefinitionValidationContext context, OlapRoleSchemasDefinition owner, OlapRoleSchemaDefinition me)
    {
        CdProperty CUBE_NAMES = OlapRoleSchemaDefinition.AUTHORIZED_CUBE_NAMES;
        OlapRoleCubeEntityListDefinition authorizedCubeNames = me.getAuthorizedCubeNames();

        validateNotNullField(context, CUBE_NAMES, authorizedCubeNames);

        //--- early return if
        if (authorizedCubeNames == null)
        {
            return;
        }

        //--- early return if
        if (authorizedCubeNames.getType() == null)
        {
            context.addError(CUBE_NAMES, OlapRoleDefinitionErrorCode.AUTHORIZED_CUBE_NAMES_TYPE_IS_NULL);
            return;
        }

        //--- validate selection names
        switch (authorizedCubeNames.getType())
        {
            case SELECTION:
            case ALL_MINUS_SELECTION:
            {
                List<String> selection = authorizedCubeNames.getNames();

                if (selection != null)
                {
                    OlapEngineSchemaDefFactoryHelper helper = context.getSchemaDefFactoryHelper();
                    OlapCaseInsensitiveNames allNames = helper.getAllCubeNames(me.getName());

                    for (String name : selection)
                    {
                        if (!allNames.contains(name))
                        {
                            context.addError(CUBE_NAMES, OlapRoleDefinitionErrorCode.AUTHORIZED_CUBE_NAME_UNKNOWN, name);
                        }
                    }
                }
                break;
            }
        }

        //--- Role Schema Cube(s)
        List<OlapRoleCubeDefinition> cubePermissions = me.getCubePermissions();

        if (cubePermissions != null)
        {
            OlapEngineSchemaDefFactoryHelper helper = context.getSchemaDefFactoryHelper();
            OlapCaseInsensitiveNames allCubeNames = helper.getAllCubeNames(me.getName());
            OlapCaseInsensitiveNames resolvedAuthorizedCubeNames = authorizedCubeNames.resolveAuthorizedNames(helper.getAllCubeNames(me.getName()));

            for (OlapRoleCubeDefinition cubePermission : cubePermissions)
            {
                String cubePermissionName = cubePermission.getName();

                if (cubePermissionName != null)
                {
                    if (!allCubeNames.contains(cubePermissionName))
                    {
                        // An unknown cube name stops at this error; the authorization test applies
                        // only to cubes that exist.
                        context.addErrorWithContextual(cubePermission, OlapRoleDefinitionErrorCode.CUBE_PERMISSION_NAME_UNKNOWN, cubePermissionName);
                    }
                    else if (!resolvedAuthorizedCubeNames.contains(cubePermissionName))
                    {
                        context.addErrorWithContextual(cubePermission, OlapRoleDefinitionErrorCode.CUBE_PERMISSION_NOT_AUTHORIZED, cubePermissionName);
                    }
                }
            }

            validateUniqueOlapNames(context, me, cubePermissions);
            validateChildren(context, me, cubePermissions);
        }
    }

    //--------------------
    // Cube Perspectives
    //--------------------

    private void validatePerspectives(OlapRoleDefinitionValidationContext context, OlapRoleSchemasDefinition owner, OlapRoleSchemaDefinition me)
    {
        CdProperty NAMES = OlapRoleSchemaDefinition.AUTHORIZED_PERSPECTIVE_NAMES;
        OlapRolePerspectiveEntityListDefinition authorizedNames = me.getAuthorizedPerspectiveNames();

        //--- early return if
        if (authorizedNames == null)
        {
            return;
        }

        //--- early return if
        if (authorizedNames.getType() == null)
        {
            context.addError(NAMES, OlapRoleDefinitionErrorCode.AUTHORIZED_PERSPECTIVE_NAMES_TYPE_IS_NULL);
            return;
        }

        //--- validate selection names
        switch (authorizedNames.getType())
        {
            case SELECTION:
            case ALL_MINUS_SELECTION:
            {
                List<String> selection = authorizedNames.getNames();

                if (selection != null)
                {
                    OlapEngineSchemaDefFactoryHelper helper = context.getSchemaDefFactoryHelper();
                    OlapCaseInsensitiveNames allNames = helper.getAllCubePerspectiveNames(me.getName());

                    for (String name : selection)
                    {
                        if (!allNames.contains(name))
                        {
                            context.addError(NAMES, OlapRoleDefinitionErrorCode.AUTHORIZED_PERSPECTIVE_NAME_UNKNOWN, name);
                        }
                    }
                }
                break;
            }
        }
    }

    //------------------------------
    // Cube Access <=> Perspective
    //------------------------------
    // Check if explicit denied cubes are mapped to an authorized perspective

    private static void validatePerspectivesEx(OlapRoleDefinitionValidationContext context, OlapRoleSchemasDefinition owner, OlapRoleSchemaDefinition me)
    {
        String schemaName = me.getName();

        //--- early return if
        if (schemaName == null)
        {
            // A null schema name leaves nothing to look up, and it has already been reported by
            // the name check in doValidate.
            return;
        }

        OlapRoleDefinitionErrorManager errorManager = context.getErrorManager();
        OlapEngineSchemaDefFactoryHelper helper = context.getSchemaDefFactoryHelper();
        // The full cube list is fetched before the early returns below and is later used to map
        // cube ids to names.
        List<IOlapBuilderCubeDef> allCubes = helper.getAllCubes(schemaName);

        //--- early return if
        OlapRoleCubeEntityListDefinition authorizedCubeNames = me.getAuthorizedCubeNames();
        // A missing cube list or perspective list, or one without a type, has already been
        // handled elsewhere, so this cross-check is skipped.
        if (authorizedCubeNames == null || authorizedCubeNames.getType() == null)
        {
            return;
        }
        OlapCaseInsensitiveNames authorizedCubes = authorizedCubeNames.resolveAuthorizedNames(helper.getAllCubeNames(schemaName));

        OlapRolePerspectiveEntityListDefinition authorizedPerspectiveNames = me.getAuthorizedPerspectiveNames();
        if (authorizedPerspectiveNames == null || authorizedPerspectiveNames.getType() == null)
        {
            return;
        }
        OlapCaseInsensitiveNames authorizedPerspectives = authorizedPerspectiveNames.resolveAuthorizedNames(helper.getAllCubePerspectiveNames(schemaName));
        // Each authorized perspective is mapped to its cube id, then to a cube name. For example,
        // if perspective P sits on the cube with id c1, named Sales, and the authorized cubes are
        // {Budget}, the error PERSPECTIVE_WITH_DENIED_CUBE(schema, P, Sales) is recorded.
        for (int ii = 0; ii < authorizedPerspectives.size(); ii++)
        {
            String authorizedPerspective = authorizedPerspectives.get(ii);
            String cubeId = helper.getPerspectiveCubeId(schemaName, authorizedPerspective);

            String cubeName = toCubeName(allCubes, cubeId);
            // When no name can be found (no cube id, or no cube with that id), the perspective is
            // skipped silently.
            if (cubeName != null && !authorizedCubes.contains(cubeName))
            {
                errorManager.addError(OlapRoleDefinitionErrorCode.PERSPECTIVE_WITH_DENIED_CUBE, schemaName, authorizedPerspective, cubeName);
            }
        }
    }

    /**
     * Scans the list in order and returns the name of the first cube whose id equals cubeId
     * exactly. It returns null when cubeId is null or no cube matches.
     */
    @Nullable
    private static String toCubeName(List<IOlapBuilderCubeDef> allCubes, @Nullable String cubeId)
    {
        if (cubeId == null)
        {
            return null;
        }

        for (IOlapBuilderCubeDef cube : allCubes)
        {
            if (cubeId.equals(cube.getId()))
            {
                return cube.getName();
            }
        }

        return null;
    }
}
