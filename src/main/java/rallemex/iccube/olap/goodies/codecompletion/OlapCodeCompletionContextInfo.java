/*
 * Base for completion context descriptors. Each one wraps the request context it was built from
 * and reaches the session, request id and client UUID through it. Subclasses override the flags
 * and the nullable schema, dimension, hierarchy, cube, measure group and empty-token getters. The
 * defaults here are false and null, so a caller must null-check each getter before using it.
 */
package rallemex.iccube.olap.goodies.codecompletion;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.log.OlapRequestId;

import org.jetbrains.annotations.Nullable;

public abstract class OlapCodeCompletionContextInfo {
    protected final OlapEngineRequestContext context;

    protected OlapCodeCompletionContextInfo(OlapEngineRequestContext context) {
        this.context = context;
    }

    /**
     * Returns a replacement descriptor for when access is denied; the subclasses here keep the
     * request context but drop, or never held, the schema-level data.
     */
    public abstract OlapCodeCompletionContextInfo notAuthorized();

    public OlapEngineSessionContext getSessionContext() {
        return context.getSessionContext();
    }

    public OlapEngineRequestContext getContext() {
        return context;
    }

    public OlapRequestId getRequestId() {
        return context.getRequestId();
    }

    public String getRequestClientUUID() {
        return getRequestId().getClientUUID();
    }

    public boolean isEmpty() {
        return false;
    }

    public boolean isCellProperties() {
        return false;
    }

    @Nullable
    public OlapSchema getSchema() {
        return null;
    }

    @Nullable
    public OlapDimension getDimension() {
        return null;
    }

    @Nullable
    public OlapHierarchy getHierarchy() {
        return null;
    }

    @Nullable
    public OlapCube getCube() {
        return null;
    }

    @Nullable
    public String getMeasureGroupName() {
        return null;
    }

    @Nullable
    public String getEmptyToken() {
        return null;
    }
}
