/*
 * Describes a full schema-load management statement. On top of the schema, wait and cancel values
 * held by the superclass, it carries an offline mode, an optional offline snapshot, an optional
 * schema factory file name and a force-backup flag. It reports itself as a monitored,
 * schema-writing LOAD query in the schema life cycle, and isLoadSchemaWithOffline is true only
 * when an offline mode is set and active. duplicateForLoadTesting builds its copy through the
 * private copy constructor, which drops the offline settings and ignores the new schema
 * definition.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.XmlaQueryKind;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaFullLoadSchemaStatementCommandQuery extends XmlaSchemaManagementStatementCommandQuery {
    public static final String NAME = "FULL_LOAD_SCHEMA";

    /**
     * May be null if the public constructor receives null; isLoadSchemaWithOffline checks for null
     * before calling isActive.
     */
    private final OfflineMode offlineMode;
    @Nullable
    private final String offlineSnapshot;
    @Nullable
    private final String schemaFactoryFileName;
    private final boolean forceBackupOn;

    public XmlaFullLoadSchemaStatementCommandQuery(
        String uuid, String sessionId, String statement,
        OfflineMode offlineMode, @Nullable String offlineSnapshot,
        String schema, @Nullable String schemaFactoryFileName, boolean forceBackupOn,
        int waitS, int cancelS, List<XmlaProperty> properties) {
        super(uuid, sessionId, statement, schema, waitS, cancelS, properties);
        this.offlineMode = offlineMode;
        this.offlineSnapshot = offlineSnapshot;
        this.schemaFactoryFileName = schemaFactoryFileName;
        this.forceBackupOn = forceBackupOn;
    }

    private XmlaFullLoadSchemaStatementCommandQuery(
        XmlaFullLoadSchemaStatementCommandQuery that,
        @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newStatement
    ) {
        super(that, newSessionId, newSchemaName, newStatement);
        // Duplicates are built with offline mode OFF and no snapshot, while the factory file name
        // and the backup flag are copied from the original.
        this.offlineMode = OfflineMode.OFF;
        this.offlineSnapshot = null;
        this.schemaFactoryFileName = that.schemaFactoryFileName;
        this.forceBackupOn = that.forceBackupOn;
    }

    @Override
    public XmlaQuery duplicateForLoadTesting(
        @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newSchemaDefinition,
        @Nullable String newStatement
    ) {
        // newSchemaDefinition is not used here; only the session, schema name and statement can
        // differ in the copy.
        return new XmlaFullLoadSchemaStatementCommandQuery(this, newSessionId, newSchemaName, newStatement);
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
    public boolean isFullLoadSchema() {
        return true;
    }

    @Override
    public boolean isLoadSchemaWithOffline() {
        return offlineMode != null && offlineMode.isActive();
    }

    public boolean isForceBackupOn() {
        return forceBackupOn;
    }

    public OfflineMode getOfflineMode() {
        return offlineMode;
    }

    @Nullable
    @Override
    public String getOfflineSnapshot() {
        return offlineSnapshot;
    }

    @Nullable
    @Override
    public String getSchemaFactoryFileName() {
        return schemaFactoryFileName;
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
        // schema is the superclass field, so schema Sales prints as FULL_LOAD_SCHEMA Sales.
        return NAME + " " + schema;
    }
}
