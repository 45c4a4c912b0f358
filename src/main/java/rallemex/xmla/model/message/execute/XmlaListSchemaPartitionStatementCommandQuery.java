/*
 * Describes a monitored management statement that lists the partitions of a schema. The copy
 * constructor passes the new session, schema name and statement up but keeps the original schema
 * field, so getSchema and toString on a load-testing duplicate still show the original schema. The
 * schema definition argument of duplicateForLoadTesting is not used.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaListSchemaPartitionStatementCommandQuery extends XmlaManagementStatementCommandQuery {
    public static final String NAME = "LIST_SCHEMA_PARTITION";

    /**
     * getSchema exposes this field with a nullable result and toString handles null, so readers of
     * it should allow for a null value.
     */
    protected final String schema;

    public XmlaListSchemaPartitionStatementCommandQuery(
        String uuid, String sessionId, String statement,
        String schema, List<XmlaProperty> properties
    ) {
        super(uuid, sessionId, statement, properties);
        this.schema = schema;
    }

    public XmlaListSchemaPartitionStatementCommandQuery(
        XmlaListSchemaPartitionStatementCommandQuery that,
        @Nullable String newSessionId, @Nullable String newSchemaName,
        @Nullable String newStatement
    ) {
        super(that, newSessionId, newSchemaName, newStatement);
        // Copied from the original, so newSchemaName affects only the superclass state.
        this.schema = that.schema;
    }

    @Override
    public XmlaQuery duplicateForLoadTesting(
        @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newSchemaDefinition,
        @Nullable String newStatement
    ) {
        return new XmlaListSchemaPartitionStatementCommandQuery(this, newSessionId, newSchemaName, newStatement);
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "XMLA " + NAME;
    }

    @Override
    public boolean isMonitored() {
        return true;
    }

    @Nullable
    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    public String toString() {
        // Gives LIST_SCHEMA_PARTITION Sales for schema Sales, or just LIST_SCHEMA_PARTITION when
        // the schema is null.
        return NAME + (schema != null ? " " + schema : "");
    }
}
