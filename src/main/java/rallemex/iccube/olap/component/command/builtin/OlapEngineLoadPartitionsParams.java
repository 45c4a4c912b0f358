/*
 * Parameters for loading given partitions of one or more tables from a data source within a
 * schema; it also answers partition lookups by table. After the schema line the saved form has a
 * data source line, a table count line only when there is more than one table, then for each table
 * its name, range flag, partition count and one line per partition. Restore reads the same order
 * and treats a missing count line as one table.
 */
package rallemex.iccube.olap.component.command.builtin;

import rallemex.iccube.builder.OlapBuilderContextMode;
import rallemex.iccube.builder.datasource.common.OlapBuilderTableRequestedPartitionKeys;
import rallemex.iccube.cluster.shared.backup.S_BackupHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapEngineLoadPartitionsParams extends OlapEngineLoadEntityParams
        implements IOlapEngineRequestedPartitions {
    public static final String COMMAND_NAME = "LOAD_PARTITIONS";

    private String dataSourceName;
    private List<OlapEngineLoadTablePartitionsParams> partitions;
    /**
     * Replaces the base class default of false for continuing the backup on error.
     */
    private boolean continueBackupOnError;

    protected OlapEngineLoadPartitionsParams() {
        super();
    }

    /**
     * Single-table form: it wraps the table name, range flag and partition names into a
     * one-element list made by Collections.singletonList, which cannot be resized.
     */
    public OlapEngineLoadPartitionsParams(String xmlaStatement, String schemaName, String dataSourceName,
            String dataTableName, boolean partitionsAsRange, List<String> partitions, int waitS, int cancelS,
            boolean continueBackupOnError) {
        this(xmlaStatement, schemaName, dataSourceName,
                Collections.singletonList(
                        new OlapEngineLoadTablePartitionsParams(dataTableName, partitionsAsRange, partitions)),
                waitS, cancelS, continueBackupOnError);
    }

    public OlapEngineLoadPartitionsParams(String xmlaStatement, String schemaName, String dataSourceName,
            List<OlapEngineLoadTablePartitionsParams> partitions, int waitS, int cancelS,
            boolean continueBackupOnError) {
        super(xmlaStatement, schemaName, waitS, cancelS);

        this.dataSourceName = dataSourceName;
        this.partitions = partitions;
        this.continueBackupOnError = continueBackupOnError;
    }

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

    @Override
    public OlapBuilderContextMode getMode() {
        return OlapBuilderContextMode.LOAD_PARTITIONS;
    }

    @Override
    public boolean isContinueBackupOnError() {
        return continueBackupOnError;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * A set, so a table that appears twice yields one name.
     */
    public Set<String> getDataTableNames() {
        Set<String> names = new HashSet<>();
        for (OlapEngineLoadTablePartitionsParams partition : partitions) {
            names.add(partition.tableName);
        }
        return names;
    }

    @Override
    @Nullable
    public OlapBuilderTableRequestedPartitionKeys getPartitions(String table) {
        // Returns the first entry whose table name matches, so later duplicates are ignored; null
        // means the table was not requested.
        for (OlapEngineLoadTablePartitionsParams partition : partitions) {
            if (partition.tableName.equals(table)) {
                return new OlapBuilderTableRequestedPartitionKeys(partition.partitionsAsRange, partition.partitions);
            }
        }
        return null;
    }

    @Override
    public void doSave(File tmpFile) throws IOException {
        super.doSave(tmpFile);

        S_BackupHelper.appendToFile(tmpFile, "ds:" + dataSourceName + "\n");

        // The count line is written only for two or more tables; restore detects it by its "tc:"
        // prefix.
        if (partitions.size() > 1) {
            S_BackupHelper.appendToFile(tmpFile, "tc:" + partitions.size() + "\n");
        }
        // Example: table T with range false and partitions p1 and p2 writes "dt:T", "pr:false",
        // "pc:2", "p:p1", "p:p2".
        for (OlapEngineLoadTablePartitionsParams partition : partitions) {
            String dataTableName = partition.tableName;
            boolean partitionsAsRange = partition.partitionsAsRange;
            List<String> partitionNames = partition.partitions;

            S_BackupHelper.appendToFile(tmpFile, "dt:" + dataTableName + "\n");
            S_BackupHelper.appendToFile(tmpFile, "pr:" + partitionsAsRange + "\n");
            S_BackupHelper.appendToFile(tmpFile, "pc:" + partitionNames.size() + "\n");

            for (String partitionName : partitionNames) {
                S_BackupHelper.appendToFile(tmpFile, "p:" + partitionName + "\n");
            }
        }
    }

    @Override
    protected void doRestore(List<String> lines) throws IOException {
        super.doRestore(lines);

        // The "ds:" prefix is three characters, so substring(3) keeps only the name.
        this.dataSourceName = lines.remove(0).substring(3);

        // This peeks without removing: a line starting with "tc:" is the count and is consumed,
        // otherwise it is the first table line and stays for the loop.
        String dataTableNameOrTableCount = lines.get(0);
        int tc;
        if (dataTableNameOrTableCount.startsWith("tc:")) {
            tc = Integer.valueOf(lines.remove(0).substring(3));
        } else {
            tc = 1;
        }
        this.partitions = new ArrayList<>();
        for (int tt = 0; tt < tc; tt++) {
            // The "dt:", "pr:" and "pc:" prefixes take three characters and "p:" takes two; for
            // example "pc:2" gives 2 and "p:p1" gives p1.
            String dataTableName = lines.remove(0).substring(3);
            boolean partitionsAsRange = Boolean.valueOf(lines.remove(0).substring(3));
            int pc = Integer.valueOf(lines.remove(0).substring(3));
            List<String> partitionNames = new ArrayList<>();
            for (int pp = 0; pp < pc; pp++) {
                partitionNames.add(lines.remove(0).substring(2));
            }
            this.partitions.add(
                    new OlapEngineLoadTablePartitionsParams(dataTableName, partitionsAsRange, partitionNames));
        }
    }

    /**
     * Example: "[schema:S] [datasource:D] [table:T] [range:false] [p1, p2]".
     */
    public String asString() {
        return "[schema:" + schemaName + "] [datasource:" + dataSourceName + "] "
                + OlapEngineLoadTablePartitionsParams.asString(partitions);
    }

    @Override
    public String toString() {
        return asString();
    }
}
