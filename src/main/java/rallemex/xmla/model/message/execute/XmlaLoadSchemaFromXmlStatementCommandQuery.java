/*
 * Describes a monitored, schema-writing LOAD statement whose schema factory is given inline as a
 * definition string, with an optional writeTo value. The public constructor passes -1 for both
 * wait and cancel instead of taking them from the caller. In this document, this is the only
 * load-testing duplicate that uses the new schema definition: the copy takes it when it is
 * non-null and otherwise keeps the original's. writeTo is always cleared on the copy.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.XmlaQueryKind;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaLoadSchemaFromXmlStatementCommandQuery extends XmlaSchemaManagementStatementCommandQuery {
    public static final String NAME = "LOAD_SCHEMA_FROM_XML";

    private final String schemaFactoryDefinition;
    @Nullable
    private final String writeTo;

    public XmlaLoadSchemaFromXmlStatementCommandQuery(
        String uuid, String sessionId, String statement,
        String schema, String schemaFactoryDefinition,
        @Nullable String writeTo, List<XmlaProperty> properties
    ) {
        // Wait and cancel are fixed at -1 here; callers cannot set them for this statement.
        super(uuid, sessionId, statement, schema, -1, -1, properties);
        this.schemaFactoryDefinition = schemaFactoryDefinition;
        this.writeTo = writeTo;
    }

    private XmlaLoadSchemaFromXmlStatementCommandQuery(
        XmlaLoadSchemaFromXmlStatementCommandQuery that,
        @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newSchemaDefinition,
        @Nullable String newStatement
    ) {
        super(that, newSessionId, newSchemaName, newStatement);

        // Example: a duplicate made with a null newSchemaDefinition keeps the original definition
        // text, while a non-null string replaces it.
        if (newSchemaDefinition == null) {
            this.schemaFactoryDefinition = that.schemaFactoryDefinition;

        } else {
            this.schemaFactoryDefinition = newSchemaDefinition;
        }

        // A duplicate never carries writeTo, so getWriteTo returns null on every load-testing
        // copy.
        this.writeTo = null;
    }

    @Override
    public XmlaQuery duplicateForLoadTesting(
        @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newSchemaDefinition,
        @Nullable String newStatement
    ) {
        return new XmlaLoadSchemaFromXmlStatementCommandQuery(
            this, newSessionId, newSchemaName, newSchemaDefinition, newStatement
        );
    }

    @Override
    public boolean isSchemaLifeCycle() {
        return true;
    }

    @Override
    public boolean isLoadSchema() {
        return true;
    }

    @Nullable
    @Override
    public String getSchemaDefinition() {
        // Returns the inline definition string, which is either the constructor's value or, on a
        // duplicate, the replacement chosen in the copy constructor.
        return schemaFactoryDefinition;
    }

    @Nullable
    public String getWriteTo() {
        return writeTo;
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

    @Override
    public String toString() {
        return NAME + " " + schema;
    }
}
