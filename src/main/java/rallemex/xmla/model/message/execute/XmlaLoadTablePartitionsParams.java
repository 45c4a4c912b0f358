/*
 * Holds a table name, a partitionsAsRange flag and a list of partition strings in public final
 * fields; it is the element type of the partition-load query's list, and the list is stored as
 * given.
 */
package rallemex.xmla.model.message.execute;

import java.util.List;

public class XmlaLoadTablePartitionsParams {
    public final String tableName;
    public final boolean partitionsAsRange;
    public final List<String> partitions;

    public XmlaLoadTablePartitionsParams(String tableName, boolean partitionsAsRange, List<String> partitions) {
        this.tableName = tableName;
        this.partitionsAsRange = partitionsAsRange;
        this.partitions = partitions;
    }
}
