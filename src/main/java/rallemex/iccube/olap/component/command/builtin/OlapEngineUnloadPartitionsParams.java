/*
 * Holds the parameters of an UNLOAD_PARTITIONS command: the schema, data source, table and
 * partition values to drop, plus a flag saying whether the values form a range. doSave extends the
 * parent's "s:" line with prefixed lines, and doRestore consumes them in the same order.
 * getPartitions wraps the flag and list into the builder's requested-keys object.
 */
package rallemex.iccube.olap.component.command.builtin;

import rallemex.iccube.builder.OlapBuilderContextMode;
import rallemex.iccube.builder.datasource.common.OlapBuilderTableRequestedPartitionKeys;
import rallemex.iccube.cluster.shared.backup.S_BackupHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OlapEngineUnloadPartitionsParams extends OlapEngineUnloadEntityParams {

  public static final String COMMAND_NAME = "UNLOAD_PARTITIONS";

  // initial input data from unloading statement
  private String dataSourceName;
  private String dataTableName;
  private boolean partitionsAsRange;
  private List<String> partitions;

  // used for serialization
  protected OlapEngineUnloadPartitionsParams() {
    super();
  }

  // serialize constructor
  public OlapEngineUnloadPartitionsParams(String xmlaStatement,
                                          String schemaName,
                                          String dataSourceName,
                                          String dataTableName,
                                          boolean partitionsAsRange,
                                          List<String> partitions,
                                          int waitS,
                                          int cancelS) {
    super(xmlaStatement, schemaName, waitS, cancelS);
    this.dataSourceName = dataSourceName;
    this.dataTableName = dataTableName;
    this.partitionsAsRange = partitionsAsRange;
    this.partitions = partitions;
  }

  @Override
  public String getCommandName() {
    return COMMAND_NAME;
  }

  @Override
  public OlapBuilderContextMode getMode() {
    return OlapBuilderContextMode.UNLOAD_PARTITIONS;
  }

  public String getDataSourceName() {
    return dataSourceName;
  }

  public String getDataTableName() {
    return dataTableName;
  }

  public OlapBuilderTableRequestedPartitionKeys getPartitions() {
    // A fresh keys object is built on each call from the current flag and list.
    return new OlapBuilderTableRequestedPartitionKeys(partitionsAsRange, partitions);
  }

  @Override
  public void doSave(File file) throws IOException {
    // The line order is s, ds, dt, pr, pc, then one p line per partition, and doRestore depends on
    // exactly this order.
    super.doSave(file);
    S_BackupHelper.appendToFile(file, "ds:" + dataSourceName + "\n");
    S_BackupHelper.appendToFile(file, "dt:" + dataTableName + "\n");
    S_BackupHelper.appendToFile(file, "pr:" + partitionsAsRange + "\n");
    // The count is written before the values so restore knows how many "p:" lines to take, for
    // example "pc:2" followed by "p:2021" and "p:2022".
    S_BackupHelper.appendToFile(file, "pc:" + partitions.size() + "\n");
    for (String partition : partitions) {
      S_BackupHelper.appendToFile(file, "p:" + partition + "\n");
    }
  }

  @Override
  protected void doRestore(List<String> lines) throws IOException {
    super.doRestore(lines);
    // Each of these prefixes ("ds:", "dt:", "pr:", "pc:") is three characters long, so
    // substring(3) leaves only the value.
    dataSourceName = lines.remove(0).substring(3);
    dataTableName = lines.remove(0).substring(3);
    // Boolean.valueOf yields true only for "true" in any case; any other text yields false.
    partitionsAsRange = Boolean.valueOf(lines.remove(0).substring(3));
    // A non-numeric count makes Integer.valueOf throw NumberFormatException before any partition
    // is read.
    int pc = Integer.valueOf(lines.remove(0).substring(3));
    partitions = new ArrayList<>();
    for (int ii = 0; ii < pc; ii++) {
      // The "p:" prefix is two characters long, hence substring(2). Fewer lines than the count
      // make remove(0) throw.
      partitions.add(lines.remove(0).substring(2));
    }
  }

  public String asString() {
    // The result looks like "[schema:S] [datasource:D] [table:T] [range:false] [a, b]", with the
    // partition list printed by its own toString.
    return "[schema:" + schemaName +
        "] [datasource:" + dataSourceName +
        "] [table:" + dataTableName +
        "] [range:" + partitionsAsRange +
        "] " + partitions;
  }

  @Override
  public String toString() {
    return asString();
  }
}
