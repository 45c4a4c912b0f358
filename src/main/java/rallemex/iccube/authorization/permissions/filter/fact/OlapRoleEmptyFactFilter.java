/*
 * Gives a role a fact permission definition built only from the schema name, with no
 * per-measure-group data. The definition is made once in the constructor, and every call to
 * createClusterSchemaSecurityPermsDef returns that same instance.
 */
package rallemex.iccube.authorization.permissions.filter.fact;

import rallemex.iccube.cluster.shared.perms.S_FactEmptyPermsDef;
import rallemex.iccube.cluster.shared.perms.S_FactPermsDef;

public class OlapRoleEmptyFactFilter extends OlapRoleFactFilter {

    private final S_FactPermsDef perms;

//    ------------------------------------------------------------------------
//     robotic '.ctors
//    ------------------------------------------------------------------------

    public OlapRoleEmptyFactFilter(String schema) {
        this.perms = new S_FactEmptyPermsDef(schema);
    }

//    ------------------------------------------------------------------------
//     'getters
//    ------------------------------------------------------------------------

    @Override
    public S_FactPermsDef createClusterSchemaSecurityPermsDef() {
        return perms;
    }

}
