/*
 * Tracks every server request from arrival to completion: requests are registered in an
 * active-request manager, updated by lifecycle, task, table-read and error events, then removed
 * when processing completes. On completion, requests flagged as UI-monitored are archived in
 * per-type history, and per-category and per-kind counters are updated. Cancellation has several
 * entry points (explicit, timeout, interrupt, GVI window/widget matching, kill-all, shutdown,
 * schema load), and most of them also cancel the active requests that depend on the cancelled
 * request's printing job. All shared state is read and changed under one lock, and the counters
 * are atomics whose getters read without it.
 */
package rallemex.iccube.request.status;

import rallemex.common.babylon.CdLoggingBabylonService;
import rallemex.common.exception.CdError;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.cluster.master.request.M_CancellingRequestManager;
import rallemex.iccube.cluster.master.request.M_TimeoutRequestManager;
import rallemex.iccube.common.IOlapContext;
import rallemex.iccube.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.stats.OlapSchemaTableStats;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.request.log.OlapChattyRequest;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.log.OlapRequestInfo;
import rallemex.iccube.request.log.OlapRequestVerbosity;
import rallemex.iccube.request.request.IcCubeRequest;
import rallemex.iccube.request.request.IcCubeRequestCategory;
import rallemex.iccube.request.request.IcCubeRequestCompletionFuture;
import rallemex.iccube.request.request.IcCubeRequestKind;
import rallemex.iccube.request.request.IcCubeRequestReply;
import rallemex.iccube.request.task.IcCubeTask;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Events that carry an IcCubeRequest object expect its status to be active and throw otherwise.
 * Events that carry only a UUID quietly ignore unknown or already completed requests.
 */
public class IcCubeRequestStatusManager
{
	/**
	 * Guards activeRequests and completedRequestsByType, and serializes every cancellation. Java
	 * monitors are reentrant, so private helpers that lock it again while the caller already holds
	 * it do not deadlock.
	 */
	private final Object globalLOCK = new Object();
	private final IcCubeActiveRequestManager activeRequests;
	/**
	 * Keyed by the request's internal type name. It only receives requests whose isUiMonitored()
	 * is true and is a plain HashMap, so every access goes through globalLOCK.
	 */
	private final Map<String, IcCubeRequestStatuses> completedRequestsByType;
	/**
	 * Per-category completion counters, each incremented once in onRequestProcessingCompleted and
	 * zeroed by clearAllRequests.
	 */
	private final AtomicLong uxRequestCount;
	private final AtomicLong gwtRequestCount;
	private final AtomicLong gviRequestCount;
	private final AtomicLong xmlaRequestCount;
	private final AtomicLong otherRequestCount;
	/**
	 * Count and summed elapsed milliseconds per request kind, where LOAD and MDX have their own
	 * pair and every other kind lands in the Other pair. An average is time divided by count, for
	 * example 3 loads totalling 4500 ms average 1500 ms.
	 */
	private final AtomicLong totalLoadRequestCount;
	private final AtomicLong totalLoadRequestTime;
	private final AtomicLong totalMdxRequestCount;
	private final AtomicLong totalMdxRequestTime;
	private final AtomicLong totalOtherRequestCount;
	private final AtomicLong totalOtherRequestTime;
	/**
	 * Only ever set to true, in onShutdownStarted. onRequestReceived reads it before taking the
	 * lock.
	 */
	private boolean shuttingDown;
	
	/**
	 * The active-request manager shares the same cancelling and timeout managers. This instance is
	 * handed to the timeout manager last, after every field is assigned.
	 */
	public IcCubeRequestStatusManager(boolean sessionLess, M_CancellingRequestManager cancelRequestManager, M_TimeoutRequestManager timeoutRequestManager)
	{
		this.completedRequestsByType = new HashMap<>();
		this.uxRequestCount = new AtomicLong();
		this.gwtRequestCount = new AtomicLong();
		this.gviRequestCount = new AtomicLong();
		this.xmlaRequestCount = new AtomicLong();
		this.otherRequestCount = new AtomicLong();
		this.totalLoadRequestCount = new AtomicLong();
		this.totalLoadRequestTime = new AtomicLong();
		this.totalMdxRequestCount = new AtomicLong();
		this.totalMdxRequestTime = new AtomicLong();
		this.totalOtherRequestCount = new AtomicLong();
		this.totalOtherRequestTime = new AtomicLong();

		this.activeRequests = new IcCubeActiveRequestManager(sessionLess, cancelRequestManager, timeoutRequestManager);

		timeoutRequestManager.attach(this);
	}
	
	/**
	 * Delegates without taking globalLOCK.
	 */
	public boolean hasRequestWithTimeout()
	{
		return activeRequests.hasRequestWithTimeout();
	}

