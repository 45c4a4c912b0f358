/*
 * Chooses the cube perspectives a role may use. The authorized names are resolved against every
 * perspective name for the schema, matched to the perspective manager's cubes, and kept only when
 * the perspective's regular cube appears among the already-built cube permissions. Cube
 * permissions must therefore be created first. Unknown perspectives, and perspectives over a
 * denied cube, are recorded as errors rather than thrown.
 */
package rallemex.iccube.authorization.permissions.cube.builder;

import rallemex.iccube.authorization.definition.cube.OlapRolePerspectiveEntityListDefinition;
import rallemex.iccube.authorization.definition.schema.OlapRoleSchemaDefinition;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.authorization.permissions.common.builder.OlapRoleAbstractPermissionsBuilder;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionApplyValidationContext;
import rallemex.iccube.authorizationx.permissions.cube.OlapRoleCubePermissions;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.component.schemas.OlapEngineSchemaDefFactoryHelper;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapPerspectiveCube;
import rallemex.iccube.olap.goodies.perspective.OlapPerspectiveManager;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;
import rallemex.iccube.olap.util.OlapCaseInsensitiveNames;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapRoleHierarchicalPerspectivePermissionsBuilder extends OlapRoleAbstractPermissionsBuilder {

	/**
	 * authorizedCubes holds the permissions already built for this schema's cubes. A perspective
	 * passes only if its underlying cube is among them.
	 */
	public List<OlapPerspectiveCube> createAuthorizedPerspectivePermissions(OlapRoleDefinitionApplyValidationContext validationContext, OlapRoleSchemaDefinition validDefinition, OlapSchema schema, List<OlapRoleCubePermissions> authorizedCubes) {
		OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();
		OlapNameContext nameContext = validationContext.getNameContext();
		// Errors below are attributed to the schema definition. The finally block always pops this
		// context again.
		errorManager.pushContext(validDefinition);
		try {
			OlapEngineSchemaDefFactoryHelper helper = validationContext.getSchemaDefFactoryHelper();		
			OlapRolePerspectiveEntityListDefinition authorizedNamesDefinition = validDefinition.getValidatedAuthorizedPerspectivesNames();
			OlapCaseInsensitiveNames authorizedNames = authorizedNamesDefinition.resolveAuthorizedNames(helper.getAllCubePerspectiveNames(schema.getName()));
			OlapPerspectiveManager perspectiveManager = schema.getPerspectiveManager();
			List<OlapPerspectiveCube> schemaPerspectives = perspectiveManager.getCubePerspectives();
			List<OlapPerspectiveCube> allPerspectives = new ArrayList<OlapPerspectiveCube>();
			for(String authorizedName : authorizedNames) {
				OlapPerspectiveCube perspective = resolvePerspective(nameContext, schemaPerspectives, authorizedName);
				// An unmatched name adds PERSPECTIVE_UNKNOWN with the schema and perspective names
				// and is skipped.
				if(perspective == null) {
					errorManager.addError(OlapRoleDefinitionErrorCode.PERSPECTIVE_UNKNOWN, schema.getName(), authorizedName);
				} else {
					OlapCube actualCube = perspective.getRegularCube();
					// A perspective over a cube the role cannot see is dropped with a
					// PERSPECTIVE_WITH_DENIED_CUBE error naming the schema, the perspective and
					// that cube.
					if(!isCubeAuthorized(authorizedCubes, actualCube)) {
						errorManager.addError(OlapRoleDefinitionErrorCode.PERSPECTIVE_WITH_DENIED_CUBE, schema.getName(), authorizedName, actualCube.getName(nameContext));
					} else {
						allPerspectives.add(perspective);
					}
				}
			}
			return allPerspectives;
		} finally {
			errorManager.popContext();
		}
	}

	/**
	 * Returns the first perspective whose name in the naming context equals the given name
	 * case-insensitively, or null if there is none.
	 */
	@Nullable
	private static OlapPerspectiveCube resolvePerspective(OlapNameContext nameContext, List<OlapPerspectiveCube> perspectives, String cubeName) {
		for(OlapPerspectiveCube perspective : perspectives) {
			if(OlapCaseInsensitiveName.equals(perspective.getName(nameContext), cubeName)) {
				return perspective;
			}
		}
		return null;
	}
	
	/**
	 * Compares cube objects with equals, not by name, so only the cube instances the permissions
	 * were built for count as authorized.
	 */
	private static boolean isCubeAuthorized(List<OlapRoleCubePermissions> authorizedCubes, OlapCube cube) {
		for(OlapRoleCubePermissions authorizedCube : authorizedCubes) {
			OlapCube aCube = authorizedCube.getCube();
			if(aCube.equals(cube)) {
				return true;
			}
		}
		return false;
	}
}
