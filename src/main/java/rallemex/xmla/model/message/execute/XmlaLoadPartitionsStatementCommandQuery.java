/*
 * Describes a monitored, schema-writing LOAD statement for chosen table partitions of a schema,
 * read from a named data source. It also carries a continue-backup-on-error flag and passes wait
 * and cancel values up to the superclass. Each entry of the partitions list holds a table name, a
 * range flag and partition strings. It reports no schema factory file and flags itself as a
 * partition load in the schema life cycle. duplicateForLoadTesting always throws, so this query
 * cannot be copied for load testing.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.XmlaQueryKind;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaLoadPartitionsStatementCommandQuery extends XmlaSchemaManagementStatementCommandQuery {
    public static final String NAME = "LOAD_PARTITIONS";

    private final String dataSourceName;
    /**
     * Stored as the caller's list without copying or wrapping, so later changes to that list show
     * through getPartitions.
     */
    private final List<XmlaLoadTablePartitionsParams> partitions;
    private final boolean continueBackupOnError;

    public XmlaLoadPartitionsStatementCommandQuery(
        String uuid, String sessionId, String statement,
        String schema, String dataSourceName, List<XmlaLoadTablePartitionsParams> partitions,
        int waitS, int cancelS, boolean continueBackupOnError, List<XmlaProperty> properties
    ) {
        super(uuid, sessionId, statement, schema, waitS, cancelS, properties);
        this.dataSourceName = dataSourceName;
        this.partitions = partitions;
        this.continueBackupOnError = continueBackupOnError;
    }

    @Override
    public XmlaQuery duplicateForLoadTesting(
        @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newSchemaDefinition,
        @Nullable String newStatement
    ) {
        // Throws on every call; load-testing code must not pick this query kind.
        throw new RuntimeException("internal error: not supported yet");
    }

    @Override
    public boolean isSchemaLifeCycle() {
        return true;
    }

    @Override
    public boolean isLoadSchema() {
        return true;
    }

    @Override
    public boolean isLoadPartitions() {
        return true;
    }

    @Nullable
    @Override
    public String getSchemaFactoryFileName() {
        return null;
    }

    @Override
    public boolean isSchemaWrite() {
        return true;
    }

    @Override
    public XmlaQueryKind getKind() {
        return XmlaQueryKind.LOAD;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "XMLA " + NAME;
    }

    @Override
    public boolean isMonitored() {
        return true;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public List<XmlaLoadTablePartitionsParams> getPartitions() {
        return partitions;
    }

    public boolean isContinueBackupOnError() {
        return continueBackupOnError;
    }

    @Override
    public String toString() {
        // Only the schema is printed, so schema Sales gives LOAD_PARTITIONS Sales; the data source
        // and partitions are left out.
        return NAME + " " + schema;
    }
}
