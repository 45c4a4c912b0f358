package rallemex.iccube.cluster.shared.perms;

import rallemex.iccube.cluster.node.facts.N_FactBitmapContainer;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.iccube.olap.index.bitmap.tor.OlapBitmapTor;

/**
 * Permissions of a role whose definition could not be built: no access is given, asking for the
 * visible facts throws.
 */
public class S_FactOnErrorPermsDef implements S_FactPermsDef {

    @Override
    public OlapBitmapTor createBitmapTor(String role, S_MeasureGroupDef measureGroupDef, N_FactBitmapContainer bitmapContainer) {
        // Thrown rather than returning an empty bitmap, so the query fails and the message names
        // both the schema and the role.
        throw new RuntimeException("access to the facts of schema [" + bitmapContainer.getSchemaName() + "] is not authorized for role [" + role + "] due to invalid permissions");
    }
}
