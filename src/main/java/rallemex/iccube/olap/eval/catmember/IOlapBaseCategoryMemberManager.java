/*
 * Declares what every category member manager exposes: the hierarchy scope it serves, and the
 * session and request contexts, either of which may be null.
 */
package rallemex.iccube.olap.eval.catmember;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.context.OlapEngineSessionContext;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;

import org.jetbrains.annotations.Nullable;

public interface IOlapBaseCategoryMemberManager {

    public OlapHierarchyScope getScope();

    @Nullable
    public OlapEngineSessionContext getSessionContext();

    @Nullable
    public OlapEngineRequestContext getRequestContext();

}
