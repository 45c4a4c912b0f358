/*
 * Base type for a role's fact filter: each subclass turns its own state into the S_FactPermsDef
 * returned by createClusterSchemaSecurityPermsDef.
 */
package rallemex.iccube.authorization.permissions.filter.fact;

import rallemex.iccube.cluster.shared.perms.S_FactPermsDef;

/**
 * Holds no state, so each subclass decides whether it builds the definition per call or caches it.
 */
public abstract class OlapRoleFactFilter {

//    ------------------------------------------------------------------------
//     robotic '.ctors
//    ------------------------------------------------------------------------

    protected OlapRoleFactFilter() {
    }

//    ------------------------------------------------------------------------
//     'getters
//    ------------------------------------------------------------------------

    public abstract S_FactPermsDef createClusterSchemaSecurityPermsDef();

}
