/*
 * Parameters for loading a whole schema from a factory file, with offline mode and snapshot, cache
 * keeping and restore details. Only the command name is persisted: doSave writes nothing and
 * throws on an explicit full load, and doRestore just clears that flag, so a restored instance
 * keeps its factory file, offline mode and other fields at their defaults until set.
 */
package rallemex.iccube.olap.component.command.builtin;

import rallemex.iccube.olap.schema.OlapSchema;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapEngineLoadSchemaParams extends OlapEngineAbstractLoadParams {
    public static final String COMMAND_NAME = "LOAD_SCHEMA";

    private File schemaFactoryFile;
    private boolean explicitFullLoad;
    private OlapEngineOfflineMode offlineMode;
    @Nullable
    private String offlineSnapshot;
    @Nullable
    private String restoreTimestamp;
    @Nullable
    private OlapSchema restoringSchema;
    private boolean keepMdxResultCache;

    /**
     * Used by restore: no statement, backup off, and wait and cancel at -1.
     */
    protected OlapEngineLoadSchemaParams() {
        super(null, false, -1, -1);
    }

    public OlapEngineLoadSchemaParams(File schemaFactoryFile, boolean explicitFullLoad, int waitS, int cancelS,
            OlapEngineOfflineMode offlineMode, @Nullable String offlineSnapshot, boolean forceBackupOn) {
        // Same as the full constructor with keepMdxResultCache set to false.
        this(schemaFactoryFile, explicitFullLoad, waitS, cancelS, offlineMode, offlineSnapshot, forceBackupOn, false);
    }

    public OlapEngineLoadSchemaParams(File schemaFactoryFile, boolean explicitFullLoad, int waitS, int cancelS,
            OlapEngineOfflineMode offlineMode, @Nullable String offlineSnapshot, boolean forceBackupOn,
            boolean keepMdxResultCache) {
        super(null, forceBackupOn, waitS, cancelS);

        this.schemaFactoryFile = schemaFactoryFile;
        // An active offline mode forces an explicit full load whatever the argument says;
        // otherwise the caller's choice is kept, so an active mode with explicitFullLoad false
        // still stores true.
        if (!offlineMode.isActive()) {
            this.explicitFullLoad = explicitFullLoad;
        } else {
            this.explicitFullLoad = true;
        }
        this.offlineMode = offlineMode;
        this.offlineSnapshot = offlineSnapshot;
        this.keepMdxResultCache = keepMdxResultCache;
    }

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

    /**
     * Restore is active once a timestamp has been set; this class keeps its own restore fields,
     * separate from the entity parameters.
     */
    @Override
    public boolean isRestoreActivated() {
        return restoreTimestamp != null;
    }

    @Override
    public File getSchemaFactoryFile() {
        return schemaFactoryFile;
    }

    public void setSchemaFactoryFile(File schemaFactoryFile) {
        this.schemaFactoryFile = schemaFactoryFile;
    }

    @Override
    public boolean isExplicitFullLoad() {
        return explicitFullLoad;
    }

    @Override
    public OlapEngineOfflineMode getOfflineMode() {
        return offlineMode;
    }

    @Override
    @Nullable
    public String getOfflineSnapshot() {
        return offlineSnapshot;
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
    public boolean isKeepMdxResultCache() {
        return keepMdxResultCache;
    }

    @Override
    protected void doSave(File tmpFile) throws IOException {
        // Because an active offline mode sets this flag, such parameters cannot be saved either;
        // only loads without an explicit full load are persisted, which is why doRestore resets
        // the flag to false.
        if (explicitFullLoad) {
            throw new RuntimeException("internal error: inconsistent usage of loading parameters (explicit full load)");
        }
    }

    @Override
    protected void doRestore(List<String> lines) throws IOException {
        explicitFullLoad = false;
    }
}
