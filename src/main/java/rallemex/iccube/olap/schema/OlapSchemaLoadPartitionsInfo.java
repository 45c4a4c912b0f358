/*
 * Holds one schema alongside two separate lists of partition names, one for new partitions and one
 * for reloaded ones, and hands them back unchanged through plain getters.
 */
package rallemex.iccube.olap.schema;

import java.util.List;

public class OlapSchemaLoadPartitionsInfo {
    private final OlapSchema schema;
    private final List<String> newPartitions;
    private final List<String> reLoadedPartitions;

    /**
     * The lists are stored by reference without copying or null checks, so changes the caller
     * makes later show through the getters.
     */
    public OlapSchemaLoadPartitionsInfo(OlapSchema schema, List<String> newPartitions, List<String> reLoadedPartitions) {
        this.schema = schema;
        this.newPartitions = newPartitions;
        this.reLoadedPartitions = reLoadedPartitions;
    }

    public OlapSchema getSchema() {
        return schema;
    }

    public List<String> getNewPartitions() {
        return newPartitions;
    }

    public List<String> getReLoadedPartitions() {
        return reLoadedPartitions;
    }
}
