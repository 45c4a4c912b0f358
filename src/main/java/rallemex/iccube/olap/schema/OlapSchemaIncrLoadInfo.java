/*
 * Carries per-schema state for one incremental load: a fixed flag saying whether new data exists,
 * and a listener that records whether dimension tables reported new data. Builders get the
 * listener through asDimensionTableListener. hasNewMembers reads that listener's result, so it is
 * only meaningful after the load has fed the listener.
 */
package rallemex.iccube.olap.schema;

import rallemex.iccube.builder.model.builders.IOlapBuilderTableListener;
import rallemex.iccube.builder.model.builders.OlapBuilderHasNewDataTableListener;

public class OlapSchemaIncrLoadInfo {

    private final OlapSchema schema;
    private final boolean hasNewData;
    private final OlapBuilderHasNewDataTableListener dimensionTableListener;

    public OlapSchemaIncrLoadInfo( OlapSchema schema, boolean hasNewData ) {
        this.schema = schema;
        this.hasNewData = hasNewData;
        // A fresh listener per instance, so new-member detection never carries over between loads.
        this.dimensionTableListener = new OlapBuilderHasNewDataTableListener();
    }

    public IOlapBuilderTableListener asDimensionTableListener() {
        return this.dimensionTableListener;
    }

    public OlapSchema getSchema() {
        return schema;
    }

    public boolean hasNewData() {
        return hasNewData;
    }

    public boolean hasNewMembers() {
        return this.dimensionTableListener.hasNewData();
    }
}
