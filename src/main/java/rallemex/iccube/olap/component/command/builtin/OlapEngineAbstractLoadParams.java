/*
 * Holds the fields shared by load commands, namely the statement, the backup flag and the wait and
 * cancel seconds, and fixes the save layout: the command name line comes first, then whatever the
 * subclass writes. Subclasses read their own lines back through doRestore.
 */
package rallemex.iccube.olap.component.command.builtin;

import rallemex.iccube.cluster.shared.backup.S_BackupHelper;
import rallemex.iccube.cluster.shared.backup.S_RestoreMode;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapEngineAbstractLoadParams implements IOlapEngineLoadSchemaParams {
    @Nullable
    private final String xmlaStatement;
    private final boolean forceBackupOn;
    private final int waitS;
    private final int cancelS;

    public OlapEngineAbstractLoadParams(@Nullable String xmlaStatement, boolean forceBackupOn, int waitS,
            int cancelS) {
        this.xmlaStatement = xmlaStatement;
        this.forceBackupOn = forceBackupOn;
        this.waitS = waitS;
        this.cancelS = cancelS;
    }

    @Override
    @Nullable
    public String getXmlaStatement() {
        return xmlaStatement;
    }

    @Override
    public int getWaitS() {
        return waitS;
    }

    @Override
    public int getCancelS() {
        return cancelS;
    }

    @Override
    public boolean isForceBackupOn() {
        return forceBackupOn;
    }

    /**
     * Defaults are no cache keeping, no continuing of the backup on error and no restore mode; the
     * shown subclasses override some of these.
     */
    @Override
    public boolean isKeepMdxResultCache() {
        return false;
    }

    @Override
    public boolean isContinueBackupOnError() {
        return false;
    }

    @Override
    @Nullable
    public S_RestoreMode getRestoringMode() {
        return null;
    }

    @Override
    public void save(File tmpFile) throws IOException {
        // The name is written first because restore dispatches on it before handing the remaining
        // lines to doRestore.
        S_BackupHelper.writeFile(tmpFile, getCommandName() + "\n");
        doSave(tmpFile);
    }

    protected abstract void doSave(File tmpFile) throws IOException;

    protected abstract void doRestore(List<String> lines) throws IOException;
}
