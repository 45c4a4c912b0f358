/*
 * Pairs a schema with one list of partition names, both stored as given and returned unchanged,
 * with the list kept by reference rather than copied.
 */
package rallemex.iccube.olap.schema;

import java.util.List;

public class OlapSchemaUnloadPartitionsInfo {
    private final OlapSchema schema;
    private final List<String> unloadedPartitions;

    public OlapSchemaUnloadPartitionsInfo(OlapSchema schema, List<String> unloadedPartitions) {
        this.schema = schema;
        this.unloadedPartitions = unloadedPartitions;
    }

    public OlapSchema getSchema() {
        return schema;
    }

    public List<String> getUnloadedPartitions() {
        return unloadedPartitions;
    }
}
