/*
 * Describes a monitored management statement that lists schema backups, optionally for one schema.
 * The copy constructor keeps the original's schema field, so duplicateForLoadTesting passes the
 * new session, schema name and statement to the superclass and ignores the new schema definition.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaListSchemaBackupStatementCommandQuery extends XmlaManagementStatementCommandQuery {
    public static final String NAME = "LIST_SCHEMA_BACKUP";

    @Nullable
    protected final String schema;

    public XmlaListSchemaBackupStatementCommandQuery(
        String uuid, String sessionId, String statement,
        @Nullable String schema, List<XmlaProperty> properties
    ) {
        super(uuid, sessionId, statement, properties);
        this.schema = schema;
    }

    public XmlaListSchemaBackupStatementCommandQuery(
        XmlaListSchemaBackupStatementCommandQuery that,
        @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newStatement
    ) {
        super(that, newSessionId, newSchemaName, newStatement);
        // newSchemaName reaches only the superclass, so getSchema on a copy still returns the
        // original value.
        this.schema = that.schema;
    }

    @Override
    public XmlaQuery duplicateForLoadTesting(
        @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newSchemaDefinition,
        @Nullable String newStatement
    ) {
        return new XmlaListSchemaBackupStatementCommandQuery(this, newSessionId, newSchemaName, newStatement);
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
        // Gives LIST_SCHEMA_BACKUP for a null schema, or LIST_SCHEMA_BACKUP Sales for schema
        // Sales.
        return NAME + (schema != null ? " " + schema : "");
    }
}
