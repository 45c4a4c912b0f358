/*
 * Base for load commands aimed at one schema entity rather than a whole schema: it never uses a
 * factory file, a full load or an offline mode, and it adds the schema name plus optional restore
 * details. Its saved form adds one line after the command name, "s:" followed by the schema name,
 * which subclasses extend with their own lines.
 */
package rallemex.iccube.olap.component.command.builtin;

import rallemex.iccube.builder.OlapBuilderContextMode;
import rallemex.iccube.cluster.shared.backup.S_BackupHelper;
import rallemex.iccube.olap.schema.OlapSchema;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapEngineLoadEntityParams extends OlapEngineAbstractLoadParams {
    protected String schemaName;

    @Nullable
    private String restoreTimestamp;
    @Nullable
    private OlapSchema restoringSchema;

    /**
     * Used by restore: the statement is null, backup is off, and wait and cancel are -1; doRestore
     * then fills in the schema name.
     */
    protected OlapEngineLoadEntityParams() {
        super(null, false, -1, -1);
    }

    public OlapEngineLoadEntityParams(String xmlaStatement, String schemaName, int waitS, int cancelS) {
        super(xmlaStatement, false, waitS, cancelS);

        this.schemaName = schemaName;
    }

    @Override
    @Nullable
    public File getSchemaFactoryFile() {
        return null;
    }

    @Override
    public boolean isExplicitFullLoad() {
        return false;
    }

    public abstract OlapBuilderContextMode getMode();

    @Override
    public OlapEngineOfflineMode getOfflineMode() {
        return OlapEngineOfflineMode.OFF;
    }

    @Override
    @Nullable
    public String getOfflineSnapshot() {
        return null;
    }

    public String getSchemaName() {
        return schemaName;
    }

    /**
     * A restore counts as active once a timestamp has been set through the setter.
     */
    @Override
    public boolean isRestoreActivated() {
        return restoreTimestamp != null;
    }

    @Override
    @Nullable
    public String getRestoreTimestamp() {
        return restoreTimestamp;
    }

    public void setRestoreTimestamp(String restoreTimestamp) {
        this.restoreTimestamp = restoreTimestamp;
    }

    @Override
    @Nullable
    public OlapSchema getRestoringSchema() {
        return restoringSchema;
    }

    public void setRestoringSchema(OlapSchema restoringSchema) {
        this.restoringSchema = restoringSchema;
    }

    @Override
    protected void doSave(File tmpFile) throws IOException {
        S_BackupHelper.appendToFile(tmpFile, "s:" + schemaName + "\n");
    }

    @Override
    protected void doRestore(List<String> lines) throws IOException {
        // Removing the first line consumes it, so subclass restores that call this first go on
        // with the following lines; for example "s:Sales" gives Sales.
        String line = lines.remove(0);
        // strip the "s:" prefix written by doSave
        this.schemaName = line.startsWith("s:") ? line.substring(2) : line;
    }
}
