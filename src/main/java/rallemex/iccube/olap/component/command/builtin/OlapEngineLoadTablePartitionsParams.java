/*
 * Holds one table's partition request, namely its name, its range flag and its partition names, in
 * public final fields, with text forms for one entry and for a list.
 */
package rallemex.iccube.olap.component.command.builtin;

import java.util.List;

public class OlapEngineLoadTablePartitionsParams {
    public final String tableName;
    public final boolean partitionsAsRange;
    public final List<String> partitions;

    public OlapEngineLoadTablePartitionsParams(String tableName, boolean partitionsAsRange, List<String> partitions) {
        this.tableName = tableName;
        this.partitionsAsRange = partitionsAsRange;
        this.partitions = partitions;
    }

    public static String asString(List<OlapEngineLoadTablePartitionsParams> partitions) {
        StringBuilder sb = new StringBuilder();
        for (OlapEngineLoadTablePartitionsParams partition : partitions) {
            // Entries are separated by one space with no leading space; an empty list gives an
            // empty string.
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(partition.asString());
        }
        return sb.toString();
    }

    public String asString() {
        return "[table:" + tableName + "] [range:" + partitionsAsRange + "] " + partitions;
    }
}
