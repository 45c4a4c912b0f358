/*
 * Keeps session-scoped category-member state per schema in the inherited schemaInfos map. Schema
 * lifecycle and security events are forwarded to that schema's info, and a schema without an entry
 * is skipped. The map is emptied in two ways: session destruction notifies every info first, while
 * a schema load error clears it without notifying any. Unloading a schema drops only that schema's
 * entry. The request manager reads this manager's per-schema info to place its own hierarchy
 * offsets after the session's.
 */
package rallemex.iccube.olap.eval.catmember;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.eval.script.OlapScriptInformation;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import org.jetbrains.annotations.Nullable;

public class OlapSessionCategoryMemberManager extends OlapBaseCategoryMemberManager {
	
	/**
	 * Returned by getSessionContext; the request and schema scopes return null there instead.
	 */
	private OlapEngineSessionContext session;

	public OlapSessionCategoryMemberManager(OlapEngineSessionContext session) {
        this.session = session;
    }

	@Override
	public OlapHierarchyScope getScope() {
		return OlapHierarchyScope.SESSION;
	}
	
	@Override
	public @Nullable OlapEngineSessionContext getSessionContext() {
		return session;
	}
	
	@Override
	public @Nullable OlapEngineRequestContext getRequestContext() {
		return null;
	}
	
	/**
	 * Each info is told the session is ending before the map is cleared, since afterwards it can
	 * no longer be reached.
	 */
	public void onSessionDestroyed() {
		for(SchemaInformation schemaInformation : schemaInfos.values()) {
			schemaInformation.onSessionDestroyed();
		}
		schemaInfos.clear();
	}

	/**
	 * Unlike onSessionDestroyed, the infos get no callback; they are simply discarded.
	 */
	public void onSchemaLoadedOnError() {
		schemaInfos.clear();
	}

	/**
	 * Like the other forwarding handlers below, this does nothing when the schema has no info in
	 * this session.
	 */
	public void onSchemaPartitionsUnloaded(OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
		SchemaInformation info = getSchemaInfo(schema);
		if(info!=null) {
			info.onSchemaPartitionsUnloaded(unloadPartitionsInfo);
		}
	}

	public void onSchemaPartitionsLoaded(OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
		SchemaInformation info = getSchemaInfo(schema);
		if(info!=null) {
			info.onSchemaPartitionsLoaded(loadPartitionsInfo);
		}
	}

	public void onSchemaPartitionsLoadError(OlapSchema schema) {
		SchemaInformation info = getSchemaInfo(schema);
		if(info!=null) {
			info.onSchemaPartitionsLoadError();
		}
	}

	public void onSchemaIncrLoaded(OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
		SchemaInformation info = getSchemaInfo(schema);
		if(info!=null) {
			info.onSchemaIncrLoaded(incrLoadInfo);
		}
	}

	public void onSchemaIncrLoadedOnError(OlapSchema schema) {
		SchemaInformation info = getSchemaInfo(schema);
		if(info!=null) {
			info.onSchemaIncrLoadedOnError();
		}
	}

	/**
	 * The entry is removed without calling any handler on it, unlike onSessionDestroyed.
	 */
	public void onSchemaUnloaded(OlapSchema schema) {
		schemaInfos.remove(schema);
	}

	public void onScriptStatementApplied(OlapSchema schema, OlapScriptInformation information) {
		SchemaInformation info = getSchemaInfo(schema);
		if(info!=null) {
			info.onScriptStatementApplied(information);
		}
	}
	
	/**
	 * Unlike the schema scope, which ignores permission changes, the session passes them on to the
	 * schema's info.
	 */
	public void onSecurityPermissionsRemoved(OlapSchema schema) {
		SchemaInformation info = getSchemaInfo(schema);
		if(info!=null) {
			info.onSecurityPermissionsRemoved();
		}
	}

	public void onSecurityPermissionsSwitched(OlapSchema schema, @Nullable IOlapSchemaPermission permissions) {
		SchemaInformation info = getSchemaInfo(schema);
		if(info!=null) {
			info.onSecurityPermissionsSwitched(permissions);
		}
	}
	
    @Override
    protected SchemaInformation createSchemaInformation(OlapSchema schema) {
        return new SessionSchemaInformation(schema);
    }

    /**
     * It adds no overrides, so session offsets come straight from the base counter; the request
     * scope adds this value to its own.
     */
    class SessionSchemaInformation extends SchemaInformation {

        SessionSchemaInformation(OlapSchema schema) {
            super(schema);
        }

    }

}
