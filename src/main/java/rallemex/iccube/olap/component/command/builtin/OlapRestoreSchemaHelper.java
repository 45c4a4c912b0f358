/*
 * Restores a schema from a backup by first loading it through OlapLoadSchemaHelper, then, in FULL
 * mode during phase 0, replaying each recorded activity directory in order against the loaded
 * schema. Each activity directory holds a marker file and a meta-info.txt file. The first line of
 * meta-info.txt names the command, and the remaining lines are its arguments or its script text.
 * The command picks a replay method. Load, unload and measure-group replays run their helper
 * twice, a first task and then a second task under a WRITE schema lock. Replay stops at the first
 * failing activity, and in phase 1 the schema leaves restoring mode.
 */
package rallemex.iccube.olap.component.command.builtin;

import rallemex.common.exception.ICdException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderContextMode;
import rallemex.iccube.builder.errors.OlapBuilderError;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.cluster.master.backup.save.M_BackupManager;
import rallemex.iccube.cluster.shared.backup.S_BackupHelper;
import rallemex.iccube.cluster.shared.backup.S_RestoreMode;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.iccube.olap.component.mdx.OlapEngineMdxScriptCompilationInfo;
import rallemex.iccube.olap.entity.result.OlapResStatementDataSet;
import rallemex.iccube.olap.entity.result.script.OlapResScriptDataSet;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaFunctionRepositorySnapshot;
import rallemex.iccube.request.task.IcCubeSchemaAccessLock;
import rallemex.iccube.request.task.IcCubeSchemaAccessLockMode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class OlapRestoreSchemaHelper extends OlapSchemaHelper {

  public OlapRestoreSchemaHelper(OlapEngineRequestContext olapEngineRequestContext) {
    super(olapEngineRequestContext);
  }

  /**
   * Acts on the request context's load task: with 0 it may replay activities, with 1 it switches
   * the schema out of restoring mode, and with any other value it only returns the load status.
   */
  public OlapSchemaLifeCycleStatus restoreSchema(OlapEngineRestoreSchemaParams params) {
    if (params.getRestoringMode() == S_RestoreMode.INITIAL_LOAD) {
      String schemaName = params.getRestoringSchemaName();
      String timestamp = params.getRestoreTimestamp();
      M_BackupManager backupManager = olapEngineRequestContext.getOrCreateBackupManager();
      // INITIAL_LOAD needs a backup that carries partition history; without it the restore fails
      // with IO_ERROR before anything is loaded.
      if (!backupManager.isBackupWithPartitionHistory(schemaName, timestamp)) {
        throw new OlapBuilderErrorException(
            OlapBuilderErrorCode.IO_ERROR,
            "backup with no history cannot be restored in INITIAL_LOAD mode");
      }
    }

    OlapLoadSchemaHelper helper = new OlapLoadSchemaHelper(olapEngineRequestContext);
    OlapSchemaLifeCycleStatus status = helper.loadSchema(params);
    int phase = olapEngineRequestContext.getLoadSchemaTask();
    // Activities are replayed only after a successful phase-0 load. The schema's last data update
    // time is set from the backup timestamp first, so it carries the backup's time even when there
    // is nothing to replay.
    if (phase == 0 && OlapSchemaLoadStatus.LOADED == status.getLoadStatus()) {
      OlapSchema schema = olapEngineRequestContext.getLoadedSchemaPhaseI();
      String restoreTimestamp = params.getRestoreTimestamp();
      if (restoreTimestamp != null) {
        schema.setLastDataUpdatedTime(S_BackupHelper.getTimestamp(restoreTimestamp));
      }
      if (params.getRestoringMode() == S_RestoreMode.FULL) {
        M_BackupManager backupManager = olapEngineRequestContext.getOrCreateBackupManager();
        File[] activities = backupManager.restoreActivities(schema);
        // A null or empty list means there is nothing to replay, and the status stays LOADED.
        if (activities != null && activities.length > 0) {
          boolean success = restoreActivities(params, schema, activities);
          // A failed replay only marks the context's phase-I status as LOAD_ERROR; the status
          // object returned by this method still reads LOADED.
          if (!success) {
            olapEngineRequestContext.setLoadedSchemaStatusPhaseI(
                new OlapSchemaLifeCycleStatus(schema.getName(), OlapSchemaLoadStatus.LOAD_ERROR));
          }
        }
      }
    }

    // Phase 1 turns restoring mode off, passing the params' backup-off flag, and keeps the restore
    // timestamp on the schema when one was given.
    if (phase == 1 && status.getLoadStatus() == OlapSchemaLoadStatus.LOADED) {
      OlapSchema schema = olapEngineRequestContext.getLoadedSchemaPhaseI();
      OlapLoggers.BACKUP.info(
          "[backup] restored schema [" + schema.getName() + "] switching to backup mode");

      schema.setRestoring(false, params.isBackupOff());
      String restoreTimestamp = params.getRestoreTimestamp();
      if (restoreTimestamp != null) {
        schema.setRestoreTimestamp(restoreTimestamp);
      }
    }

    return status;
  }

  /**
   * Replays the activities in array order, each with its own child context from
   * createForRestoringActivity, and breaks on the first failure so later activities are skipped.
   * Schema localization is set up only when every activity succeeded; otherwise only an error line
   * is logged.
   */
  private boolean restoreActivities(
      OlapEngineRestoreSchemaParams params, OlapSchema schema, File[] activities) {
    OlapLoggers.BACKUP.info(
        "[backup] restoring activities for schema ["
            + schema.getName()
            + "] started ["
            + activities.length
            + "]");
    boolean status = true;
    for (int ii = 0; ii < activities.length; ii++) {
      File activity = activities[ii];
      // a fresh context for each restored activity
      OlapEngineRequestContext requestContext =
          olapEngineRequestContext.createForRestoringActivity();
      if (!restoreActivity(requestContext, params, schema, activity)) {
        status = false;
        break;
      }
    }
    if (status) {
      Logger logger = olapEngineRequestContext.getLoggers().builder();
      OlapLoadSchemaHelper.setupSchemaLocalization(logger, schema);
      OlapLoggers.BACKUP.info(
          "[backup] restoring activities for schema [" + schema.getName() + "] completed");
    } else {
      OlapLoggers.BACKUP.error(
          "[backup] restoring on-error activities for schema ["
              + schema.getName()
              + "] completed");
    }
    return status;
  }

  /**
   * Turns an IOException, OlapBuilderErrorException or RuntimeException from the replay into a
   * logged error, a request error under this request's UUID, and a false result. IO errors are
   * reported through the activity's own context, the other two through the outer context. Builder
   * exceptions keep their own error, and runtime exceptions become UNEXPECTED_ERROR.
   */
  private boolean restoreActivity(
      OlapEngineRequestContext requestContext,
      OlapEngineRestoreSchemaParams params,
      OlapSchema schema,
      File dir) {
    try {
      boolean status = unsafeRestoreActivity(requestContext, params, schema, dir);
      return status;
    } catch (IOException ex) {
      OlapLoggers.BACKUP.error(
          "[backup] restoring activity [" + dir.getName() + "] for schema [" + schema.getName()
              + "] error",
          ex);
      requestContext
          .getRequestStatusManager()
          .onRequestError(
              getRequestUuid(), new OlapBuilderError(OlapBuilderErrorCode.IO_ERROR, ex.getMessage()));
      return false;
    } catch (OlapBuilderErrorException ex) {
      OlapLoggers.BACKUP.error(
          "[backup] restoring activity [" + dir.getName() + "] for schema [" + schema.getName()
              + "] error",
          ex);
      olapEngineRequestContext.getRequestStatusManager().onRequestError(getRequestUuid(), ex.getError());
      return false;
    } catch (RuntimeException ex) {
      OlapLoggers.BACKUP.error(
          "[backup] restoring activity [" + dir.getName() + "] for schema [" + schema.getName()
              + "] error",
          ex);
      olapEngineRequestContext
          .getRequestStatusManager()
          .onRequestError(
              getRequestUuid(),
              new OlapBuilderError(OlapBuilderErrorCode.UNEXPECTED_ERROR, ex.getMessage()));
      return false;
    }
  }

  /**
   * The activity directory must contain valid.icc-marker, or the activity is rejected with
   * IO_ERROR before meta-info.txt is read. The directory's name is passed on as the activity's
   * timestamp.
   */
  private static boolean unsafeRestoreActivity(
      OlapEngineRequestContext requestContext,
      OlapEngineRestoreSchemaParams params,
      OlapSchema schema,
      File dir)
      throws IOException {
    OlapLoggers.BACKUP.info(
        "[backup] restoring activity [" + dir.getName() + "] for schema [" + schema.getName()
            + "] started");
    if (!new File(dir, "valid.icc-marker").exists()) {
      throw new OlapBuilderErrorException(
          OlapBuilderErrorCode.IO_ERROR,
          "invalid backup activity directory [" + schema + "] [" + dir.getName() + "]");
    }
    File file = new File(dir, "meta-info.txt");
    // The first line is removed as the command, so the list passed on holds only the arguments. An
    // empty file makes remove(0) throw IndexOutOfBoundsException, which restoreActivity reports as
    // UNEXPECTED_ERROR.
    List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    String command = lines.remove(0); // command
    boolean status;
    if ("EXECUTE_SCRIPT".equals(command)) {
      status = unsafeRestoreExecuteScript(requestContext, schema, dir.getName(), lines);
    } else if ("LOAD_SCHEMA".equals(command)) {
      status = unsafeRestoreIncrLoad(requestContext, schema, dir.getName(), command, lines);
    } else if ("UNLOAD_PARTITIONS".equals(command)) {
      status = unsafeRestoreUnloadPartitions(requestContext, schema, dir.getName(), command, lines);
    } else if ("LOAD_PARTITIONS".equals(command)) {
      status = unsafeRestoreLoadPartitions(requestContext, schema, dir.getName(), command, lines);
    } else if ("LOAD_MEASURE_GROUP".equals(command)) {
      status = unsafeRestoreLoadMeasureGroup(requestContext, schema, dir.getName(), command, lines);
    } else {
      // An unknown command aborts this activity as an unexpected error, and the remaining
      // activities are not replayed.
      throw new RuntimeException("internal error: unexpected command [" + command + "]");
    }
    OlapLoggers.BACKUP.info(
        "[backup] restoring activity [" + dir.getName() + "] for schema [" + schema.getName()
            + "] completed [" + status + "]");
    return status;
  }

  /**
   * Rebuilds the script by joining the argument lines with newlines, so three lines become one
   * three-line script; a blank script counts as success. The script is compiled first. A non-null
   * compilation result is treated as a failure and only logged, while a null result lets the
   * compiled script run against the schema.
   */
  private static boolean unsafeRestoreExecuteScript(
      OlapEngineRequestContext requestContext,
      OlapSchema schema,
      String timestamp,
      List<String> lines)
      throws IOException {
    String script = StringUtils.join(lines, "\n");
    if (CdStringUtils.isNullOrBlank(script)) {
      return true; // nothing to execute, so TRUE
    }
    OlapLoggers.BACKUP.info(
        "[backup] restoring script [" + timestamp + "] for schema [" + schema.getName() + "] \n"
            + script);

    OlapSchemaFunctionRepositorySnapshot functionRepository =
        schema.getFunctionRepositorySnapshot();
    OlapEngineMdxHelper mdxHelper = OlapEngineMdxHelper.create(requestContext, functionRepository);
    OlapEngineMdxScriptCompilationInfo compilationInfo =
        mdxHelper.compileMdxScript(
            schema.getName(), "restore-script", script, UUID.randomUUID().toString());
    OlapResScriptDataSet compilationResult = compilationInfo.getResult();
    boolean status;
    // This branch always yields false, because the compilation-result handler only logs and never
    // succeeds.
    if (compilationResult != null) {
      status = unsafeRestoreExecuteScriptOnCompilationResult(schema, timestamp, compilationResult);
    } else {
      requestContext.deactivateScriptStatementApplied();
      OlapResScriptDataSet result =
          mdxHelper.executeMdxScriptForBuilder(compilationInfo.asExecutionInfo(), schema, false);
      status = unsafeRestoreExecuteScriptOnExecutionResult(schema, timestamp, result);
    }
    if (status) {
      OlapLoggers.BACKUP.info(
          "[backup] restoring script completed [" + timestamp + "] for schema ["
              + schema.getName()
              + "]");
    } else {
      OlapLoggers.BACKUP.error(
          "[backup] restoring on-error script completed [" + timestamp + "] for schema ["
              + schema.getName()
              + "]");
    }
    return status;
  }

  /**
   * Success needs no top-level error and either an empty result or no failing statement. Every
   * statement is checked rather than stopping at the first failure, so each failing one is logged
   * with its index. For example, if statements 0 and 2 fail, two error lines are logged and the
   * result is false.
   */
  private static boolean unsafeRestoreExecuteScriptOnExecutionResult(
      OlapSchema schema, String timestamp, OlapResScriptDataSet compilationResult) {
    boolean status;
    ICdException err = compilationResult.getError();
    if (err != null) {
      OlapLoggers.BACKUP.error(
          "[backup] execution error restoring script [" + timestamp + "] for schema ["
              + schema.getName()
              + "]",
          err.asThrowable());
      status = false;
    } else if (compilationResult.isEmpty()) {
      status = true;
    } else {
      List<OlapResStatementDataSet> results = compilationResult.getStatementResults();
      boolean rStatus = true;
      int ii = 0;
      for (OlapResStatementDataSet result : results) {
        if (result.isError()) {
          ICdException rErr = result.getException();
          // A failing statement may carry no exception; its log line then has no throwable
          // attached.
          Throwable rThrowable = rErr != null ? rErr.asThrowable() : null;
          OlapLoggers.BACKUP.error(
              "[backup] execution error (" + ii + ") restoring script [" + timestamp
                  + "] for schema [" + schema.getName() + "]",
              rThrowable);
          rStatus = false;
        }
        ii++;
      }
      status = rStatus;
    }
    return status;
  }

  /**
   * Always returns false, since it is reached only when compilation produced a result. It logs the
   * overall error if there is one, otherwise an empty result, otherwise one line per statement
   * classed as error, blank, command or dataset, with the statement count logged before them.
   */
  private static boolean unsafeRestoreExecuteScriptOnCompilationResult(
      OlapSchema schema, String timestamp, OlapResScriptDataSet compilationResult) {
    ICdException err = compilationResult.getError();
    if (err != null) {
      OlapLoggers.BACKUP.error(
          "[backup] compilation error restoring script [" + timestamp + "] for schema ["
              + schema.getName()
              + "]",
          err.asThrowable());
    } else if (compilationResult.isEmpty()) {
      OlapLoggers.BACKUP.error(
          "[backup] compilation error (empty) restoring script [" + timestamp + "] for schema ["
              + schema.getName()
              + "]");
    } else {
      List<OlapResStatementDataSet> results = compilationResult.getStatementResults();
      OlapLoggers.BACKUP.error(
          "[backup] compilation error (" + results.size() + ") restoring script [" + timestamp
              + "] for schema [" + schema.getName() + "]");
      int ii = 0;
      for (OlapResStatementDataSet result : results) {
        if (result.isError()) {
          ICdException rErr = result.getException();
          Throwable rThrowable = rErr != null ? rErr.asThrowable() : null;
          OlapLoggers.BACKUP.error(
              "[backup] compilation error (" + ii + ") (error) restoring script [" + timestamp
                  + "] for schema [" + schema.getName() + "]",
              rThrowable);
        } else if (result.isBlank()) {
          OlapLoggers.BACKUP.error(
              "[backup] compilation error (" + ii + ") (blank) restoring script [" + timestamp
                  + "] for schema [" + schema.getName() + "]");
        } else if (result.isCommand()) {
          OlapLoggers.BACKUP.error(
              "[backup] compilation error (" + ii + ") (command) restoring script [" + timestamp
                  + "] for schema [" + schema.getName() + "]");
        } else {
          OlapLoggers.BACKUP.error(
              "[backup] compilation error (" + ii + ") (dataset) restoring script [" + timestamp
                  + "] for schema [" + schema.getName() + "] " + result);
        }
        ++ii;
      }
    }
    return false;
  }

  /**
   * Rebuilds the load parameters from the argument lines and points them at the
   * definition.icc-schema file in the schema's backup directory and at the schema being restored.
   * It then runs the load helper twice on the activity context: load task 0 without a lock, then
   * load task 1 under a WRITE lock. If either task fails its isRestoreActivitySuccess check, the
   * method returns false.
   */
  private static boolean unsafeRestoreIncrLoad(
      OlapEngineRequestContext requestContext,
      OlapSchema schema,
      String timestamp,
      String command,
      List<String> lines)
      throws IOException {

    IOlapEngineLoadSchemaParams rParams = IOlapEngineLoadSchemaParams.restore(command, lines);
    // The cast requires restore to build OlapEngineLoadSchemaParams for LOAD_SCHEMA; any other
    // type throws ClassCastException, which restoreActivity reports as UNEXPECTED_ERROR.
    OlapEngineLoadSchemaParams eParams = (OlapEngineLoadSchemaParams) rParams;
    eParams.setSchemaFactoryFile(new File(schema.getBackupDir(), "definition.icc-schema"));
    eParams.setRestoreTimestamp(timestamp);
    eParams.setRestoringSchema(schema);

    // phase I
    requestContext.setLoadSchemaTask(0);
    OlapLoadSchemaHelper helper = new OlapLoadSchemaHelper(requestContext);
    OlapSchemaLifeCycleStatus status = helper.loadSchema(eParams);
    OlapSchemaLoadStatus loadStatus = status.getLoadStatus();
    if (!loadStatus.isRestoreActivitySuccess()) {
      return false;
    }

    IcCubeSchemaAccessLock lockWRITE =
        IcCubeSchemaAccessLock.create(schema.getName(), IcCubeSchemaAccessLockMode.WRITE);
    requestContext.setSchemaAccessLock(lockWRITE);
    try {
      // phase II
      requestContext.setLoadSchemaTask(1);
      OlapLoadSchemaHelper taskHelper = new OlapLoadSchemaHelper(requestContext);
      OlapSchemaLifeCycleStatus taskStatus = taskHelper.loadSchema(eParams);
      OlapSchemaLoadStatus taskLoadStatus = taskStatus.getLoadStatus();
      if (!taskLoadStatus.isRestoreActivitySuccess()) {
        return false;
      }

      // done
      schema.setLastDataUpdatedTime(S_BackupHelper.getTimestamp(timestamp));

    } finally {
      requestContext.clearAccessReadWriteLock(lockWRITE);
    }
    return true;
  }

  /**
   * Follows the same two-task pattern as the incremental load. Here the tasks are numbered 1 and 2
   * on the UNLOAD_PARTITIONS unload-entity context instead of through setLoadSchemaTask, and no
   * definition file is set.
   */
  private static boolean unsafeRestoreUnloadPartitions(
      OlapEngineRequestContext requestContext,
      OlapSchema schema,
      String timestamp,
      String command,
      List<String> lines)
      throws IOException {

    IOlapEngineLoadSchemaParams rParams = IOlapEngineLoadSchemaParams.restore(command, lines);
    OlapEngineUnloadPartitionsParams eParams = (OlapEngineUnloadPartitionsParams) rParams;

    eParams.setRestoreTimestamp(timestamp);
    eParams.setRestoringSchema(schema);

    // phase I
    requestContext.getOrCreateUnloadEntityContext(OlapBuilderContextMode.UNLOAD_PARTITIONS).setCurrentTask(1);
    OlapUnloadPartitionsHelper helper = new OlapUnloadPartitionsHelper(requestContext);
    OlapSchemaLifeCycleStatus status = helper.unloadPartitions(eParams);
    OlapSchemaLoadStatus loadStatus = status.getLoadStatus();
    if (!loadStatus.isRestoreActivitySuccess()) {
      return false;
    }

    IcCubeSchemaAccessLock lockWRITE =
        IcCubeSchemaAccessLock.create(schema.getName(), IcCubeSchemaAccessLockMode.WRITE);
    requestContext.setSchemaAccessLock(lockWRITE);
    try {
      // phase II
      requestContext.getOrCreateUnloadEntityContext(OlapBuilderContextMode.UNLOAD_PARTITIONS).setCurrentTask(2);
      OlapUnloadPartitionsHelper taskHelper = new OlapUnloadPartitionsHelper(requestContext);
      OlapSchemaLifeCycleStatus taskStatus = taskHelper.unloadPartitions(eParams);
      OlapSchemaLoadStatus taskLoadStatus = taskStatus.getLoadStatus();
      if (!taskLoadStatus.isRestoreActivitySuccess()) {
        return false;
      }

      // done
      schema.setLastDataUpdatedTime(S_BackupHelper.getTimestamp(timestamp));

    } finally {
      requestContext.clearAccessReadWriteLock(lockWRITE);
    }
    return true;
  }
  /**
   * Follows the same two-task pattern, with the tasks numbered 1 and 2 on the LOAD_PARTITIONS
   * load-entity context. The second task runs under the WRITE lock, and the data update time is
   * set only after both tasks succeed.
   */
  private static boolean unsafeRestoreLoadPartitions(
      OlapEngineRequestContext requestContext,
      OlapSchema schema,
      String timestamp,
      String command,
      List<String> lines)
      throws IOException {

    IOlapEngineLoadSchemaParams rParams = IOlapEngineLoadSchemaParams.restore(command, lines);
    OlapEngineLoadPartitionsParams eParams = (OlapEngineLoadPartitionsParams) rParams;

    eParams.setRestoreTimestamp(timestamp);
    eParams.setRestoringSchema(schema);

    // phase I
    requestContext.getOrCreateLoadEntityContext(OlapBuilderContextMode.LOAD_PARTITIONS).setCurrentTask(1);
    OlapLoadPartitionsHelper helper = new OlapLoadPartitionsHelper(requestContext);
    OlapSchemaLifeCycleStatus status = helper.loadPartitions(eParams);
    OlapSchemaLoadStatus loadStatus = status.getLoadStatus();
    if (!loadStatus.isRestoreActivitySuccess()) {
      return false;
    }

    IcCubeSchemaAccessLock lockWRITE =
        IcCubeSchemaAccessLock.create(schema.getName(), IcCubeSchemaAccessLockMode.WRITE);
    requestContext.setSchemaAccessLock(lockWRITE);
    try {
      // phase II
      requestContext.getOrCreateLoadEntityContext(OlapBuilderContextMode.LOAD_PARTITIONS).setCurrentTask(2);
      OlapLoadPartitionsHelper taskHelper = new OlapLoadPartitionsHelper(requestContext);
      OlapSchemaLifeCycleStatus taskStatus = taskHelper.loadPartitions(eParams);
      OlapSchemaLoadStatus taskLoadStatus = taskStatus.getLoadStatus();
      if (!taskLoadStatus.isRestoreActivitySuccess()) {
        return false;
      }

      // done
      schema.setLastDataUpdatedTime(S_BackupHelper.getTimestamp(timestamp));

    } finally {
      requestContext.clearAccessReadWriteLock(lockWRITE);
    }
    return true;
  }

  /**
   * Follows the same two-task pattern for one measure group, with the tasks numbered 1 and 2 on
   * the LOAD_MEASURE_GROUPS load-entity context. The cast requires the restored params to be
   * OlapEngineLoadMeasureGroupParams.
   */
  private static boolean unsafeRestoreLoadMeasureGroup(
      OlapEngineRequestContext requestContext,
      OlapSchema schema,
      String timestamp,
      String command,
      List<String> lines)
      throws IOException {

    IOlapEngineLoadSchemaParams rParams = IOlapEngineLoadSchemaParams.restore(command, lines);
    OlapEngineLoadMeasureGroupParams eParams = (OlapEngineLoadMeasureGroupParams) rParams;

    eParams.setRestoreTimestamp(timestamp);
    eParams.setRestoringSchema(schema);

    // phase I
    requestContext.getOrCreateLoadEntityContext(OlapBuilderContextMode.LOAD_MEASURE_GROUPS).setCurrentTask(1);
    OlapLoadMeasureGroupsHelper helper = new OlapLoadMeasureGroupsHelper(requestContext);
    OlapSchemaLifeCycleStatus status = helper.loadMeasureGroup(eParams);
    OlapSchemaLoadStatus loadStatus = status.getLoadStatus();
    if (!loadStatus.isRestoreActivitySuccess()) {
      return false;
    }

    IcCubeSchemaAccessLock lockWRITE =
        IcCubeSchemaAccessLock.create(schema.getName(), IcCubeSchemaAccessLockMode.WRITE);
    requestContext.setSchemaAccessLock(lockWRITE);
    try {
      // phase II
      requestContext.getOrCreateLoadEntityContext(OlapBuilderContextMode.LOAD_MEASURE_GROUPS).setCurrentTask(2);
      OlapLoadMeasureGroupsHelper taskHelper = new OlapLoadMeasureGroupsHelper(requestContext);
      OlapSchemaLifeCycleStatus taskStatus = taskHelper.loadMeasureGroup(eParams);
      OlapSchemaLoadStatus taskLoadStatus = taskStatus.getLoadStatus();
      if (!taskLoadStatus.isRestoreActivitySuccess()) {
        return false;
      }

      // done
      schema.setLastDataUpdatedTime(S_BackupHelper.getTimestamp(timestamp));

    } finally {
      requestContext.clearAccessReadWriteLock(lockWRITE);
    }
    return true;
  }
}
