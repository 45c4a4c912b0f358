/*
 * Checks one measure group of a role: its name must not be blank, and each cell expression
 * (allowed or denied) that is present is parsed as an MDX value expression. If neither expression
 * is given, an error is recorded. Parse failures are logged and turned into errors on the
 * context's error manager instead of being thrown, so validation goes on and every problem in the
 * definition is collected in one pass.
 */
package rallemex.iccube.authorization.validation.measuregroup;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.authorization.definition.cube.OlapRoleCubeDefinition;
import rallemex.iccube.authorization.definition.measuregroup.OlapRoleMeasureGroupDefinition;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionError;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.authorization.validation.common.OlapRoleAbstractDefinitionValidator;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionValidationContext;

import java.util.UUID;

/**
 * The cube definition is the owner type, so this validator runs for measure groups nested inside a
 * cube permission.
 */
public class OlapRoleMeasureGroupDefinitionValidator extends OlapRoleAbstractDefinitionValidator<OlapRoleCubeDefinition, OlapRoleMeasureGroupDefinition>
{
    @Override
    protected void doValidate(OlapRoleDefinitionValidationContext context, OlapRoleCubeDefinition owner, OlapRoleMeasureGroupDefinition me)
    {
        validateNotBlankField(context, OlapRoleMeasureGroupDefinition.NAME, me.getName());

        String allowedCells = me.getAllowedCells();
        // Null and whitespace-only strings both count as absent: "  " is not parsed and counts
        // toward the missing-cells case below.
        boolean hasAllowedCells = !CdStringUtils.isNullOrBlank(allowedCells);
        if (hasAllowedCells)
        {
            validateAllowedCellsMdxExpression(context, me, allowedCells);
        }

        String deniedCells = me.getDeniedCells();
        boolean hasDeniedCells = !CdStringUtils.isNullOrBlank(deniedCells);
        if (hasDeniedCells)
        {
            validateDeniedCellsMdxExpression(context, me, deniedCells);
        }

        // The error is raised only when both expressions are absent. An expression that is present
        // but fails to parse still counts as present, so it gives a parse error but not this one.
        if (!hasAllowedCells && !hasDeniedCells)
        {
            context.addError(OlapRoleDefinitionErrorCode.MDX_PARSE_MEASURE_GROUP_MISSING_CELLS, me.getName());
        }
    }

    private void validateAllowedCellsMdxExpression(OlapRoleDefinitionValidationContext context, OlapRoleMeasureGroupDefinition measureGroupDefinition, String allowedCells)
    {
        OlapRoleDefinitionErrorManager errorManager = context.getErrorManager();

        try
        {
            // The parsed result is discarded; only whether parsing throws matters. A new random
            // UUID string is generated for each call.
            parseValueExpression(context, allowedCells, UUID.randomUUID().toString());
        }
        catch (CdMdxException ex)
        {
            // Parser errors and other runtime errors are handled the same way: the error is
            // logged, then recorded under the allowed-cells code together with the measure group
            // name, so the caller sees which group failed.
            LOGGER.error("Role measure-group permissions setup : reporting an MDX (allowed-cells) parsing error", ex);

            errorManager.addError(new OlapRoleDefinitionError(ex.getError(), OlapRoleDefinitionErrorCode.MDX_PARSE_MEASURE_GROUP_ALLOWED_CELLS_ERROR, measureGroupDefinition.getName(), ex.getError()));
        }
        catch (CdRuntimeException ex)
        {
            LOGGER.error("Role measure-group permissions setup : reporting an MDX (allowed-cells) parsing error", ex);

            errorManager.addError(new OlapRoleDefinitionError(ex.getError(), OlapRoleDefinitionErrorCode.MDX_PARSE_MEASURE_GROUP_ALLOWED_CELLS_ERROR, measureGroupDefinition.getName(), ex.getError()));
        }
    }

    /**
     * Same as the allowed-cells check, except for the error code and the log text, so denied-cells
     * problems are reported separately.
     */
    private void validateDeniedCellsMdxExpression(OlapRoleDefinitionValidationContext context, OlapRoleMeasureGroupDefinition measureGroupDefinition, String deniedCells)
    {
        OlapRoleDefinitionErrorManager errorManager = context.getErrorManager();

        try
        {
            parseValueExpression(context, deniedCells, UUID.randomUUID().toString());
        }
        catch (CdMdxException ex)
        {
            LOGGER.error("Role measure-group permissions setup : reporting an MDX (denied-cells) parsing error", ex);

            errorManager.addError(new OlapRoleDefinitionError(ex.getError(), OlapRoleDefinitionErrorCode.MDX_PARSE_MEASURE_GROUP_DENIED_CELLS_ERROR, measureGroupDefinition.getName(), ex.getError()));
        }
        catch (CdRuntimeException ex)
        {
            LOGGER.error("Role measure-group permissions setup : reporting an MDX (denied-cells) parsing error", ex);

            errorManager.addError(new OlapRoleDefinitionError(ex.getError(), OlapRoleDefinitionErrorCode.MDX_PARSE_MEASURE_GROUP_DENIED_CELLS_ERROR, measureGroupDefinition.getName(), ex.getError()));
        }
    }
}
