/*
 * Manages request-scoped category-member hierarchies, kept per schema in the inherited schemaInfos
 * map and layered on the session manager given at construction. When per-schema info is created,
 * it is wrapped around the session manager's info for the same schema. Its index offsets then
 * continue after the session's. deleteAll drops the bitmaps of each schema's info before emptying
 * the map. Session-level hierarchies are read straight from the session manager, not from this
 * request's own state.
 */
package rallemex.iccube.olap.eval.catmember;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapRequestCategoryMemberManager extends OlapBaseCategoryMemberManager {
	
	private final OlapSessionCategoryMemberManager sessionManager;
	private OlapEngineRequestContext request;

	public OlapRequestCategoryMemberManager(OlapEngineRequestContext request, OlapSessionCategoryMemberManager sessionManager) {
        this.request = request;
        this.sessionManager = sessionManager;
    }

	@Override
	public OlapHierarchyScope getScope() {
		return OlapHierarchyScope.REQUEST;
	}
	
	/**
	 * Request scope reports no session context through this accessor, even though it holds the
	 * session manager.
	 */
	@Override
	public @Nullable OlapEngineSessionContext getSessionContext() {
		return null;
	}
	
	@Override
	public @Nullable OlapEngineRequestContext getRequestContext() {
		return request;
	}
	
	/**
	 * Bitmaps are deleted before the map is cleared, because after clear() the infos can no longer
	 * be reached to release them.
	 */
	public void deleteAll() {
		for(SchemaInformation schemaInformation : schemaInfos.values()) {
			schemaInformation.deleteCategoryHierarchyBitmaps();
		}
		schemaInfos.clear();
	}

    @Override
    protected SchemaInformation createSchemaInformation(OlapSchema schema) {
        // May be null when the session has no info for the schema; RequestSchemaInformation then
        // counts offsets from 0.
        SchemaInformation sessionInfo = sessionManager.getSchemaInfo(schema);
        return new RequestSchemaInformation(sessionInfo, schema);
    }

    /**
     * Returns -1 when this request holds no info for the schema, so callers can tell that apart
     * from a real offset.
     */
    public int getNextHierarchyIndexOffset(OlapSchema schema) {
        SchemaInformation info = getSchemaInfo(schema);
        if (info==null) {
            return -1;
        }
        return info.getNextHierarchyIndexOffset();
    }

    /**
     * Looks up the session manager's info, so hierarchies created only in this request are not
     * included; returns null when the session has none for the schema.
     */
    public @Nullable List<OlapHierarchy> getAllSessionCategoryMemberHierarchies(OlapSchema schema) {
        SchemaInformation info = sessionManager.getSchemaInfo(schema);
        if(info==null) {
            return null;
        }
        return info.getAllCategoryMemberHierarchies();
    }

    class RequestSchemaInformation extends SchemaInformation {

        private final @Nullable SchemaInformation sessionInfo;

        RequestSchemaInformation(@Nullable SchemaInformation sessionInfo, OlapSchema schema) {
            super(schema);
            this.sessionInfo = sessionInfo;
        }

        /**
         * Example: session next offset 3 and request's own offset 2 give 5, so request indices
         * follow the session's.
         */
        @Override
        int getNextHierarchyIndexOffset() {
            return (sessionInfo!=null ? sessionInfo.getNextHierarchyIndexOffset() : 0) + super.getNextHierarchyIndexOffset();
        }

        /**
         * Only the request-level counter goes through the super call; the session offset is read
         * through getNextHierarchyIndexOffset and added, giving 3 + 2 = 5 in the same example.
         */
        @Override
        int getAndIncrementNextHierarchyIndexOffset() {
            return (sessionInfo!=null ? sessionInfo.getNextHierarchyIndexOffset() : 0) + super.getAndIncrementNextHierarchyIndexOffset();
        }

    }

}
