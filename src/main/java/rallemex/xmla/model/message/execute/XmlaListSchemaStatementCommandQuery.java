/*
 * Describes a monitored management statement that lists schemas, optionally narrowed to one
 * schema. duplicateForLoadTesting copies it with a new session, schema name and statement,
 * ignoring the schema definition argument. The schema field itself is taken over from the
 * original, so the copy reports the same schema through getSchema and toString.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaListSchemaStatementCommandQuery extends XmlaManagementStatementCommandQuery {
    public static final String NAME = "LIST_SCHEMA";

    @Nullable
    protected final String schema;

    public XmlaListSchemaStatementCommandQuery(
        String uuid, String sessionId, String statement,
        @Nullable String schema, List<XmlaProperty> properties
    ) {
        super(uuid, sessionId, statement, properties);
        this.schema = schema;
    }

    public XmlaListSchemaStatementCommandQuery(
        XmlaListSchemaStatementCommandQuery that,
        @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newStatement
    ) {
        super(that, newSessionId, newSchemaName, newStatement);
        // Kept from the original even when newSchemaName is non-null; the new name is passed only
        // to the superclass.
        this.schema = that.schema;
    }

    @Override
    public XmlaQuery duplicateForLoadTesting(
        @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newSchemaDefinition,
        @Nullable String newStatement
    ) {
        return new XmlaListSchemaStatementCommandQuery(this, newSessionId, newSchemaName, newStatement);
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
        // Example: schema Sales gives LIST_SCHEMA Sales; a null schema gives LIST_SCHEMA.
        return NAME + (schema != null ? " " + schema : "");
    }
}
