/*
 * Handles category-member hierarchies at schema scope for the single schema given at construction.
 * Unlike the session and request managers, it keeps no per-schema map of its own. Each load,
 * partition, incremental-load, unload and script event resets the schema's category members and
 * deletes all its category-hierarchy bitmaps, whether the event succeeded or failed.
 * Security-permission changes leave the schema untouched. New hierarchies are checked for name
 * clashes and attached directly to the schema dimension.
 */
package rallemex.iccube.olap.eval.catmember;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.catmember.OlapCategoryHierarchyProperties;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import org.jetbrains.annotations.Nullable;

public class OlapSchemaCategoryMemberManager implements IOlapBaseCategoryMemberManager {
	
	private final OlapSchema schema;

	public OlapSchemaCategoryMemberManager(OlapSchema schema) {
		this.schema = schema;
	}

	@Override
	public OlapHierarchyScope getScope() {
		return OlapHierarchyScope.SCHEMA;
	}
	
	@Override
	public @Nullable OlapEngineSessionContext getSessionContext() {
		return null;
	}
	
	@Override
	public @Nullable OlapEngineRequestContext getRequestContext() {
		return null;
	}
	
	/**
	 * The unload info is not inspected; the whole schema's category state is dropped whatever
	 * partitions were unloaded.
	 */
	public void onSchemaPartitionsUnloaded(OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
		deleteCategoryHierarchyBitmaps();
	}

	public void onSchemaPartitionsLoaded(OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
		deleteCategoryHierarchyBitmaps();
	}

	public void onSchemaPartitionsLoadError() {
		deleteCategoryHierarchyBitmaps();
	}

	public void onSchemaIncrLoaded(OlapSchemaIncrLoadInfo incrLoadInfo) {
		deleteCategoryHierarchyBitmaps();
	}

	public void onSchemaIncrLoadedOnError() {
		deleteCategoryHierarchyBitmaps();
	}

	public void onSchemaUnloaded() {
		deleteCategoryHierarchyBitmaps();
	}

	public void onScriptStatementApplied(OlapScriptInformation information) {
		deleteCategoryHierarchyBitmaps();
	}
	
	/**
	 * The session manager, by contrast, forwards permission changes to its per-schema info.
	 */
	public void onSecurityPermissionsRemoved() {
		// ignored on purpose
	}

	public void onSecurityPermissionsSwitched(@Nullable IOlapSchemaPermission permissions) {
	    // ignored on purpose
	}
	
	/**
	 * Both steps act on the whole schema, not on a single dimension or hierarchy; the members are
	 * reset first, then the bitmaps are deleted.
	 */
	private void deleteCategoryHierarchyBitmaps() {
		schema.resetAllCategoryMembers();
		schema.deleteAllCategoryHierarchyBitmaps();
	}
	
	/**
	 * The hierarchy name must not already exist in the dimension under the given name context. On
	 * success the new hierarchy is added to the dimension and returned.
	 */
	public OlapHierarchy createCategoryMemberHierarchy(IOlapEvaluationExceptionContext errorContext, OlapNameContext nameContext,
			OlapDimension schemaDimension, String hierarchyName, OlapCategoryHierarchyProperties properties) {
		// Any existing hierarchy with that name counts as a clash, not only category hierarchies,
		// and the error carries the SCHEMA scope.
		if(schemaDimension.lookupHierarchyByName(nameContext, hierarchyName)!=null) {
			throw new OlapEvaluationException(errorContext, OlapErrorCode.CAT_HIERARCHY_DUPLICATED, getScope(), hierarchyName);
		}
		// Passes -1 as the index argument, where the request scope works from index-offset
		// counters.
		OlapHierarchy hierarchy = OlapCreateCategoryHierarchyHelper
				.createCategoryHierarchy(getScope(), -1, schemaDimension, hierarchyName, properties);
		// Once added, later lookups find it, so a second call with the same name throws
		// CAT_HIERARCHY_DUPLICATED.
		schemaDimension.addHierarchy(hierarchy);
		return hierarchy;
	}

}
