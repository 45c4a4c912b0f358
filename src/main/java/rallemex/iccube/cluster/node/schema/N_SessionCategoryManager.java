/*
 * Category manager fixed to the SESSION scope; every added category must carry it.
 */
package rallemex.iccube.cluster.node.schema;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;

public class N_SessionCategoryManager extends N_CategoryManager {
    public N_SessionCategoryManager() {
        super(OlapHierarchyScope.SESSION);
    }


}
