/*
 * Tracks the live status of one request from creation to completion. Callbacks from the code that
 * schedules and runs its tasks feed it, and code that displays or reports on the request reads it.
 * A single private lock guards most mutable fields: the state, progress tags, per-table read
 * statistics, details and errors. This lets worker-thread callbacks and readers interleave. The
 * state moves forward until cancel sets CANCELLING or onRequestProcessingCompleted sets a
 * COMPLETED variant, after which most callbacks do nothing. Table and partition events update
 * per-table status objects, which later feed the detail lists and table statistics.
 */
package rallemex.iccube.request.status;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.CdCommonErrorCode;
import rallemex.common.exception.CdError;
import rallemex.common.exception.ICdException;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.cluster.master.request.M_CancellingRequestManager;
import rallemex.iccube.exception.OlapError;
import rallemex.iccube.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.iccube.olap.component.command.builtin.OlapSchemaLoadStatus;
import rallemex.iccube.olap.schema.stats.OlapSchemaTableStats;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.request.request.IcCubeRequest;
import rallemex.iccube.request.request.IcCubeRequestCompletionFuture;
import rallemex.iccube.request.request.IcCubeRequestKind;
import rallemex.iccube.request.request.IcCubeRequestReply;
import rallemex.iccube.request.request.IcCubeRequestType;
import rallemex.iccube.request.task.IcCubeTask;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.jetbrains.annotations.Nullable;

public class IcCubeRequestStatus {
    /**
     * Guards the mutable fields below. gviInfo is read and written without it, and stateCancelling
     * can also be read without it through isCancellingX. Java monitors are reentrant, so
     * onRequestProcessingCompleted can call hasErrors while already holding it.
     */
    private final Object globalLOCK = new Object();

    private final M_CancellingRequestManager cancelRequestManager;
    private final IcCubeRequestKind requestKind;
    private final IcCubeRequestType requestType;
    private final boolean schemaLifeCycle;
    private final String userName;
    @Nullable
    private final OlapTenant userTenant;
    private final String requestUuid;
    private final String requestUserFriendlyTypeName;
    private final Date requestStartDate;
    @Nullable
    private IcCubeActiveRequestManager.GviInfo gviInfo;

    /**
     * Created once per status. Task-generated, task-busy and task-done callbacks are forwarded to
     * it, and isBusy reads from it.
     */
    private final IcCubeRequestCompletionFuture completionFuture;
    /**
     * Futures of submitted tasks, kept so that cancel can interrupt them. The list is cleared when
     * processing completes.
     */
    private final List<Future> taskFutures;

    /**
     * Free-form name/value entries in arrival order, appended only until the request completes.
     * getMdx scans this list for the first MDX entry.
     */
    private final List<Detail> details = new ArrayList<>();
    /**
     * Dimension table statuses keyed by table name. Insertion order is kept, so detail lists show
     * tables in the order their reads started. A second read start for the same name replaces the
     * entry.
     */
    private final Map<String, IcCubeTableRequestStatus> dimsTableInfos = new LinkedHashMap<>();
    private final Map<String, IcCubeTableRequestStatus> factsTableInfos = new LinkedHashMap<>();
    /**
     * Reported errors. They are cleared when a request completes while CANCELLING, so a cancelled
     * request ends with none.
     */
    private final List<CdError> errors = new ArrayList<>();
    /**
     * Kept apart from errors; completing a cancelled request does not clear them.
     */
    private final List<CdError> backupErrors = new ArrayList<>();
    @Nullable
    private Integer timeoutMS;
    @Nullable
    private Date completionDate;
    @Nullable
    private String schema;
    @Nullable
    private String printingJob;
    @Nullable
    private String fromPrintingJob;
    private IcCubeRequestState state;
    /**
     * Set to true together with the CANCELLING state, so isCancellingX can read it without the
     * lock. Nothing in this class resets it to false.
     */
    private volatile boolean stateCancelling;
    /**
     * Recorded only by the first cancel that takes effect, and returned with the final state.
     */
    private boolean stateOnTimeout;
    @Nullable
    private String stateExtraInfo;
    @Nullable
    private String progressInformationTag = "created";
    @Nullable
    private Serializable[] progressInformationParams = null;
    @Nullable
    private String progressPhaseTag = "...";
    @Nullable
    private Serializable[] progressPhaseParams = null;
    @Nullable
    private File schemaFactory;
    @Nullable
    private OlapSchemaLifeCycleStatus loadSchemaStatus;
    private boolean onUnexpectedException;
    private boolean onSetupSchedulingException;
    private boolean onTaskException;

