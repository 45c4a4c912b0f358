/*
 * Category manager fixed to the SCHEMA scope; every added category must carry it.
 */
package rallemex.iccube.cluster.node.schema;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;

public class N_SchemaCategoryManager extends N_CategoryManager {
    public N_SchemaCategoryManager() {
        super(OlapHierarchyScope.SCHEMA);
    }

}
