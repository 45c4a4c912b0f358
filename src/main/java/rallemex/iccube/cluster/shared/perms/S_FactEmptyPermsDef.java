/*
 * Permission definition that shows no fact row for any role or measure group of one schema.
 */
package rallemex.iccube.cluster.shared.perms;

import rallemex.iccube.cluster.node.facts.N_FactBitmapContainer;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.iccube.olap.index.bitmap.tor.OlapBitmapTor;
import rallemex.iccube.olap.index.bitmap.tor.OlapBitmapTorOr;

/**
 * No fact row of the schema is visible: an empty union.
 */
public class S_FactEmptyPermsDef implements S_FactPermsDef {
    private final String schema;

    public S_FactEmptyPermsDef(String schema) {
        this.schema = schema;
    }

    @Override
    public OlapBitmapTor createBitmapTor(String role, S_MeasureGroupDef measureGroupDef, N_FactBitmapContainer bitmapContainer) {
        // An OR with no operands selects no row; it is sized by the container's row count, and the
        // role and measure group are ignored.
        return new OlapBitmapTorOr(bitmapContainer.getNumberOfRows());
    }

    @Override
    public String toString() {
        // The schema name is kept only for this label.
        return "empty [" + schema + "]";
    }
}