    public IcCubeRequestStatus(M_CancellingRequestManager cancelRequestManager,
                               String userName, @Nullable OlapTenant userTenant, IcCubeRequest request,
                               IcCubeRequestState state,
                               @Nullable String fromPrintingJob) {
        // Copies the request's identity, kind, type, start date and initial schema. Of these, only
        // the schema can change later, through onRequestSchemaResolved.
        this.cancelRequestManager = cancelRequestManager;
        this.requestKind = request.getKind();
        this.requestType = request.getRequestType();
        this.schemaLifeCycle = request.isSchemaLifeCycle();
        this.userTenant = userTenant;
        this.userName = userName;
        this.fromPrintingJob = fromPrintingJob;
        this.requestUuid = request.getClientUUID();
        this.requestUserFriendlyTypeName = request.getUserFriendlyTypeName();
        this.requestStartDate = request.getStartDate();
        this.completionFuture = new IcCubeRequestCompletionFuture();
        this.taskFutures = new ArrayList<>();
        this.schema = request.getSchema();
        this.state = state;
    }

    /**
     * Appends rows for tables and partitions whose ongoing flag matches the argument, so a running
     * request lists work in progress and a finished one lists finished work. A multi-partition
     * table first adds a header row such as "completed partitions : 3 / 8", even when none of its
     * partitions match. It then adds one row per matching partition, labelled with the partition
     * name in brackets. A single-partition table adds its partition rows under the bare table
     * name.
     */
    private static void getTableProcessingDetails(List<Detail> details, Map<String, IcCubeTableRequestStatus> tableInfos,
                                                  boolean ongoing, SimpleDateFormat dateFormat) {
        for (IcCubeTableRequestStatus tableStatus : tableInfos.values()) {
            if (ongoing != tableStatus.isOngoing()) {
                continue;
            }
            String tableKind = (tableStatus.getKind() == IcCubeTableRequestStatus.Kind.DIMENSION) ? "dim" : "facts";
            String tableName = tableStatus.getTableName();
            Map<String, IcCubeTablePartitionRequestStatus> partitions = tableStatus.getPartitions();
            if (tableStatus.isMultiPartition()) {
                details.add(new Detail("(" + tableKind + ") Table : " + tableName,
                        "completed partitions : " + tableStatus.getCompletedPartitionCount()
                                + " / " + tableStatus.getPartitionCount()));
            }
            for (IcCubeTablePartitionRequestStatus partitionStatus : partitions.values()) {
                if (ongoing != partitionStatus.isOngoing()) {
                    continue;
                }
                // The row value is every info of the partition concatenated with no separator,
                // with times formatted by the given formatter.
                StringBuilder sb = new StringBuilder();
                for (IcCubeTablePartitionRequestStatus.Info partitionInfo : partitionStatus.getInfos()) {
                    sb.append(partitionInfo.asString(dateFormat));
                }
                if (tableStatus.isMultiPartition()) {
                    Object partitionName = partitionStatus.getPartitionName();
                    details.add(new Detail("(" + tableKind + ") Table : " + tableName + " [ " + partitionName + " ]",
                            sb.toString()));
                } else {
                    details.add(new Detail("(" + tableKind + ") Table : " + tableName, sb.toString()));
                }
            }
        }
    }

    // Ongoing tables and partitions only, with the last info of each partition.
    private static void getTableProcessingDetailsUX(List<Detail> details, Map<String, IcCubeTableRequestStatus> tableInfos) {
        for (IcCubeTableRequestStatus tableStatus : tableInfos.values()) {
            if (!tableStatus.isOngoing()) {
                continue;
            }
            String tableName = tableStatus.getTableName();
            Map<String, IcCubeTablePartitionRequestStatus> partitions = tableStatus.getPartitions();
            if (tableStatus.isMultiPartition()) {
                details.add(new Detail(tableName,
                        "completed partitions: " + tableStatus.getCompletedPartitionCount()
                                + " / " + tableStatus.getPartitionCount()));
            }
            for (IcCubeTablePartitionRequestStatus partitionStatus : partitions.values()) {
                if (!partitionStatus.isOngoing()) {
                    continue;
                }
                // Shown when the partition has no info recorded yet.
                String partitionInfoS = "...";
                IcCubeTablePartitionRequestStatus.Info partitionInfo = partitionStatus.getLastInfo();
                if (partitionInfo != null) {
                    partitionInfoS = partitionInfo.asString();
                }
                if (tableStatus.isMultiPartition()) {
                    Object partitionName = partitionStatus.getPartitionName();
                    details.add(new Detail(tableName + " [" + partitionName + "]", partitionInfoS));
                } else {
                    details.add(new Detail(tableName, partitionInfoS));
                }
            }
        }
    }

