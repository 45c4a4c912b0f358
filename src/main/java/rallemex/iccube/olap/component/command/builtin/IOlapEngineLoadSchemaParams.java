/*
 * Describes the parameters of an engine load command and how they persist: save writes them to a
 * file, and the static restore rebuilds the matching concrete class from the saved command name
 * and the remaining lines. Several values are nullable, among them the statement, the factory
 * file, the restore details and the offline snapshot.
 */
package rallemex.iccube.olap.component.command.builtin;

import rallemex.iccube.cluster.shared.backup.S_RestoreMode;
import rallemex.iccube.olap.schema.OlapSchema;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface IOlapEngineLoadSchemaParams {
    @Nullable
    String getXmlaStatement();

    String getCommandName();

    @Nullable
    File getSchemaFactoryFile();

    int getWaitS();

    int getCancelS();

    boolean isExplicitFullLoad();

    boolean isForceBackupOn();

    boolean isKeepMdxResultCache();

    boolean isContinueBackupOnError();

    boolean isRestoreActivated();

    @Nullable
    S_RestoreMode getRestoringMode();

    @Nullable
    String getRestoreTimestamp();

    @Nullable
    OlapSchema getRestoringSchema();

    OlapEngineOfflineMode getOfflineMode();

    @Nullable
    String getOfflineSnapshot();

    void save(File tmpFile) throws IOException;

    /**
     * The command argument is the saved command name and lines holds what follows it; each branch
     * creates an empty instance whose doRestore consumes lines from the front, so the list is
     * changed. An unknown name throws a RuntimeException.
     */
    static IOlapEngineLoadSchemaParams restore(String command, List<String> lines) throws IOException {
        OlapEngineAbstractLoadParams params;
        if ("UNLOAD_PARTITIONS".equals(command)) {
            params = new OlapEngineUnloadPartitionsParams();
        } else if (OlapEngineLoadMeasureGroupParams.COMMAND_NAME.equals(command)) {
            params = new OlapEngineLoadMeasureGroupParams();
        } else if (OlapEngineLoadPartitionsParams.COMMAND_NAME.equals(command)) {
            params = new OlapEngineLoadPartitionsParams();
        } else if (OlapEngineLoadSchemaParams.COMMAND_NAME.equals(command)) {
            params = new OlapEngineLoadSchemaParams();
        } else {
            throw new RuntimeException("internal error: unexpected command [" + command + "]");
        }
        params.doRestore(lines);
        return params;
    }
}
