/*
 * Category manager fixed to the REQUEST scope; every added category must carry it.
 */
package rallemex.iccube.cluster.node.schema;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;

public class N_RequestCategoryManager extends N_CategoryManager {
    public N_RequestCategoryManager() {
        super(OlapHierarchyScope.REQUEST);
    }

}