    public IcCubeRequestCompletionFuture getCompletionFuture() {
        return this.completionFuture;
    }

    public boolean isBusy() {
        // Delegates entirely to the completion future.
        return this.completionFuture.isBusy();
    }

    public IcCubeRequestKind getRequestKind() {
        return requestKind;
    }

    public String getUserName() {
        return userName;
    }

    @Nullable
    public OlapTenant getUserTenant() {
        return userTenant;
    }

    public String getRequestUUID() {
        return requestUuid;
    }

    public boolean isLoadSchema() {
        return requestKind == IcCubeRequestKind.LOAD;
    }

    public boolean isSchemaLifeCycle() {
        return schemaLifeCycle;
    }

    @Nullable
    public File getSchemaFactory() {
        return schemaFactory;
    }

    public String getRequestUserFriendlyTypeName() {
        return requestUserFriendlyTypeName;
    }

    @Nullable
    public String getSchema() {
        return schema;
    }

    public String getSchemaEx() {
        // Never returns null. A missing schema, including one cleared through
        // onRequestSchemaResolved(null), reads as "n/a".
        return (schema != null) ? schema : "n/a";
    }

    @Nullable
    public String getPrintingJob() {
        return printingJob;
    }

    @Nullable
    public String getFromPrintingJob() {
        return fromPrintingJob;
    }

    public boolean isGviCancelActiveRequests() {
        return IcCubeRequestType.GVI_CANCEL_ACTIVE_REQUESTS == this.requestType;
    }

    public Date getStartDate() {
        return requestStartDate;
    }

    @Nullable
    public Date getCompletionDate() {
        synchronized (globalLOCK) {
            return completionDate;
        }
    }

    public String getStartDateServerTime() {
        return CdTimeUtils.formatServerTime(requestStartDate);
    }

    @Nullable
    public String getCompletionDateServerTime() {
        synchronized (globalLOCK) {
            return ((completionDate == null) ? null : CdTimeUtils.formatServerTime(completionDate));
        }
    }

    public String getStartDateServerTimeForRequest() {
        return CdTimeUtils.formatServerTimeForRequest(requestStartDate);
    }

    @Nullable
    public String getCompletionDateServerTimeFoRequest() {
        synchronized (globalLOCK) {
            return (completionDate == null) ? null : CdTimeUtils.formatServerTimeForRequest(completionDate);
        }
    }

    /**
     * Milliseconds from request start to completion, or -1 while still running. For example, a
     * start at 1000 ms and a completion at 3500 ms give 2500.
     */
    public long getElapsedTimeMs() {
        synchronized (globalLOCK) {
            if (completionDate == null) {
                return -1L;
            }
            long start = getStartDate().getTime();
            long end = completionDate.getTime();
            return (end - start);
        }
    }

    public IcCubeRequestState getState() {
        synchronized (globalLOCK) {
            return state;
        }
    }

    public String getLocalizedState(OlapBabylonService babylon) {
        synchronized (globalLOCK) {
            // Translates the enum constant name through the given service, read under the lock so
            // the state cannot change mid-call.
            return babylon.translateEnum(IcCubeRequestState.class, state.name());
        }
    }

    @Nullable
    public String getLocalizedProgressInformation(OlapBabylonService babylonService) {
        // Returns null only when the tag is null. Without params the single-argument translate is
        // used, otherwise the overload with arguments.
        synchronized (globalLOCK) {
            if (progressInformationTag == null) {
                return null;
            } else {
                return (progressInformationParams == null)
                        ? babylonService.translate(progressInformationTag)
                        : babylonService.translate(progressInformationTag, progressInformationParams);
            }
        }
    }

    /**
     * Builds one stats entry per recorded table, with dimensions and facts in separate lists. It
     * runs under the lock so table statuses are not updated while being read.
     */
    @Nullable
    public OlapSchemaTableStats createTableStats() {
        synchronized (globalLOCK) {
            List<OlapSchemaTableStats.Info> dimInfos = createTableStats(dimsTableInfos);
            List<OlapSchemaTableStats.Info> factsInfos = createTableStats(factsTableInfos);
            return new OlapSchemaTableStats(dimInfos, factsInfos);
        }
    }

