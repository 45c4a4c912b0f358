/*
 * Writes debug trace lines that follow a request through servlet entry and exit, internal
 * submission, processing, batches, schema-load tokens, task submission and execution, timeouts,
 * MDX profile choice and MDX permits. Each line starts with "[R]", the request type name and the
 * numeric id, then an event tag, so one request can be followed by its id. Most methods log only
 * when the REQUEST logger has debug on and OlapLoggers.isDebugEnabled accepts the request info.
 * The batch, timeout, profile and MDX-permit methods check only the logger.
 */
package rallemex.iccube.request.log;

import rallemex.iccube.common.IOlapContext;
import rallemex.iccube.configuration.component.OlapEngineMdxEvalProfile;
import rallemex.iccube.olap.executor.IOlapExecutor;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.request.task.IcCubeTask;
import rallemex.iccube.version.OlapVersion;

import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * All members are static; no instance of this class is used here.
 */
public abstract class OlapRequestTracker {

    /**
     * Shared REQUEST logger; its debug level is the first check in every method.
     */
    private static final Logger      LOGGER  = OlapLoggers.REQUEST;

    /**
     * The version string is computed once, when the class loads, and is appended only to the
     * servlet-started line.
     */
    private static final String VERSION = OlapVersion.get().toString();

    public static void onServletStarted(OlapRequestInfo requestInfo) {
        OlapRequestId requestId = requestInfo.getRequestId();
        // The level check comes first, so the per-request check and the string building are
        // skipped when debug is off.
        if (LOGGER.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " servlet-started" + " [ " + VERSION + " ]");
        }
    }

    public static void onServletDone(OlapRequestInfo requestInfo) {
        OlapRequestId requestId = requestInfo.getRequestId();
        // Ends the span opened by servlet-started for the same type and id.
        if (LOGGER.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " servlet-done");
        }
    }
    
    public static void onInternalFired(OlapRequestInfo requestInfo) {
        OlapRequestId requestId = requestInfo.getRequestId();
        if (LOGGER.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo) && LOGGER.isDebugEnabled()) {
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " internal-fired");
        }
    }

    public static void onInternalSubmitStarted(OlapRequestInfo requestInfo) {
        OlapRequestId requestId = requestInfo.getRequestId();
        // The submit-started and submit-done lines bracket the internal submission of the same id.
        if (LOGGER.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " internal-submit-started");
        }
    }

    public static void onInternalSubmitDone(OlapRequestInfo requestInfo) {
        OlapRequestId requestId = requestInfo.getRequestId();
        if (LOGGER.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " internal-submit-done");
        }
    }

    public static void onRequestProcessStarted(String sessionId, OlapRequestInfo requestInfo, String info) {
        OlapRequestId requestId = requestInfo.getRequestId();
        if (LOGGER.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
            // Only this line carries the session id and free-form info, so it ties the request id
            // to its session.
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " request-process-started [session:" + sessionId + "] " + info);
        }
    }

    public static void onRequestProcessDone(OlapRequestInfo requestInfo) {
        OlapRequestId requestId = requestInfo.getRequestId();
        if (LOGGER.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " request-process-done");
        }
    }

    /**
     * No per-request filter applies here. The parent's numeric id follows the tag, so batch lines
     * can be matched to the parent request.
     */
    public static void onBatchStarted(OlapRequestId requestId, OlapRequestId parentRequestId) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " batch-started " + parentRequestId.getId());
        }
    }

    /**
     * Closes the batch line pair, keyed by the batch's own id.
     */
    public static void onBatchDone(OlapRequestId requestId) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " batch-done");
        }
    }

    /**
     * Logs the schema-load semaphore as (permits/waiting). For example, (0/3) means no permit is
     * free and about three threads are queued.
     */
    public static void onLoadSchemaAcquireTokenStarted(OlapRequestInfo requestInfo, Semaphore activeLoadSchema, String schema) {
        if (LOGGER.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
            OlapRequestId requestId = requestInfo.getRequestId();
            // Both counts are read separately, and the queue length is an estimate, so the pair is
            // a rough snapshot and not an exact state.
            int permits = activeLoadSchema.availablePermits();
            int waiting = activeLoadSchema.getQueueLength();
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " load-schema-acquire-token-started (" + permits + "/" + waiting + ") " + schema);
        }
    }

    /**
     * Uses the same (permits/waiting) layout as the started line; comparing the log times of the
     * two lines shows how long the token wait took.
     */
    public static void onLoadSchemaAcquireTokenDone(OlapRequestInfo requestInfo, Semaphore activeLoadSchema, String schema) {
        if (LOGGER.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
            OlapRequestId requestId = requestInfo.getRequestId();
            int permits = activeLoadSchema.availablePermits();
            int waiting = activeLoadSchema.getQueueLength();
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " load-schema-acquire-token-done (" + permits + "/" + waiting + ") " + schema);
        }
    }

    /**
     * Release lines use the same semaphore snapshot and schema name as the acquire lines.
     */
    public static void onLoadSchemaReleaseTokenStarted(OlapRequestInfo requestInfo, Semaphore activeLoadSchema, String schema) {
        if (LOGGER.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
            OlapRequestId requestId = requestInfo.getRequestId();
            int permits = activeLoadSchema.availablePermits();
            int waiting = activeLoadSchema.getQueueLength();
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " load-schema-release-token-started (" + permits + "/" + waiting + ") " + schema);
        }
    }

    /**
     * Counts read here can already show the permit returned and queued threads reduced.
     */
    public static void onLoadSchemaReleaseTokenDone(OlapRequestInfo requestInfo, Semaphore activeLoadSchema, String schema) {
        if (LOGGER.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
            OlapRequestId requestId = requestInfo.getRequestId();
            int permits = activeLoadSchema.availablePermits();
            int waiting = activeLoadSchema.getQueueLength();
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " load-schema-release-token-done (" + permits + "/" + waiting + ") " + schema);
        }
    }

    /**
     * taskCount is the number of tasks being submitted. q is the executor's queued task count, and
     * t is active over maximum threads, for example t:4/8.
     */
    public static void onSubmitTasksStarted(OlapRequestInfo requestInfo, IOlapExecutor executor, int taskCount) {
        if (LOGGER.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
            OlapRequestId requestId = requestInfo.getRequestId();
            int qCount = executor.getQueuedTaskCount();
            int taCount = executor.getActiveThreadCount();
            int tmCount = executor.getMaxThreadCount();
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " submit-tasks-started " + taskCount + " q:" + qCount + " t:" + taCount + "/" + tmCount);
        }
    }

    /**
     * Uses the same executor snapshot as submit-tasks-started, without the task count.
     */
    public static void onSubmitTasksDone(OlapRequestInfo requestInfo, IOlapExecutor executor) {
        if (LOGGER.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
            OlapRequestId requestId = requestInfo.getRequestId();
            int qCount = executor.getQueuedTaskCount();
            int taCount = executor.getActiveThreadCount();
            int tmCount = executor.getMaxThreadCount();
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " submit-tasks-done q:" + qCount + " t:" + taCount + "/" + tmCount);
        }
    }

    /**
     * Tags the line with the task uid, so submit and execute lines of one task can be paired.
     */
    public static void onSubmitTaskStarted(OlapRequestInfo requestInfo, IcCubeTask task) {
        if (LOGGER.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
            OlapRequestId requestId = requestInfo.getRequestId();
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " submit-task-started " + task.getTaskUid());
        }
    }

    public static void onSubmitTaskDone(OlapRequestInfo requestInfo, IcCubeTask task) {
        if (LOGGER.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
            OlapRequestId requestId = requestInfo.getRequestId();
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " submit-task-done " + task.getTaskUid());
        }
    }

    /**
     * Only the execute-started line includes the task's lock info, shown in brackets after LOCK:.
     */
    public static void onExecuteTaskStart(OlapRequestInfo requestInfo, IcCubeTask task) {
        if (LOGGER.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
            OlapRequestId requestId = requestInfo.getRequestId();
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " execute-task-started " + task.getTaskUid() + " [LOCK:" + task.getLockInfo() + "]");
        }
    }

    /**
     * Takes the id from the context, not from request info. The line is skipped when timeoutS is
     * -1, and no per-request filter applies.
     */
    public static void onRequestWithTimeout(IOlapContext context, int timeoutS) {
        if (LOGGER.isDebugEnabled() && timeoutS != -1) {
            OlapRequestId requestId = context.getRequestId();
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " with timeout : " + timeoutS);
        }
    }

    /**
     * Closes the pair opened by execute-task-started, keyed by the same task uid.
     */
    public static void onExecuteTaskDone(OlapRequestInfo requestInfo, IcCubeTask task) {
        if (LOGGER.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
            OlapRequestId requestId = requestInfo.getRequestId();
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " execute-task-done " + task.getTaskUid());
        }
    }

    /**
     * Writes every limit of the selected MDX evaluation profile on one line, so a query's
     * behaviour can be matched to the tuple, cell, thread, queue and timeout settings then in
     * force.
     */
    public static void onMdxRequestProfileSelected(IOlapContext context, OlapEngineMdxEvalProfile profile) {
        if (LOGGER.isDebugEnabled()) {
            OlapRequestId requestId = context.getRequestId();
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " with profile : " + profile.getName() + " - " + " materializedSetTupleCount:" + profile.getMaterializedSetTupleCount()
                    + " tidyMaterializedAxisTupleCount:" + profile.getTidyMaterializedAxisTupleCount() + " internalTupleListCount:" + profile.getInternalTupleListCount() + " internalTupleListCountCJ:"
                    + profile.getInternalTupleListCountCJ() + " tidyRowCount:" + profile.getTidyRowCount() + " tidyColumnCount:" + profile.getTidyColumnCount() + " tidyCellCount:" + profile.getTidyCellCount()
                    + " tidyCellCountNE:" + profile.getTidyCellCountNE() + " cellCount:" + profile.getCellCount() + " timeoutS:" + profile.getTimeoutS() + " threadCount:" + profile.getCellThreadCount() + " queueSize:"
                    + profile.getCellQueueSize() + " extraThreadCount:" + profile.getExtraThreadCount() + " extraQueueSize:" + profile.getExtraQueueSize() + " neCjIndexCacheLimit:" + profile.getNeCjIndexCacheLimit()
                    + " neCjAsyncActivated:" + profile.isNeCjAsyncActivated() + " neCjParallelActivated:" + profile.isNeCjParallelActivated() + " neCjThreadCount:" + profile.getNeCjThreadCount() + " neCjMaxPreCalculated:"
                    + profile.getNeCjMaxPreCalculated() + " neCjMaxPreCalculatedTuples:" + profile.getNeCjMaxPreCalculatedTuples());
        }
    }

    /**
     * Logs the MDX request semaphore for the acquire-started event. A null profile name prints as
     * [global]; otherwise the name appears in brackets.
     */
    public static void onMdxRequestCountAcquirePermitStarted(IOlapContext context, Semaphore activeMdxCount, @Nullable String profileName) {
        if (LOGGER.isDebugEnabled()) {
            OlapRequestId requestId = context.getRequestId();
            int permits = activeMdxCount.availablePermits();
            int waiting = activeMdxCount.getQueueLength();

            String profile = profileName == null ? "[global]" : "[" + profileName + "]";
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " " + profile + " mdx-acquire-permit-started (" + permits + "/" + waiting + ")");
        }
    }

    /**
     * Same layout and profile label as the acquire-started line, tagged
     * mdx-acquire-permit-interrupted.
     */
    public static void onMdxRequestCountAcquirePermitInterrupted(IOlapContext context, Semaphore activeMdxCount, @Nullable String profileName) {
        if (LOGGER.isDebugEnabled()) {
            OlapRequestId requestId = context.getRequestId();
            int permits = activeMdxCount.availablePermits();
            int waiting = activeMdxCount.getQueueLength();

            String profile = profileName == null ? "[global]" : "[" + profileName + "]";
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " " + profile + " mdx-acquire-permit-interrupted (" + permits + "/" + waiting + ")");
        }
    }

    /**
     * Matches the started line for the same id and profile label; the gap between their log times
     * is the wait for a permit.
     */
    public static void onMdxRequestCountAcquirePermitDone(IOlapContext context, Semaphore activeMdxCount, @Nullable String profileName) {
        if (LOGGER.isDebugEnabled()) {
            OlapRequestId requestId = context.getRequestId();
            int permits = activeMdxCount.availablePermits();
            int waiting = activeMdxCount.getQueueLength();

            String profile = profileName == null ? "[global]" : "[" + profileName + "]";
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " " + profile + " mdx-acquire-permit-done (" + permits + "/" + waiting + ")");
        }
    }

    /**
     * Release lines repeat the profile label, so the global and per-profile semaphores can be told
     * apart.
     */
    public static void onMdxRequestCountReleasePermitStarted(IOlapContext context, Semaphore activeMdxCount, @Nullable String profileName) {
        if (LOGGER.isDebugEnabled()) {
            OlapRequestId requestId = context.getRequestId();
            int permits = activeMdxCount.availablePermits();
            int waiting = activeMdxCount.getQueueLength();

            String profile = profileName == null ? "[global]" : "[" + profileName + "]";
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " " + profile + " mdx-release-permit-started (" + permits + "/" + waiting + ")");
        }
    }

    /**
     * Counts read after release can show the returned permit taken up by a queued request.
     */
    public static void onMdxRequestCountReleasePermitDone(IOlapContext context, Semaphore activeMdxCount, @Nullable String profileName) {
        if (LOGGER.isDebugEnabled()) {
            OlapRequestId requestId = context.getRequestId();
            int permits = activeMdxCount.availablePermits();
            int waiting = activeMdxCount.getQueueLength();

            String profile = profileName == null ? "[global]" : "[" + profileName + "]";
            LOGGER.debug("[R] " + requestId.getRequestTypeName() + " " + requestId.getId() + " " + profile + " mdx-release-permit-done (" + permits + "/" + waiting + ")");
        }
    }
}
