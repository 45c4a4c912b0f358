/*
 * Describes a monitored management statement named LIST_SCHEMA_EX that holds no fields beyond what
 * the management statement superclass keeps. duplicateForLoadTesting rebuilds it through the copy
 * constructor with a new session, schema name and statement, and does not use the schema
 * definition argument. toString prints only the statement name.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaListSchemaExStatementCommandQuery extends XmlaManagementStatementCommandQuery {
    public static final String NAME = "LIST_SCHEMA_EX";

    public XmlaListSchemaExStatementCommandQuery(
        String uuid, String sessionId, String statement, List<XmlaProperty> properties
    ) {
        super(uuid, sessionId, statement, properties);
    }

    public XmlaListSchemaExStatementCommandQuery(
        XmlaListSchemaExStatementCommandQuery that, @Nullable String newSessionId, @Nullable String newSchemaName,
        @Nullable String newStatement
    ) {
        super(that, newSessionId, newSchemaName, newStatement);
    }

    @Override
    public XmlaQuery duplicateForLoadTesting(
        @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newSchemaDefinition,
        @Nullable String newStatement
    ) {
        // Any of the three forwarded values may be null; how nulls are treated is decided by the
        // superclass constructor.
        return new XmlaListSchemaExStatementCommandQuery(this, newSessionId, newSchemaName, newStatement);
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "XMLA " + NAME;
    }

    @Override
    public boolean isMonitored() {
        return true;
    }

    @Override
    public String toString() {
        return NAME;
    }
}