    private List<OlapSchemaTableStats.Info> createTableStats(Map<String, IcCubeTableRequestStatus> tables) {
        List<OlapSchemaTableStats.Info> infos = new ArrayList<>();
        for (IcCubeTableRequestStatus table : tables.values()) {
            String name = table.getTableName();
            long rowCount = table.getRowCount();
            long processingMS = table.getProcessingElapsedMS();
            long readingMS = table.getReadingElapsedMS();
            // The Info constructor takes the reading time before the processing time, the reverse
            // of the order of the locals above.
            infos.add(new OlapSchemaTableStats.Info(name, rowCount, readingMS, processingMS));
        }
        return infos;
    }

    /**
     * Returns an immutable empty list when no table has reported a read, otherwise a fresh list
     * with dimensions before facts. A new SimpleDateFormat is built per call because that class is
     * not thread-safe. It gives times such as 14:05:09.123.
     */
    public List<Detail> getTableProcessingDetails() {
        synchronized (globalLOCK) {
            if (dimsTableInfos.isEmpty() && factsTableInfos.isEmpty()) {
                return Collections.emptyList();
            }
            boolean ongoing = (completionDate == null);

            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
            List<Detail> details = new ArrayList<>();
            getTableProcessingDetails(details, dimsTableInfos, ongoing, dateFormat);
            getTableProcessingDetails(details, factsTableInfos, ongoing, dateFormat);

            return details;
        }
    }

    /**
     * Returns a snapshot copy, so later additions do not show in the returned list.
     */
    public List<Detail> getAllDetails() {
        synchronized (globalLOCK) {
            return new ArrayList<>(details);
        }
    }

    /**
     * Copies the last lastN entries in order. With 10 details and lastN 3, from is 7 and entries 7
     * to 9 are returned. A lastN at or above the size returns every entry, and a negative lastN
     * makes from exceed size, so nothing is returned.
     */
    public List<Detail> getAllDetails(int lastN) {
        synchronized (globalLOCK) {
            List<Detail> infos = new ArrayList<>();
            int size = details.size();
            int from = Math.max(size - lastN, 0);
            for (int dd = from; dd < size; dd++) {
                infos.add(details.get(dd));
            }
            return infos;
        }
    }

