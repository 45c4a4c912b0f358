/*
 * Works out which cubes of a schema a role may see and builds a permission for each. The
 * authorized names are resolved against every cube name known for the schema, then matched to the
 * schema's cubes case-insensitively. A cube with its own definition gets regular permissions
 * limited to its authorized measure groups. Any other cube gets all-permissions at the
 * schema-level access. Unknown names are recorded in the error manager, not thrown.
 */
package rallemex.iccube.authorization.permissions.cube.builder;

import rallemex.iccube.authorization.definition.cube.OlapRoleCubeDefinition;
import rallemex.iccube.authorization.definition.cube.OlapRoleCubeEntityListDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemaDefinition;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.authorization.permissions.common.OlapRoleAccess;
import rallemex.iccube.authorization.permissions.common.builder.OlapRoleAbstractPermissionsBuilder;
import rallemex.iccube.authorization.permissions.cube.OlapRoleHierarchicalCubeRegularPermissions;
import rallemex.iccube.authorization.permissions.measuregroup.builder.OlapRoleHierarchicalMeasureGroupPermissionsBuilder;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionApplyValidationContext;
import rallemex.iccube.authorizationx.permissions.cube.OlapRoleCubeAllPermissions;
import rallemex.iccube.authorizationx.permissions.cube.OlapRoleCubePermissions;
import rallemex.iccube.authorizationx.permissions.measuregroup.OlapRoleMeasureGroupPermissions;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.component.schemas.OlapEngineSchemaDefFactoryHelper;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;
import rallemex.iccube.olap.util.OlapCaseInsensitiveNames;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapRoleHierarchicalCubePermissionsBuilder extends OlapRoleAbstractPermissionsBuilder {
	
	public List<OlapRoleCubePermissions> createAuthorizedCubesPermissions(OlapRoleDefinitionApplyValidationContext validationContext, OlapRoleSchemaDefinition validDefinition, OlapSchema schema) {
		OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();
		OlapNameContext nameContext = validationContext.getNameContext();
		// Pushing the schema definition means errors added below are attributed to it. The finally
		// block pops it even if building a cube throws.
		errorManager.pushContext(validDefinition);
		try {
			OlapEngineSchemaDefFactoryHelper helper = validationContext.getSchemaDefFactoryHelper();		
			OlapRoleCubeEntityListDefinition authorizedCubeNamesDefinition = validDefinition.getValidatedAuthorizedCubeNames();
			// The definition's authorized-name rule is applied to the full list of cube names that
			// the helper knows for this schema.
			OlapCaseInsensitiveNames authorizedCubeNames = authorizedCubeNamesDefinition.resolveAuthorizedNames(helper.getAllCubeNames(schema.getName()));
			List<OlapRoleCubePermissions> allCubes = new ArrayList<OlapRoleCubePermissions>();
			for(String authorizedCubeName : authorizedCubeNames) {
				OlapCube cube = resolveCube(nameContext, schema.getCubes(), authorizedCubeName);
				// A name that matches no cube adds a CUBE_UNKNOWN error with the schema and cube
				// names and is skipped. The remaining names are still processed.
				if(cube == null) {
					errorManager.addError(OlapRoleDefinitionErrorCode.CUBE_UNKNOWN, schema.getName(), authorizedCubeName);
				} else {
					OlapRoleCubeDefinition cubeDefinition = validDefinition.getCubePermission(authorizedCubeName);
					// A cube-specific definition brings its own measure-group limits and its own
					// access level. Without one, the cube is fully open at the access level of the
					// schema definition.
					if(cubeDefinition != null) {
						OlapRoleHierarchicalMeasureGroupPermissionsBuilder builder = new OlapRoleHierarchicalMeasureGroupPermissionsBuilder();
						List<OlapRoleMeasureGroupPermissions> authorizedMeasureGroups = builder.createAuthorizedMeasureGroups(validationContext, cubeDefinition, schema, cube);
						// fromAccessDefinition throws on any access value other than READ or
						// WRITE.
						OlapRoleAccess access = OlapRoleAccess.fromAccessDefinition(cubeDefinition.getAccess());
						allCubes.add(new OlapRoleHierarchicalCubeRegularPermissions(cube, access, authorizedMeasureGroups));					
					} else {
						OlapRoleAccess access = OlapRoleAccess.fromAccessDefinition(validDefinition.getAccess());
						allCubes.add(new OlapRoleCubeAllPermissions(cube, access));
					}
				}
			}
			return allCubes;
		} finally {
			errorManager.popContext();
		}
	}

	/**
	 * Returns the first cube whose name in the given naming context equals cubeName
	 * case-insensitively, or null if there is none.
	 */
	@Nullable
	private OlapCube resolveCube(OlapNameContext nameContext, Collection<? extends OlapCube> cubes, String cubeName) {
		for(OlapCube cube : cubes) {
			if(OlapCaseInsensitiveName.equals(cube.getName(nameContext), cubeName)) {
				return cube;
			}
		}
		return null;
	}
}
