/*
 * Turns a validated role definition for one schema into a list with one permission object per
 * authorized dimension. The authorized dimension names are resolved against every dimension name
 * the helper knows for the schema. Each name is then matched case-insensitively to a schema
 * dimension. A dimension with its own definition gets hierarchy-restricted permissions built by
 * the hierarchy builder. Any other dimension gets its full permissions. Unknown names are reported
 * to the error manager, whose context wraps the whole run.
 */
package rallemex.iccube.authorization.permissions.dimension.builder;

import rallemex.iccube.authorization.definition.dimension.OlapRoleDimensionDefinition;
import rallemex.iccube.authorization.definition.dimension.OlapRoleDimensionEntityListDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemaDefinition;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.authorization.permissions.common.builder.OlapRoleAbstractPermissionsBuilder;
import rallemex.iccube.authorization.permissions.dimension.OlapRoleHierarchicalDimensionRegularPermissions;
import rallemex.iccube.authorization.permissions.hierarchy.builder.OlapRoleHierarchicalHierarchyPermissionsBuilder;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionApplyValidationContext;
import rallemex.iccube.authorizationx.permissions.dimension.OlapRoleDimensionPermissions;
import rallemex.iccube.authorizationx.permissions.hierarchy.OlapRoleHierarchyPermissions;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.component.schemas.OlapEngineSchemaDefFactoryHelper;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;
import rallemex.iccube.olap.util.OlapCaseInsensitiveNames;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapRoleHierarchicalDimensionPermissionsBuilder extends OlapRoleAbstractPermissionsBuilder {
    /**
     * Create authorized dimensions.
     *
     * @param validationContext The context to access metadata and error information.
     * @param validDefinition   A valid definition for the schema being processed.
     * @param schema            The schema whose dimensions are resolved.
     */
    public List<OlapRoleDimensionPermissions> createAuthorizedDimensionsPermissions(OlapRoleDefinitionApplyValidationContext validationContext,
                                                                                    OlapRoleSchemaDefinition validDefinition,
                                                                                    OlapSchema schema) {
        var errorManager = validationContext.getErrorManager();
        var nameContext = validationContext.getNameContext();

        // Errors added below are reported under this definition. The finally block pops the
        // context even if an exception escapes, which keeps the error manager's context stack
        // balanced.
        errorManager.pushContext(validDefinition);

        try {
            var helper = validationContext.getSchemaDefFactoryHelper();

            var authorizedDimensionNamesDefinition = validDefinition.getValidatedAuthorizedDimensionNames();
            // The full list of dimension names known to the helper for this schema name is passed
            // in. The definition decides from it which names are authorized.
            var authorizedDimensionNames = authorizedDimensionNamesDefinition.resolveAuthorizedNames(helper.getAllDimensionNames(schema.getName()));

            var allDimensions = new ArrayList<OlapRoleDimensionPermissions>();
            for (var authorizedDimensionName : authorizedDimensionNames) {
                var dimension = this.resolveDimension(nameContext, schema.getDimensions(), authorizedDimensionName);
                // The name is not among schema.getDimensions(). An error is recorded and the
                // dimension is skipped, so the returned list is shorter rather than the method
                // failing.
                if (dimension == null) {
                    errorManager.addError(OlapRoleDefinitionErrorCode.DIMENSION_UNKNOWN, schema.getName(), authorizedDimensionName);
                    continue;
                }

                // A null here means the definition sets no hierarchy-level restriction for this
                // dimension, so the code falls through to full permissions.
                var dimensionDefinition = validDefinition.getDimensionPermission(authorizedDimensionName);
                if (dimensionDefinition != null) {
                    // A fresh hierarchy builder is created for each restricted dimension.
                    var builder = new OlapRoleHierarchicalHierarchyPermissionsBuilder();

                    var authorizedHierarchies = builder.createAuthorizedHierarchies(validationContext, dimensionDefinition, schema, dimension);
                    allDimensions.add(new OlapRoleHierarchicalDimensionRegularPermissions(dimension, authorizedHierarchies));
                    continue;
                }

                // With no per-dimension definition, the dimension's own all-permissions object is
                // used as is.
                allDimensions.add(dimension.getAllPermissions());
            }
            
            // The result follows the order of the resolved names, minus the unknown ones.
            return allDimensions;
        }
        finally {
            errorManager.popContext();
        }
    }

    @Nullable
    private OlapDimension resolveDimension(OlapNameContext nameContext, List<OlapDimension> dimensions, String dimensionName) {
        for (var dimension : dimensions) {
            if (OlapCaseInsensitiveName.equals(dimension.getName(nameContext), dimensionName)) {
                return dimension;
            }
        }

        return null;
    }
}