    /**
     * Translates the current phase under the lock, then prefixes the wall-clock time of this call,
     * not the time the phase began, as in "14:05:09 : ..." . A null tag yields "...". Without
     * params an empty array is passed, so both branches use the two-argument translate.
     */
    public String getPhase(CdBabylonService babylon) {
        String info;
        synchronized (globalLOCK) {
            if (progressPhaseTag == null) {
                info = "...";
            } else {
                info = (progressPhaseParams == null)
                        ? babylon.translate(progressPhaseTag, new Serializable[0])
                        : babylon.translate(progressPhaseTag, progressPhaseParams);
            }
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        info = dateFormat.format(new Date()) + " : " + info;

        return info;
    }

    /**
     * Applies in any state, unlike most other progress setters. The varargs array is stored as
     * given.
     */
    public void onRequestProgressPhase(String tag, Serializable... params) {
        synchronized (globalLOCK) {
            progressPhaseTag = tag;
            progressPhaseParams = params;
        }
    }

    /**
     * Returns null rather than an empty list when no table has reported or the request has
     * completed. Otherwise it returns "name: value" lines built from the UX rows. The rows are
     * gathered under the lock and formatted after it is released.
     */
    @Nullable
    public List<String> getPhaseDetails(CdBabylonService babylon) {
        List<Detail> details = new ArrayList<>();
        synchronized (globalLOCK) {
            if (!(dimsTableInfos.isEmpty() && factsTableInfos.isEmpty())) {
                boolean ongoing = (completionDate == null);
                if (ongoing) {
                    getTableProcessingDetailsUX(details, dimsTableInfos);
                    getTableProcessingDetailsUX(details, factsTableInfos);
                }
            }
        }

        if (details.isEmpty()) {
            return null;
        }
        List<String> detailS = new ArrayList<>();
        for (int ii = 0; ii < details.size(); ii++) {
            Detail detail = details.get(ii);
            detailS.add(detail.getName() + ": " + detail.getValue());
        }

        return detailS;
    }

    /**
     * Asks the current state under the lock. isCancellingX instead reads the volatile flag without
     * locking, and that flag stays true after completion once a cancel has taken effect.
     */
    public boolean isCancelling() {
        synchronized (globalLOCK) {
            return state.isCancelling();
        }
    }

    public boolean isCancellingX() {
        return stateCancelling;
    }

    public boolean hasErrors() {
        synchronized (globalLOCK) {
            return (!errors.isEmpty());
        }
    }

    /**
     * The empty case returns an immutable list. Otherwise it returns a mutable copy.
     */
    public List<CdError> getAllErrors() {
        synchronized (globalLOCK) {
            if (errors.isEmpty()) {
                return Collections.emptyList();
            }
            return new ArrayList<>(errors);
        }
    }

    /**
     * Returns a mutable copy of all errors only when this request is attached to the given schema
     * factory file. Otherwise it returns a new empty list, including when no factory was ever
     * attached.
     */
    public List<CdError> getAllErrors(File schemaFactoryFile) {
        synchronized (globalLOCK) {
            if (isAttachedToSchemaFactory(schemaFactoryFile)) {
                return new ArrayList<>(errors);
            } else {
                return new ArrayList<>();
            }
        }
    }

    public List<CdError> getAllBackupErrors() {
        synchronized (globalLOCK) {
            if (backupErrors.isEmpty()) {
                return Collections.emptyList();
            }
            return new ArrayList<>(backupErrors);
        }
    }

    /**
     * Compares with File.equals, which works on abstract paths without touching the file system.
     * It is false while no factory is attached.
     */
    public boolean isAttachedToSchemaFactory(File schemaFactory) {
        synchronized (globalLOCK) {
            return ((this.schemaFactory != null) && this.schemaFactory.equals(schemaFactory));
        }
    }

    /**
     * True only when a load status has been recorded and that status reports incremental load as
     * deactivated.
     */
    public boolean isIncrLoadDeActivated() {
        synchronized (globalLOCK) {
            return ((loadSchemaStatus != null)
                    && (loadSchemaStatus.getLoadStatus() == OlapSchemaLoadStatus.INCREMENTAL_LOAD_DEACTIVATED));
        }
    }

    /**
     * Returns the value of the first MdxDetail in arrival order, or null if there is none.
     * SqlDetail entries are not MdxDetail, so they are skipped.
     */
    @Nullable
    public String getMdx() {
        if ((details == null) || details.isEmpty()) {
            return null;
        }
        int detailsSIZE = details.size();
        for (int ii = 0; ii < detailsSIZE; ii++) {
            Detail detail = details.get(ii);
            if (detail instanceof MdxDetail mdxDetail) {
                return mdxDetail.getValue();
            }
        }
        return null;
    }

    /**
     * Compares wall-clock time since the request's start date with the timeout. With a 30000 ms
     * timeout, exactly 30000 ms elapsed already counts, because the test is >=. Without a timeout
     * (null or -1) it is always false.
     */
    public boolean isTimeout() {
        synchronized (globalLOCK) {
            if ((timeoutMS == null) || (timeoutMS == -1)) {
                return false;
            }
            long elapsedMS = System.currentTimeMillis() - requestStartDate.getTime();
            return (elapsedMS >= timeoutMS);
        }
    }

    /**
     * Takes seconds and stores milliseconds, so 30 becomes 30000. -1 clears the timeout to null.
     * The product is int arithmetic, so inputs above 2147483 seconds wrap.
     */
    public void setTimeout(int timeoutS) {
        synchronized (globalLOCK) {
            timeoutMS = (timeoutS != -1) ? timeoutS * 1000 : null;
        }
    }

    /**
     * Text form of the stored timeout, for example "30000" after setTimeout(30), or "<null>" when
     * none is set.
     */
    public String getTimeoutKey() {
        synchronized (globalLOCK) {
            if (timeoutMS != null) {
                return String.valueOf(timeoutMS);
            }
            return "<null>";
        }
    }

    /**
     * Takes effect only once: if the request is already cancelling or completed, nothing changes,
     * so later calls do not overwrite the timeout flag or info. Otherwise it notifies the
     * cancelling manager with the request UUID, moves to CANCELLING, sets the volatile flag and
     * interrupts every task future submitted so far. Futures submitted afterwards are cancelled in
     * onTaskSubmitted.
     */
    private void cancel(boolean onTimeout, @Nullable String info) {
        synchronized (globalLOCK) {
            if (!state.isCancellingOrCompleted()) {
                cancelRequestManager.cancelRequest(requestUuid);
                state = IcCubeRequestState.CANCELLING;
                stateCancelling = true;
                stateOnTimeout = onTimeout;
                stateExtraInfo = info;
                for (Future taskFuture : taskFutures) {
                    taskFuture.cancel(true);
                }
            }
        }
    }

    /**
     * The three public cancel entry points differ only in the timeout flag and info they pass on.
     * Only cancelOnTimeout records onTimeout as true.
     */
    public void cancel(@Nullable String info) {
        cancel(false, info);
    }

    public void cancelOnTimeout() {
        cancel(true, null);
    }

    public void cancelOnInterruptedException() {
        cancel(false, null);
    }

    public void onRequestProcessingStarted() {
        synchronized (globalLOCK) {
            // Skipped after a cancel or completion, so a late processing-started call cannot undo
            // CANCELLING.
            if (!state.isCancellingOrCompleted()) {
                progressInformationTag = "processing";
                progressInformationParams = null;
                state = IcCubeRequestState.PROCESSING_STARTED;
            }
        }
    }

    public void onRequestTasksGenerated(List<? extends IcCubeTask> tasks) {
        synchronized (globalLOCK) {
            // The completion future learns about the tasks even when the request is cancelling or
            // completed; only the progress text and state depend on that check. The tag embeds the
            // count, so 3 tasks give "task(s) generated (3)".
            completionFuture.onRequestTasksGenerated(tasks);
            if (!state.isCancellingOrCompleted()) {
                progressInformationTag = "task(s) generated (" + tasks.size() + ")";
                progressInformationParams = null;
                state = IcCubeRequestState.PROCESSING_TASKS;
            }
        }
    }

    public void onTaskSubmitted(IcCubeTask task, Future<?> future) {
        synchronized (globalLOCK) {
            // The future is recorded before the state check, so a cancel that arrives later still
            // reaches it. A future submitted after cancel is interrupted at once.
            taskFutures.add(future);
            if (state.isCancellingOrCompleted()) {
                future.cancel(true);
            }
            // The progress text still changes while cancelling; only completion stops it.
            if (!state.isCompleted()) {
                progressInformationTag = "task submitted";
                progressInformationParams = null;
            }
        }
    }

    /**
     * Ignored after completion. The facts flag chooses the map, and a new status replaces any
     * existing one with the same table name, dropping its earlier partition data.
     */
    public void onTableReadStarted(boolean facts, String tableName, int partitionCount, Date timestamp) {
        synchronized (globalLOCK) {
            if (state.isCompleted()) {
                return;
            }
            if (!facts) {
                dimsTableInfos.put(tableName, new IcCubeTableRequestStatus(tableName, IcCubeTableRequestStatus.Kind.DIMENSION,
                        partitionCount, timestamp));
            } else {
                factsTableInfos.put(tableName, new IcCubeTableRequestStatus(tableName, IcCubeTableRequestStatus.Kind.FACTS,
                        partitionCount, timestamp));
            }
        }
    }

    /**
     * This partition or table event and the five like it below share one pattern. Each looks up
     * the table status and silently drops the event if the request has completed or the table
     * never reported a read start. Otherwise it forwards the event to that status.
     */
    public void onTablePartitionReadStarted(boolean facts, String tableName, String partitionName, Date timestamp) {
        synchronized (globalLOCK) {
            IcCubeTableRequestStatus tableInfo = unsafeGetTableInfo(facts, tableName);
            if (tableInfo == null) {
                return;
            }
            tableInfo.onPartitionReadStarted(partitionName, timestamp);
        }
    }

    public void onTablePartitionReadProgress(boolean facts, String tableName, String partitionName, Date timestamp, long readRowCount,
                                             int readRowCountPerSec, int processingQueuedTaskCount, long processingQueueTaskSize) {
        synchronized (globalLOCK) {
            IcCubeTableRequestStatus tableInfo = unsafeGetTableInfo(facts, tableName);
            if (tableInfo == null) {
                return;
            }
            tableInfo.onPartitionRead(partitionName, timestamp, readRowCount,
                    readRowCountPerSec, processingQueuedTaskCount, processingQueueTaskSize);
        }
    }

    public void onTablePartitionReadCompleted(boolean facts, String tableName, String partitionName, Date timestamp, long rowCount) {
        synchronized (globalLOCK) {
            IcCubeTableRequestStatus tableInfo = unsafeGetTableInfo(facts, tableName);
            if (tableInfo == null) {
                return;
            }
            tableInfo.onPartitionReadCompleted(partitionName, timestamp, rowCount);
        }
    }

    public void onTablePartitionProcessingCompleted(boolean facts, String tableName,
                                                    String partitionName, Date timestamp) {
        synchronized (globalLOCK) {
            IcCubeTableRequestStatus tableInfo = unsafeGetTableInfo(facts, tableName);
            if (tableInfo == null) {
                return;
            }
            tableInfo.onPartitionProcessingCompleted(partitionName, timestamp);
        }
    }

    public void onTableReadCompleted(OlapBuilderContext context, boolean facts, String tableName, Date timestamp, long rowCount) {
        synchronized (globalLOCK) {
            IcCubeTableRequestStatus tableInfo = unsafeGetTableInfo(facts, tableName);
            if (tableInfo == null) {
                return;
            }
            tableInfo.onTableReadCompleted(context, timestamp, rowCount);
        }
    }

    public void onTableProcessingCompleted(OlapBuilderContext context, boolean facts, String tableName, Date timestamp, long rowCount) {
        synchronized (globalLOCK) {
            IcCubeTableRequestStatus tableInfo = unsafeGetTableInfo(facts, tableName);
            if (tableInfo == null) {
                return;
            }
            tableInfo.onTableProcessingCompleted(context, timestamp, rowCount);
        }
    }

    /**
     * Takes no lock itself; every caller here already holds globalLOCK. Returns null when the
     * request has completed or the table is unknown.
     */
    @Nullable
    private IcCubeTableRequestStatus unsafeGetTableInfo(boolean facts, String tableName) {
        if (state.isCompleted()) {
            return null;
        }
        IcCubeTableRequestStatus tableInfo;
        if (!facts) {
            tableInfo = dimsTableInfos.get(tableName);
        } else {
            tableInfo = factsTableInfos.get(tableName);
        }
        return tableInfo;
    }

    /**
     * Ignored once completed. The params array is stored as given and used later for translation.
     */
    public void onRequestProgress(String messageTag, Serializable... params) {
        synchronized (globalLOCK) {
            if (!state.isCompleted()) {
                progressInformationTag = messageTag;
                progressInformationParams = params;
            }
        }
    }

    /**
     * Applies in any state, and null is accepted; getSchemaEx then reports "n/a".
     */
    public void onRequestSchemaResolved(@Nullable String name) {
        synchronized (globalLOCK) {
            this.schema = name;
        }
    }

    public void onRequestPrintingJobAdded(String jobUUID) {
        synchronized (globalLOCK) {
            printingJob = jobUUID;
        }
    }

    /**
     * Details stop accumulating once the request completes. Detail truncates long values.
     */
    public void onRequestDetailAdded(String name, String value) {
        synchronized (globalLOCK) {
            if (!state.isCompleted()) {
                details.add(new Detail(name, value));
            }
        }
    }

    public void onRequestMdxDetailAdded(String name, String schema, String mdx) {
        synchronized (globalLOCK) {
            if (!state.isCompleted()) {
                details.add(new MdxDetail(name, schema, mdx));
            }
        }
    }

    /**
     * The fourth argument becomes the detail's value.
     */
    public void onRequestSqlDetailAdded(String name, String schema, String jdbcDataSource, String mdx) {
        synchronized (globalLOCK) {
            if (!state.isCompleted()) {
                details.add(new SqlDetail(name, schema, jdbcDataSource, mdx));
            }
        }
    }

    public void onRequestAttachedToSchemaFactory(File schemaFactory) {
        synchronized (globalLOCK) {
            this.schemaFactory = schemaFactory;
        }
    }

    public void onRequestLoadSchemaStatus(OlapSchemaLifeCycleStatus loadStatus) {
        synchronized (globalLOCK) {
            this.loadSchemaStatus = loadStatus;
        }
    }

    /**
     * Each of the three exception callbacks sets its own flag and records one error. An
     * ICdException supplies its own CdError, and any other exception is wrapped as a general error
     * carrying its message, which may be null.
     */
    public void onRequestSetupSchedulingException(Exception exception) {
        synchronized (globalLOCK) {
            onSetupSchedulingException = true;
            if (exception instanceof ICdException) {
                errors.add(((ICdException) exception).getError());
            } else {
                errors.add(new OlapError(CdCommonErrorCode.GENERAL_ERROR, exception.getMessage()));
            }
        }
    }

    public void onRequestTaskException(Exception exception) {
        synchronized (globalLOCK) {
            onTaskException = true;
            if (exception instanceof ICdException) {
                errors.add(((ICdException) exception).getError());
            } else {
                errors.add(new OlapError(CdCommonErrorCode.GENERAL_ERROR, exception.getMessage()));
            }
        }
    }

    public void onRequestUnexpectedException(Exception exception) {
        synchronized (globalLOCK) {
            onUnexpectedException = true;
            if (exception instanceof ICdException) {
                errors.add(((ICdException) exception).getError());
            } else {
                errors.add(new OlapError(CdCommonErrorCode.GENERAL_ERROR, exception.getMessage()));
            }
        }
    }

    /**
     * Appends all errors of the given status after this one's own. Unlike onRequestErrors, this
     * applies in any state.
     */
    public void onMergeToRequestCompleted(IcCubeRequestStatus mergeToStatus) {
        synchronized (globalLOCK) {
            errors.addAll(mergeToStatus.errors);
        }
    }

    /**
     * Dropped once the request is cancelling or completed.
     */
    public void onRequestBackupError(CdError error) {
        synchronized (globalLOCK) {
            if (state.isCancellingOrCompleted()) {
                return;
            }
            backupErrors.add(error);
        }
    }

    /**
     * A null or empty list returns before taking the lock. The parameter shadows the field, hence
     * this.errors below.
     */
    public void onRequestErrors(List<? extends CdError> errors) {
        if ((errors == null) || errors.isEmpty()) {
            return;
        }
        synchronized (globalLOCK) {
            if (state.isCancellingOrCompleted()) {
                return;
            }
            this.errors.addAll(errors);
        }
    }

    /**
     * Busy and done notifications update the progress text in any state and forward the task to
     * the completion future.
     */
    public void onRequestTaskBusy(IcCubeTask task) {
        synchronized (globalLOCK) {
            progressInformationTag = "task busy";
            progressInformationParams = null;
            completionFuture.onRequestTaskBusy(task);
        }
    }

    public void onRequestTaskDone(IcCubeTask task) {
        synchronized (globalLOCK) {
            progressInformationTag = "task done";
            progressInformationParams = null;
            completionFuture.onRequestTaskDone(task);
        }
    }

    /**
     * Picks the final state in this order. A request in CANCELLING ends as COMPLETED_ON_CANCELLED
     * and its errors are discarded. Otherwise any recorded error gives COMPLETED_ON_ERROR.
     * Otherwise an MDX request whose non-null reply flags an MDX error gives
     * COMPLETED_ON_MDX_ERROR, and anything else is COMPLETED. It also stamps the completion date
     * and returns the state together with the cancel's timeout flag and info.
     */
    public IcCubeRequestStateEx onRequestProcessingCompleted(@Nullable IcCubeRequestReply reply) {
        synchronized (globalLOCK) {
            // Dropped first, so no task future is kept once the request has completed.
            taskFutures.clear();
            if (state == IcCubeRequestState.CANCELLING) {
                errors.clear();
                state = IcCubeRequestState.COMPLETED_ON_CANCELLED;
            } else if (hasErrors()) {
                state = IcCubeRequestState.COMPLETED_ON_ERROR;
            } else if ((reply != null) && (requestKind == IcCubeRequestKind.MDX) && reply.isMdxOnError()) {
                state = IcCubeRequestState.COMPLETED_ON_MDX_ERROR;
            } else {
                state = IcCubeRequestState.COMPLETED;
            }
            completionDate = new Date();
            progressInformationTag = "completed";
            progressInformationParams = null;

            return new IcCubeRequestStateEx(state, stateOnTimeout, stateExtraInfo);
        }
    }

    public void onGviInfo(IcCubeActiveRequestManager.GviInfo gviInfo) {
        // Stored and read without the lock.
        this.gviInfo = gviInfo;
    }

    @Nullable
    public IcCubeActiveRequestManager.GviInfo getGviInfo() {
        return gviInfo;
    }

    /**
     * Name/value pair whose value is never null: null becomes "". A value longer than 32768
     * characters (32 * 1024) keeps its first 32768 characters plus " ...", so a 40000-character
     * value is stored as 32772 characters.
     */
    public static class Detail {
        private final String name;
        private final String value;

        public Detail(String name, String value) {
            this.name = name;
            if (value == null) {
                this.value = "";
            } else {
                int maxSize = 32 * 1024;
                if (value.length() > maxSize) {
                    StringBuilder sb = new StringBuilder(value.substring(0, maxSize)).append(" ...");
                    this.value = sb.toString();
                } else {
                    this.value = value;
                }
            }
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Holds MDX text as its value plus the schema name. getMdx returns the value of the first one
     * found.
     */
    public static class MdxDetail extends Detail {
        private final String schema;

        public MdxDetail(String name, String schema, String mdx) {
            super(name, mdx);
            this.schema = schema;
        }

        public String getSchema() {
            return schema;
        }
    }

    /**
     * Carries a schema and a JDBC data source name. Its last constructor argument is stored as the
     * detail value, truncated like any other.
     */
    public static class SqlDetail extends Detail {
        private final String schema;

        private final String jdbcDataSource;

        public SqlDetail(String name, String schema, String jdbcDataSource, String mdx) {
            super(name, mdx);
            this.schema = schema;
            this.jdbcDataSource = jdbcDataSource;
        }

        public String getSchema() {
            return schema;
        }

        public String getJdbcDataSource() {
            return jdbcDataSource;
        }
    }
}
