package rallemex.iccube.cluster.shared.perms;

import rallemex.iccube.cluster.node.facts.N_FactBitmapContainer;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.iccube.olap.index.bitmap.tor.OlapBitmapTor;

import org.jetbrains.annotations.Nullable;

/**
 * The facts a role may see in one schema, sent to the cluster when the role's schema permissions
 * are switched; each node turns it into a bitmap per measure group bitmap container.
 */
public interface S_FactPermsDef {

    /**
     * @return the operation giving the fact rows the role may see, or null when every row is visible
     */
    @Nullable
    OlapBitmapTor createBitmapTor(String role, S_MeasureGroupDef measureGroupDef, N_FactBitmapContainer bitmapContainer);
}