	/**
	 * Returns false when the UUID is not an active request, whether it is unknown or already
	 * completed, and true once the timeout in seconds has been set on it.
	 */
	public boolean setRequestTimeout(String requestUuid, int timeoutS)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status != null)
			{
				status.setTimeout(timeoutS);
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Yields the literal "<n/a>" for requests that are not active, so callers always get a
	 * printable string.
	 */
	public String getRequestTimeoutKey(String requestUuid)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			return status != null ? status.getTimeoutKey() : "<n/a>"; 
		}
	}
	
	/**
	 * Inactive or unknown requests are reported as not timed out.
	 */
	public boolean isRequestTimeout(String requestUuid)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status != null)
			{
				return status.isTimeout();
			}
			return false;
		}
	}
	
	/**
	 * A null UUID short-circuits before locking. Completed requests count as inactive because only
	 * the active manager is consulted.
	 */
	public boolean isActive(@Nullable String requestUuid)
	{
		if (requestUuid == null)
		{
			return false;
		}
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			return status != null;
		}
	}
	
	/**
	 * Same cancellation as cancelRequest, with a null info tag and a cascade to print-job
	 * dependents, but it reports whether an active request was found.
	 */
	public boolean cancelRequestEx(String ic3_clt_req_uuid)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(ic3_clt_req_uuid);
			if (status != null)
			{
				OlapLoggers.REQUESTS.info("[request] cancelling the request (ic3_clt_req_uuid) [" + status.getRequestUUID() + "]");
				status.cancel(null);
				cancelPrintingJobRequests(status, null);
				return true;
			}
			return false;
		}
	}
	
	public void cancelRequest(String requestUuid)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status != null)
			{
				OlapLoggers.REQUESTS.info("[request] cancelling the request [" + status.getRequestUUID() + "]");
				status.cancel(null);
				cancelPrintingJobRequests(status, null);
			}
		}
	}
	
	/**
	 * Uses the status's timeout-specific cancel, yet dependents of its printing job are still
	 * cancelled with the plain cancel and a null tag.
	 */
	public void cancelRequestOnTimeout(String requestUuid)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status != null)
			{
				OlapLoggers.REQUESTS.info("[request] cancelling the request on timeout [" + status.getRequestUUID() + "]");
				status.cancelOnTimeout();
				cancelPrintingJobRequests(status, null);
			}
		}
	}
	
	/**
	 * Logs before locking, so the attempt is recorded even when the request is no longer active.
	 */
	public void cancelRequestOnInterruptedException(String requestUuid)
	{
		OlapLoggers.REQUESTS.info("[request] cancelling (on-interrupted-exception) the request [" + requestUuid + "]");
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status != null)
			{
				OlapLoggers.REQUESTS.info("[request] cancelling (on-interrupted-exception) the active request [" + status.getRequestUUID() + "]");
				status.cancelOnInterruptedException();
				cancelPrintingJobRequests(status, null);
			}
		}
	}
	
	/**
	 * Matching requests are found by the active manager from the cancel, session, window and
	 * optional widget identifiers plus the timestamp. Each match is cancelled with the
	 * "GVI_CANCEL" tag, which is also passed to its print-job dependents.
	 */
	public void cancelGviRequests(String cancelUUID, String sessionUUID, long timestamp, String windowUid, @Nullable String widgetUid)
	{
		synchronized (globalLOCK)
		{
			OlapLoggers.REQUESTS.info(String.format("[request] cancel the GVI requests [cancelUUID:%s][sessionUUID:%s][timestamp:%s][windowUid:%s][widgetUid:%s]"
				, cancelUUID
				, sessionUUID
				, timestamp
				, windowUid
				, widgetUid
				));
			
			// A null list means nothing matched, and the loop is skipped.
			List<IcCubeRequestStatus> allStatus = getActiveGviRequestStatus(cancelUUID, sessionUUID, timestamp, windowUid, widgetUid);
			if (allStatus != null)
			{
				for (IcCubeRequestStatus status : allStatus)
				{
					// GVI details are only available on some statuses, so the log line falls back
					// to the request UUID alone.
					IcCubeActiveRequestManager.GviInfo gviInfo = status.getGviInfo();
					if (gviInfo != null)
					{
						OlapLoggers.REQUESTS.info(String.format("[request] cancel the GVI request [requestUUUID:%s][sessionUUID:%s][clientUUID:%s][timestamp:%s][windowUid:%s][widgetUid:%s]"
							, status.getRequestUUID()
							, gviInfo.sessionUUID
							, gviInfo.clientUUID
							, gviInfo.timestamp
							, gviInfo.windowUid
							, gviInfo.widgetUid
							));
					}
					else
					{
						OlapLoggers.REQUESTS.info("[request] cancel the request [requestUUUID:" + status.getRequestUUID() + "]");
					}
					
					// Statuses flagged this way are logged as ignored and left running, and their
					// print-job dependents are not touched either.
					if (status.isGviCancelActiveRequests())
					{
						OlapLoggers.REQUESTS.info("[request] cancel the request [requestUUUID:" + status.getRequestUUID() + "] *** IGNORED ***");
						continue;
					}
	
					status.cancel("GVI_CANCEL");
					cancelPrintingJobRequests(status, "GVI_CANCEL");
				}
			}
		}
	}
	
	/**
	 * Same flow as cancelGviRequests but with the auto-cancel lookup and the "GVI_AUTO_CANCEL"
	 * tag. No status is skipped here, since there is no isGviCancelActiveRequests check.
	 */
	public void autoCancelGviRequests(String cancelUUID, String sessionUUID, long timestamp, String windowUid, String widgetUid)
	{
		synchronized (globalLOCK)
		{
			OlapLoggers.REQUESTS.info(String.format("[request] auto-cancel the GVI requests [cancelUUID:%s][sessionUUID:%s][timestamp:%s][windowUid:%s][widgetUid:%s]"
					, cancelUUID
					, sessionUUID
					, timestamp
					, windowUid
					, widgetUid
					));
			
			List<IcCubeRequestStatus> allStatus = getActiveAutoCancelGviRequestStatus(cancelUUID, sessionUUID, timestamp, windowUid, widgetUid);
			if (allStatus != null)
			{
				for (IcCubeRequestStatus status : allStatus)
				{
					IcCubeActiveRequestManager.GviInfo gviInfo = status.getGviInfo();
					if (gviInfo != null)
					{
						OlapLoggers.REQUESTS.info(String.format("[request] auto-cancel the GVI request [requestUUUID:%s][sessionUUID:%s][clientUUID:%s][timestamp:%s][windowUid:%s][widgetUid:%s]"
								, status.getRequestUUID()
								, gviInfo.sessionUUID
								, gviInfo.clientUUID
								, gviInfo.timestamp
								, gviInfo.windowUid
								, gviInfo.widgetUid
								));
					}
					else
					{
						OlapLoggers.REQUESTS.info("[request] auto-cancel the GVI request [requestUUUID:" + status.getRequestUUID() + "]");
					}
					
					status.cancel("GVI_AUTO_CANCEL");
					cancelPrintingJobRequests(status, "GVI_AUTO_CANCEL");
				}
			}
		}
	}

	/**
	 * Called only while globalLOCK is held. When the status has no printing job, printing is null,
	 * getActiveDependentRequestStatus returns null and nothing is cancelled. Dependents are
	 * cancelled one level deep with the caller's tag, and their own printing-job dependents are
	 * not followed.
	 */
	private void cancelPrintingJobRequests(IcCubeRequestStatus status, @Nullable String info)
	{
		String printing = status.getPrintingJob();
		if (printing != null)
		{
			OlapLoggers.REQUESTS.info("[request] cancelling print job [" + printing + "] active requests");
		}
		List<IcCubeRequestStatus> requests = getActiveDependentRequestStatus(printing);
		if (requests != null)
		{
			for (IcCubeRequestStatus request : requests)
			{
				OlapLoggers.REQUESTS.info("[request] cancelling print job [" + printing + "] active request: " + request.getRequestUUID());
				request.cancel(info);
			}
		}
	}
	
	/**
	 * Drops the completed-request history and zeroes every counter. Active requests are left
	 * untouched, so they still archive and count when they complete.
	 */
	public void clearAllRequests()
	{
		synchronized (globalLOCK)
		{
			completedRequestsByType.clear();
			
			uxRequestCount.set(0);
			gwtRequestCount.set(0);
			gviRequestCount.set(0);
			xmlaRequestCount.set(0);
			otherRequestCount.set(0);
			
			totalLoadRequestCount.set(0);
			totalLoadRequestTime.set(0);
			
			totalMdxRequestCount.set(0);
			totalMdxRequestTime.set(0);
			
			totalOtherRequestCount.set(0);
			totalOtherRequestTime.set(0);
		}
	}
	
	/**
	 * Cancels every active request except the caller's own, with a null tag and no print-job
	 * cascade. With excludeLoadRequests, schema life-cycle requests are also spared. For example,
	 * 5 active requests, one being the caller and one a schema load, with exclusion on, give a
	 * result of 3.
	 */
	public int killAllRequests(String callingRequestUUID, boolean excludeLoadRequests)
	{
		int count = 0;
		
		synchronized (globalLOCK)
		{
			for (IcCubeRequestStatus status : activeRequests.status())
			{
				String requestUUID = status.getRequestUUID();
				if (!callingRequestUUID.equals(requestUUID))
				{
					if (excludeLoadRequests && status.isSchemaLifeCycle())
					{
						continue;
					}
					OlapLoggers.REQUESTS.info("[request] cancelling (kill-all) the request [" + requestUUID + "]");
					status.cancel(null);
					count++;
				}
			}
		}
		
		return count;
	}
	
	/**
	 * The flag is set before cancelling, so onRequestReceived starts rejecting new requests. Every
	 * active request is then cancelled with the "shutdown" tag through the manager's callback.
	 */
	public void onShutdownStarted()
	{
		OlapLoggers.REQUEST.info("[request-manager] shutdown started (cancel all active requests)");
		synchronized (globalLOCK)
		{
			shuttingDown = true;
			activeRequests.cancelAllRequests((uuid, status) -> status.cancel("shutdown"));
		}
		OlapLoggers.REQUEST.info("[request-manager] all active requests cancelled");
	}
	
	/**
	 * Must run before any other event for the request. The status it registers is what
	 * getExistingActiveRequestStatus looks up, keyed by the client UUID. During shutdown it throws
	 * instead of registering.
	 */
	public void onRequestReceived(String sessionUUID, String userName, @Nullable OlapTenant userTenant, IcCubeRequest request, @Nullable String printJobUUID)
	{
		if (shuttingDown)
		{
			throw new RuntimeException("request rejected: shutting down");
		}
		synchronized (globalLOCK)
		{
			activeRequests.addRequest(sessionUUID, userName, userTenant, request, printJobUUID);
		}
	}
	
	public void onRequestProcessingStarted(IcCubeRequest request)
	{
		synchronized (globalLOCK)
		{
			// Throws CdProgrammingException if the request was never registered or has already
			// completed.
			IcCubeRequestStatus status = getExistingActiveRequestStatus(request);
			status.onRequestProcessingStarted();
		}
	}
	
	/**
	 * Records the generated tasks on the status and hands back that status's completion future, so
	 * the caller can wait for the request as a whole.
	 */
	public IcCubeRequestCompletionFuture onRequestTasksGenerated(IcCubeRequest request, List<? extends IcCubeTask> tasks)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getExistingActiveRequestStatus(request);
			status.onRequestTasksGenerated(tasks);
			return status.getCompletionFuture();
		}
	}
	
	public void onRequestTaskSubmitted(IcCubeTask task, Future<?> future)
	{
		synchronized (globalLOCK)
		{
			// The status is located through the task's owning request, not the task itself.
			IcCubeRequest request = task.getRequest();
			IcCubeRequestStatus status = getExistingActiveRequestStatus(request);
			status.onTaskSubmitted(task, future);
		}
	}
	
	/**
	 * All table and partition read events below look the request up by UUID and return quietly
	 * when it is not active, so late progress from a finished load is dropped rather than failing.
	 */
	public void onTableReadStarted(String requestUuid, boolean facts, String tableName, int partitionCount, Date timestamp)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status == null)
			{
				return;
			}
			status.onTableReadStarted(facts, tableName, partitionCount, timestamp);
		}
	}

	public void onTablePartitionReadStarted(String requestUuid, boolean facts, String tableName, String partitionName, Date timestamp)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status == null)
			{
				return;
			}
			status.onTablePartitionReadStarted(facts, tableName, partitionName, timestamp);
		}
	}

	/**
	 * Row counts, rate and processing-queue figures are forwarded unchanged to the status.
	 */
	public void onTablePartitionReadProgress(
			String requestUuid, 
			boolean facts, 
			String tableName,
			String partitionName, 
			Date timestamp,
			long readRowCount, 
			int readRowCountPerSec, 
			int processingQueuedTaskCount,
			long processingQueueTaskSize)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status == null)
			{
				return;
			}
			status.onTablePartitionReadProgress(facts, tableName, partitionName, timestamp, readRowCount, readRowCountPerSec, processingQueuedTaskCount, processingQueueTaskSize);
		}
	}

	public void onTablePartitionReadCompleted(String requestUuid, boolean facts, String tableName, String partitionName, Date timestamp, long rowCount)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status == null)
			{
				return;
			}
			status.onTablePartitionReadCompleted(facts, tableName, partitionName, timestamp, rowCount);
		}
	}

	public void onTableReadCompleted(OlapBuilderContext context, String requestUuid, boolean facts, String tableName, Date timestamp, long rowCount)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status == null)
			{
				return;
			}
			status.onTableReadCompleted(context, facts, tableName, timestamp, rowCount);
		}
	}

	public void onTableProcessingCompleted(OlapBuilderContext context, String requestUuid, boolean facts, String tableName, Date timestamp, long rowCount)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status == null)
			{
				return;
			}
			status.onTableProcessingCompleted(context, facts, tableName, timestamp, rowCount);
		}
	}

	public void onTablePartitionProcessingCompleted(String requestUuid, boolean facts, String tableName, String partitionName, Date timestamp)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status == null)
			{
				return;
			}
			status.onTablePartitionProcessingCompleted(facts, tableName, partitionName, timestamp);
		}
	}

	/**
	 * A tagged progress message with serializable parameters, stored on the status; inactive
	 * requests ignore it.
	 */
	public void onRequestProgress(String requestUuid, String messageTag, Serializable... params)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status == null)
			{
				return;
			}
			status.onRequestProgress(messageTag, params);
		}
	}
	
	/**
	 * Like onRequestProgress, but forwarded to the status's phase-level handler.
	 */
	public void onRequestProgressPhase(String requestUuid, String messageTag, Serializable... params)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status == null)
			{
				return;
			}
			status.onRequestProgressPhase(messageTag, params);
		}
	}
	
	public void onRequestSchemaResolved(String requestUuid, @Nullable String name)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status == null)
			{
				return;
			}
			status.onRequestSchemaResolved(name);
		}
	}
	
	/**
	 * Links a printing job to the request. That job UUID is what cancelPrintingJobRequests later
	 * uses to find the request's dependents.
	 */
	public void onRequestPrintingJobAdded(String requestUuid, String jobUUID)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status == null)
			{
				return;
			}
			status.onRequestPrintingJobAdded(jobUUID);
		}
	}
	
	public void onRequestDetailAdded(String requestUuid, String name, String value)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status == null)
			{
				return;
			}
			status.onRequestDetailAdded(name, value);
		}
	}
	
	public void onRequestMdxDetailAdded(String requestUuid, String name, String schema, String mdx)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status == null)
			{
				return;
			}
			status.onRequestMdxDetailAdded(name, schema, mdx);
		}
	}
	
	public void onRequestSqlDetailAdded(String requestUuid, String name, String schema, String jdbcDataSource, String mdx)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status == null)
			{
				return;
			}
			status.onRequestSqlDetailAdded(name, schema, jdbcDataSource, mdx);
		}
	}
	
	/**
	 * Associates the request with a schema definition factory file. The per-factory error lookups
	 * further down search by that file.
	 */
	public void onRequestAttachedToSchemaDefFactory(String requestUuid, File schemaFactoryFile)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status == null)
			{
				return;
			}
			status.onRequestAttachedToSchemaFactory(schemaFactoryFile);
		}
	}

	/**
	 * Same null-tolerance as the other UUID events, written as a positive check.
	 */
	public void onRequestLoadSchemaStatus(String requestUuid, OlapSchemaLifeCycleStatus loadStatus)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status != null)
			{
				status.onRequestLoadSchemaStatus(loadStatus);
			}
		}
	}
	
	/**
	 * Wraps the single error in a one-element list so that onRequestErrors holds the only
	 * recording path.
	 */
	public void onRequestError(String requestUuid, CdError error)
	{
		onRequestErrors(requestUuid, Arrays.asList(error));
	}
	
	/**
	 * Backup errors are kept on the status apart from ordinary errors and are read back through
	 * getBackupErrors.
	 */
	public void onRequestBackupError(String requestUuid, CdError error)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status == null)
			{
				return;
			}
			status.onRequestBackupError(error);
		}
	}

	public void onRequestErrors(String requestUuid, List<? extends CdError> errors)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(requestUuid);
			if (status == null)
			{
				return;
			}
			status.onRequestErrors(errors);
		}
	}
	
	/**
	 * Logs at info level with the client UUID before recording, then requires the request to be
	 * active.
	 */
	public void onRequestUnexpectedException(IcCubeRequest request, Exception exception)
	{
		Logger logger = request.getLogger();
		logger.info(request.getLoggerInfo() +" : unexpected exception ( " + request.getClientUUID() + " )", exception);
		
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getExistingActiveRequestStatus(request);
			status.onRequestUnexpectedException(exception);
		}
	}
	
	/**
	 * Logged at error level. Like the other request-object events, it throws if the status is
	 * missing.
	 */
	public void onRequestSetupSchedulingException(IcCubeRequest request, Exception exception)
	{
		Logger logger = request.getLogger();
		logger.error(request.getLoggerInfo() +" : request scheduling setup error", exception);
		
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getExistingActiveRequestStatus(request);
			status.onRequestSetupSchedulingException(exception);
		}
	}
	
	public void onRequestTaskException(IcCubeRequest request, Exception exception)
	{
		Logger logger = request.getLogger();
		logger.error(request.getLoggerInfo() +" : task processing error", exception);
		
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getExistingActiveRequestStatus(request);
			status.onRequestTaskException(exception);
		}
	}
	
	/**
	 * The target is searched among active and completed requests. If it is unknown, nothing is
	 * recorded. When it is found, the merging request itself must still be active.
	 */
	public void onMergeToRequestCompleted(IcCubeRequest request, String mergeToRequestUUID)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus mergeToStatus = getRequestStatus(mergeToRequestUUID);
			if (mergeToStatus != null)
			{
				IcCubeRequestStatus status = getExistingActiveRequestStatus(request);
				status.onMergeToRequestCompleted(mergeToStatus);
			}
		}
	}
	
	/**
	 * The completion state is stored on the request in onRequestProcessingCompleted, right before
	 * its status is removed from the active manager. A busy report that arrives after that is
	 * dropped here, because getExistingActiveRequestStatus would otherwise throw.
	 */
	public void onRequestTaskBusy(IcCubeTask task)
	{
		IcCubeRequest request = task.getRequest();
		synchronized (globalLOCK)
		{
			{
				IcCubeRequestStateEx completionState = request.getCompletionState();
				if (completionState != null && completionState.state.isCompleted())
				{
					return;
				}
			}

			IcCubeRequestStatus status = getExistingActiveRequestStatus(request);
			status.onRequestTaskBusy(task);
		}
	}
	
	/**
	 * No completed-state check here, so a done report for a request that has already completed
	 * throws CdProgrammingException.
	 */
	public void onRequestTaskDone(IcCubeTask task)
	{
		IcCubeRequest request = task.getRequest();
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getExistingActiveRequestStatus(request);
			status.onRequestTaskDone(task);
		}
	}
	
	/**
	 * The order inside the lock matters: the completion state is computed and stored on the
	 * request before the status leaves the active manager, which is what onRequestTaskBusy relies
	 * on. The status is then archived if it is UI-monitored, and counted by category and kind.
	 * Error logging happens after the lock is released.
	 */
	public IcCubeRequestStateEx onRequestProcessingCompleted(String sessionUUID, IcCubeRequest request, @Nullable IcCubeRequestReply reply)
	{
		IcCubeRequestStateEx completionState;
		
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getExistingActiveRequestStatus(request);
			completionState = status.onRequestProcessingCompleted(reply);
			request.setCompletionState(completionState);
			
			// Request id, chatty flag and verbosity are bundled for the manager's removal call.
			OlapRequestId requestId = request.getRequestId();
			OlapChattyRequest chattyRequest = request.isChattyRequest();
			OlapRequestVerbosity verbosity = request.getVerbosity();
			OlapRequestInfo requestInfo = new OlapRequestInfo(requestId, chattyRequest, verbosity);
			
			activeRequests.removeRequest(requestInfo, sessionUUID, request.getClientUUID());
			
			// Only UI-monitored requests enter the history, so only they stay reachable through
			// getRequestStatus after this point.
			if (request.isUiMonitored())
			{
				String requestTypeName = request.getInternalTypeName();
				IcCubeRequestStatuses terminated = completedRequestsByType.get(requestTypeName);
				// The bucket for a type name is created lazily on first completion.
				if (terminated == null)
				{
					terminated = new IcCubeRequestStatuses(requestTypeName, request.isUiMonitored());
					completedRequestsByType.put(requestTypeName, terminated);
				}
				terminated.add(request, status);
			}
			
			IcCubeRequestCategory category = request.getCategory();
			// The switch has no default branch, so a category outside these five would not be
			// counted.
			switch (category)
			{
				case UX:
					uxRequestCount.incrementAndGet();
					break;
					
				case GWT:
					gwtRequestCount.incrementAndGet();
					break;

				case GVI:
					gviRequestCount.incrementAndGet();
					break;
					
				case XMLA:
					xmlaRequestCount.incrementAndGet();
					break;
					
				case OTHER:
					otherRequestCount.incrementAndGet();
					break;
			}
			
			IcCubeRequestKind kind = request.getKind();
			switch (kind)
			{
				case LOAD:
					totalLoadRequestCount.incrementAndGet();
					// Elapsed time goes through getElapsedTimeMs, so a status reporting -1 adds 0
					// to the total while the count still grows.
					totalLoadRequestTime.addAndGet(getElapsedTimeMs(status));
					break;

				case MDX:
					totalMdxRequestCount.incrementAndGet();
					totalMdxRequestTime.addAndGet(getElapsedTimeMs(status));
					break;
					
				default:
					totalOtherRequestCount.incrementAndGet();
					totalOtherRequestTime.addAndGet(getElapsedTimeMs(status));
					break;
			}
		}
		
		Logger logger = request.getLogger();
		// hasErrors and getErrors resolve the UUID through getRequestStatus. A request that was
		// not archived is no longer found, so for it no error is logged here.
		if (hasErrors(request.getClientUUID()))
		{
			logger.error(request.getLoggerInfo() +" : (" + request.getClientUUID() + ") has generated some errors");
		}
		for (CdError error : getErrors(request.getClientUUID()))
		{
			logger.error("  - " + error.asFullMessage(CdLoggingBabylonService.INSTANCE));
		}

		return completionState;
	}

	/**
	 * Works in two phases. It first waits up to waitS seconds for busy requests on the schema to
	 * finish. If any remain, it cancels them with the "schema load" tag and waits up to cancelS
	 * more seconds; if some are still busy, it throws LOAD_SCHEMA_CANCEL_REQUEST_TIMEOUT. For
	 * example, waitS=10 and cancelS=5 block for about 15 seconds at most.
	 */
	public void syncForSchemaLoad(IOlapContext context, Logger logger, String requestUuid, String schema, int waitS, int cancelS)
	{
		int busyRequestCount = waitForAllBusyRequests(logger, context, schema, requestUuid, waitS);
		if (busyRequestCount > 0)
		{
			cancelAllBusyRequests(logger, schema, requestUuid);
			
			busyRequestCount = waitForAllBusyRequests(logger, context, schema, requestUuid, cancelS);
			if (busyRequestCount > 0)
			{
				logger.error("[tasks] schema [" + schema + "] sync. load wait on error : could not cancel " + busyRequestCount + " request(s)");
				
				throw new OlapBuilderErrorException(OlapBuilderErrorCode.LOAD_SCHEMA_CANCEL_REQUEST_TIMEOUT);
			}
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("[tasks] schema [" + schema + "] sync. load wait completed [cancelling:" + context.isCancelling() + "]");
		}
	}

	/**
	 * Polls once per second and takes globalLOCK only inside each count, never across the sleep.
	 * It stops when the context is cancelling, no request is busy, or the deadline passes. The
	 * deadline is checked before sleeping, so it can be overshot by up to one second. For example,
	 * timeoutS=3 sets endMS to now+3000 and allows about three sleeps.
	 */
	private int waitForAllBusyRequests(Logger logger, IOlapContext context, String schema, String requestUuid, int timeoutS)
	{
		int busyRequestCount = busyRequestCount(schema, requestUuid);
		if (logger.isDebugEnabled())
		{
			logger.debug("[tasks] schema [" + schema + "] sync. load is waiting for " + timeoutS + " seconds : " + busyRequestCount + " request(s)");
		}
		if (busyRequestCount <= 0)
		{
			return 0;
		}
		
		long endMS = System.currentTimeMillis() + (timeoutS * 1000);
		try
		{
			while (!context.isCancelling() && busyRequestCount > 0 && System.currentTimeMillis() < endMS)
			{
				Thread.sleep(1000);
				busyRequestCount = busyRequestCount(schema, requestUuid);
			}
			
			// Re-read after the loop, so the returned count reflects the moment of return,
			// including when the loop was skipped because the context was cancelling.
			busyRequestCount = busyRequestCount(schema, requestUuid);
			if (logger.isDebugEnabled())
			{
				logger.debug("[tasks] schema [" + schema + "] sync. load waiting done [request-count:" + busyRequestCount + "] [cancelling:" + context.isCancelling() + "]");
			}
			return busyRequestCount;
		}
		catch (InterruptedException ex)
		{
			// An interrupt reports 0 busy requests, so syncForSchemaLoad skips the cancel phase
			// and returns normally.
			logger.warn("[tasks] schema [" + schema + "] sync. load (waiting) interrupted");
			return 0;
		}
	}

	/**
	 * Cancels with the "schema load" tag. Unlike the other cancel paths, it does not cascade to
	 * print-job dependents.
	 */
	private void cancelAllBusyRequests(Logger logger, String schema, String requestUuid)
	{
		List<IcCubeRequestStatus> requests = busyRequests(schema, requestUuid);
		if (requests != null)
		{
			for (IcCubeRequestStatus request : requests)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("[tasks] schema [" + schema + "] sync. load is cancelling the request [" + request.getRequestUUID() + "]");
				}
				request.cancel("schema load");
			}
		}
	}

	/**
	 * Locks briefly so the polling loop never holds globalLOCK while sleeping.
	 */
	private int busyRequestCount(String schema, String requestUuid)
	{
		synchronized (globalLOCK)
		{
			return activeRequests.busyRequestCount(schema, requestUuid);
		}
	}

	private List<IcCubeRequestStatus> busyRequests(String schema, String requestUuid)
	{
		synchronized (globalLOCK)
		{
			return activeRequests.busyRequests(schema, requestUuid);
		}
	}
	
	/**
	 * A reported -1 is mapped to 0 so it leaves the time totals unchanged.
	 */
	private long getElapsedTimeMs(IcCubeRequestStatus status)
	{
		long elapsedTimeMs = status.getElapsedTimeMs();
		return elapsedTimeMs != -1 ? elapsedTimeMs : 0;
	}

	/**
	 * Looks in the active requests first and then in the archived history. Requests found in
	 * neither report no errors.
	 */
	public boolean hasErrors(String requestUuid)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getRequestStatus(requestUuid);
			if (status == null)
			{
				return false;
			}
			return status.hasErrors();
		}
	}

	/**
	 * An unknown UUID gives an empty list rather than null, so callers can iterate directly.
	 */
	public List<CdError> getErrors(String uuid)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getRequestStatus(uuid);
			if (status == null)
			{
				return Collections.emptyList();
			}
			return status.getAllErrors();
		}
	}

	public List<CdError> getBackupErrors(String uuid)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getRequestStatus(uuid);
			if (status == null)
			{
				return Collections.emptyList();
			}
			return status.getAllBackupErrors();
		}
	}
	
	/**
	 * Public lookup restricted to active requests that returns the status wrapped in
	 * IcCubeActiveRequestStatus, or null; the raw status stays with the private helper below.
	 */
	public @Nullable IcCubeActiveRequestStatus getActiveRequestStatus_(String requestUuid)
	{
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = activeRequests.getRequest(requestUuid);
			return status != null ? new IcCubeActiveRequestStatus(status) : null;
		}
	}
	
	/**
	 * Raw lookup used by nearly every method here. Callers usually already hold globalLOCK, and
	 * re-entering the lock is harmless.
	 */
	private @Nullable IcCubeRequestStatus getActiveRequestStatus(String requestUuid)
	{
		synchronized (globalLOCK)
		{
			return activeRequests.getRequest(requestUuid);
		}
	}
	
	/**
	 * Both null and an empty list mean no match; callers only test for null and otherwise iterate.
	 */
	private @Nullable List<IcCubeRequestStatus> getActiveGviRequestStatus(
			String cancelUUID,
			String sessionUUID,
			long timestamp,
			String windowUid,
			@Nullable String widgetUid)
	{
		synchronized (globalLOCK)
		{
			List<IcCubeRequestStatus> reqs = activeRequests.getGviRequests(cancelUUID, sessionUUID, timestamp, windowUid, widgetUid);
			if (reqs == null || reqs.isEmpty())
			{
				return reqs;
			}
			return reqs;
		}
	}
	
	private @Nullable List<IcCubeRequestStatus> getActiveAutoCancelGviRequestStatus(
			String cancelUUID,
			String sessionUUID,
			long timestamp,
			String windowUid,
			String widgetUid)
	{
		synchronized (globalLOCK)
		{
			return activeRequests.getAutoCancelGviRequests(cancelUUID, sessionUUID, timestamp, windowUid, widgetUid);
		}
	}
	
	/**
	 * Keyed by the request's client UUID. Throwing enforces the precondition that
	 * onRequestReceived registered the request and that completion has not yet removed it.
	 */
	private IcCubeRequestStatus getExistingActiveRequestStatus(IcCubeRequest request)
	{
		String clientUUID = request.getClientUUID();
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = getActiveRequestStatus(clientUUID);
			if (status == null)
			{
				throw new CdProgrammingException("internal error: missing request [" + clientUUID + "] status");
			}
			return status;
		}
	}
	
	/**
	 * Checks the active manager first, then each history bucket, and stops at the first bucket
	 * that knows the UUID. A null UUID returns null without locking.
	 */
	public @Nullable IcCubeRequestStatus getRequestStatus(@Nullable String requestUuid)
	{
		if (requestUuid == null)
		{
			return null;
		}
		
		synchronized (globalLOCK)
		{
			IcCubeRequestStatus status = activeRequests.getRequest(requestUuid);
			if (status == null)
			{
				for (IcCubeRequestStatuses completed : completedRequestsByType.values())
				{
					status = completed.getRequestStatus(requestUuid);
					if (status != null)
					{
						break;
					}
				}
			}
			return status;
		}
	}
	
	/**
	 * A null job UUID returns null, which is what lets cancelPrintingJobRequests be called for
	 * statuses without a printing job.
	 */
	public @Nullable List<IcCubeRequestStatus> getActiveDependentRequestStatus(@Nullable String printingJobUUID)
	{
		if (printingJobUUID == null)
		{
			return null;
		}
		synchronized (globalLOCK)
		{
			return activeRequests.getDependentRequests(printingJobUUID);
		}
	}
	
	public @Nullable String getOneActiveRequestUuid__()
	{
		synchronized (globalLOCK)
		{
			return activeRequests.getOneActiveRequestUuid__();
		}
	}

	public int getActiveRequestCount(@Nullable String excludeUUID)
	{
		synchronized (globalLOCK)
		{
			return activeRequests.size(excludeUUID);
		}
	}
	
	/**
	 * Tenants are compared with Objects.equals, so a null tenant matches only requests whose
	 * tenant is also null.
	 */
	public List<IcCubeRequestStatus> getAllActiveLoadingSchemaRequestStatus(@Nullable OlapTenant tenant)
	{
		synchronized (globalLOCK)
		{
			List<IcCubeRequestStatus> statuses = new ArrayList<>();
			Collection<IcCubeRequestStatus> requests = activeRequests.status();
			for (IcCubeRequestStatus request : requests)
			{
				if (request.isLoadSchema() && Objects.equals(tenant, request.getUserTenant()))
				{
					statuses.add(request);
				}
			}
			return statuses;
		}
	}
	
	/**
	 * Builds a new list, so sorting does not reorder the manager's collection. The comparator puts
	 * o2 before o1, which sorts newest start date first.
	 */
	public List<IcCubeRequestStatus> getAllSortedActiveRequestStatus(@Nullable String excludeUUID)
	{
		synchronized (globalLOCK)
		{
			List<IcCubeRequestStatus> statuses = new ArrayList<>();
			Collection<IcCubeRequestStatus> requests = activeRequests.status();
			for (IcCubeRequestStatus request : requests)
			{
				if (excludeUUID != null && excludeUUID.equals(request.getRequestUUID()))
				{
					continue;
				}
				statuses.add(request);
			}
			Collections.sort(statuses, (o1, o2) -> o2.getStartDate().compareTo(o1.getStartDate()));
			return statuses;
		}
	}
	
	/**
	 * Gathers every UI-monitored bucket into one list, sorted newest start date first.
	 */
	public List<IcCubeRequestStatus> getAllSortedCompletedRequestStatus()
	{
		synchronized (globalLOCK)
		{
			List<IcCubeRequestStatus> statuses = new ArrayList<>();
			for (IcCubeRequestStatuses completed : completedRequestsByType.values())
			{
				if (completed.isUiMonitored())
				{
					statuses.addAll(completed.getAllStatus());
				}
			}
			Collections.sort(statuses, (o1, o2) -> o2.getStartDate().compareTo(o1.getStartDate()));
			return statuses;
		}
	}

	/**
	 * Takes each bucket's latest completed status for the factory, sorts them by completion date
	 * ascending and picks the last one, the most recent. For example, buckets whose picks
	 * completed at t=5 and t=9 yield the t=9 status. Only that status's errors for the factory are
	 * read, so if it has none, the result is null even when an older one had errors.
	 */
	public @Nullable LatestErrors getLatestErrorsForSchemaDefFactory(File schemaFactory)
	{
		synchronized (globalLOCK)
		{
			List<IcCubeRequestStatus> latestStatusesWithErrors = new ArrayList<>();
			for (IcCubeRequestStatuses terminated : completedRequestsByType.values())
			{
				IcCubeRequestStatus latest = terminated.getLatestStatusForCompletedRequests(schemaFactory);
				if (latest != null)
				{
					latestStatusesWithErrors.add(latest);
				}
			}

			if (latestStatusesWithErrors.isEmpty())
			{
				return null;
			}
			
			Collections.sort(latestStatusesWithErrors, new Comparator<IcCubeRequestStatus>()
			{
				@Override
				public int compare(IcCubeRequestStatus o1, IcCubeRequestStatus o2)
				{
					return o1.getCompletionDate().compareTo(o2.getCompletionDate());
				}
			});
			
			IcCubeRequestStatus latest = latestStatusesWithErrors.get(latestStatusesWithErrors.size() - 1);
			List<CdError> errors = latest.getAllErrors(schemaFactory);
			if (errors == null || errors.isEmpty())
			{
				return null;
			}
			// The status was selected by completion date, but the result carries its start date.
			return new LatestErrors(latest.getStartDate(), errors);
		}
	}

	public List<CdError> getErrorForActiveRequestForSchemaDefFactory(File schemaFactory)
	{
		synchronized (globalLOCK)
		{
			// Only active requests are searched here; completed ones go through
			// getLatestErrorsForSchemaDefFactory.
			return activeRequests.getErrorsForSchemaDefFactory(schemaFactory);
		}
	}
	
	/**
	 * Works for active or archived requests. Any exception while building the stats is logged as a
	 * warning and turned into null, so the caller cannot tell failure from an unknown UUID.
	 */
	public @Nullable OlapSchemaTableStats createTableStats(String requestUuid)
	{
		synchronized (globalLOCK)
		{
			try
			{
				IcCubeRequestStatus status = getRequestStatus(requestUuid);
				if (status == null)
				{
					return null;
				}
				return status.createTableStats();
			}
			catch (Exception ex)
			{
				OlapLoggers.BUILDER.warn("[stats] Could not create the table stats", ex);
				return null;
			}
		}
	}
	
	/**
	 * Counter getters read the atomics without globalLOCK. A completion in progress may not yet be
	 * reflected, and paired values such as a count and its time can be read between updates.
	 */
	public long getUxRequestCount()
	{
		return uxRequestCount.get();
	}

	public long getGwtRequestCount()
	{
		return gwtRequestCount.get();
	}

	public long getGviRequestCount()
	{
		return gviRequestCount.get();
	}

	public long getXmlaRequestCount()
	{
		return xmlaRequestCount.get();
	}

	public long getOtherRequestCount()
	{
		return otherRequestCount.get();
	}

	public long getTotalLoadRequestCount()
	{
		return totalLoadRequestCount.get();
	}

	public long getTotalMdxRequestCount()
	{
		return totalMdxRequestCount.get();
	}

	public long getTotalOtherRequestCount()
	{
		return totalOtherRequestCount.get();
	}

	public long getTotalLoadRequestTime()
	{
		return totalLoadRequestTime.get();
	}

	public long getTotalMdxRequestTime()
	{
		return totalMdxRequestTime.get();
	}

	public long getTotalOtherRequestTime()
	{
		return totalOtherRequestTime.get();
	}

	/**
	 * Immutable pair of a request start date and the errors found for a schema definition factory.
	 * Its constructor is package-private, so outside the package it can only be read.
	 */
	public static class LatestErrors
	{
		private final Date startDate;
		private final List<CdError> errors;

		LatestErrors(Date startDate, List<CdError> errors)
		{
			this.startDate = startDate;
			this.errors = errors;
		}
		
		public Date getStartDate()
		{
			return startDate;
		}
		
		public List<CdError> getErrors()
		{
			return errors;
		}
	}
}
