/*
 * Holds a request for partitions by name, either as a plain list of keys or, when range is set, as
 * exactly two keys.
 */
package rallemex.iccube.builder.datasource.common;

import java.util.List;

public class OlapBuilderTableRequestedPartitionKeys {

    private final boolean range;
    private final List<String> keys;

    public OlapBuilderTableRequestedPartitionKeys(boolean range, List<String> keys) {
        this.range = range;
        this.keys = keys;
        // A range needs exactly two keys. The & evaluates both sides, so keys must be non-null
        // even when range is false.
        if (range & keys.size() != 2) {
            throw new RuntimeException("internal error: inconsistent partition keys usage");
        }
    }

    public boolean isRange() {
        return range;
    }

    public List<String> getKeys() {
        return keys;
    }
}
