/*
 * Permission definition for a role with no fact restriction.
 */
package rallemex.iccube.cluster.shared.perms;

import rallemex.iccube.cluster.node.facts.N_FactBitmapContainer;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.iccube.olap.index.bitmap.tor.OlapBitmapTor;

import org.jetbrains.annotations.Nullable;

/**
 * Every fact row is visible.
 */
public class S_FactFullControlPermsDef implements S_FactPermsDef {

    @Override
    @Nullable
    public OlapBitmapTor createBitmapTor(String role, S_MeasureGroupDef measureGroupDef, N_FactBitmapContainer bitmapContainer) {
        // Null means every row is visible, so no bitmap is built, whatever the role, measure group
        // or container.
        return null;
    }
}
