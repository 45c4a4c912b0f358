/*
 * Describes a monitored, schema-writing LOAD statement that loads a schema, optionally from a
 * named schema factory file. It carries a keepMdxResultCache flag and passes wait and cancel
 * values to the superclass. duplicateForLoadTesting copies it with a new session, schema name and
 * statement and ignores the schema definition argument. The copy keeps the factory file name but
 * resets keepMdxResultCache to false.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.XmlaQueryKind;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaLoadSchemaStatementCommandQuery extends XmlaSchemaManagementStatementCommandQuery {
    public static final String NAME = "LOAD_SCHEMA";

    @Nullable
    private final String schemaFactoryFileName;
    private final boolean keepMdxResultCache;

    public XmlaLoadSchemaStatementCommandQuery(
        String uuid, String sessionId, String statement,
        String schema, @Nullable String schemaFactoryFileName, boolean keepMdxResultCache,
        int waitS, int cancelS, List<XmlaProperty> properties
    ) {
        super(uuid, sessionId, statement, schema, waitS, cancelS, properties);
        this.schemaFactoryFileName = schemaFactoryFileName;
        this.keepMdxResultCache = keepMdxResultCache;
    }

    /**
     * Public, unlike the private copy constructors of the full-load and from-XML queries, so a
     * copy can also be built directly and not only through duplicateForLoadTesting.
     */
    public XmlaLoadSchemaStatementCommandQuery(
        XmlaLoadSchemaStatementCommandQuery that,
        @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newStatement
    ) {
        super(that, newSessionId, newSchemaName, newStatement);
        this.schemaFactoryFileName = that.schemaFactoryFileName;
        // Copies always start with the flag false, whatever value the original held.
        this.keepMdxResultCache = false;
    }

    @Override
    public XmlaQuery duplicateForLoadTesting(
        @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newSchemaDefinition,
        @Nullable String newStatement
    ) {
        return new XmlaLoadSchemaStatementCommandQuery(this, newSessionId, newSchemaName, newStatement);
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
    public String getSchemaFactoryFileName() {
        return schemaFactoryFileName;
    }

    public boolean isKeepMdxResultCache() {
        return keepMdxResultCache;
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
        // Prints the name and schema only, for example LOAD_SCHEMA Sales; the factory file and
        // cache flag are not shown.
        return NAME + " " + schema;
    }
}
