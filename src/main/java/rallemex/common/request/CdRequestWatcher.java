/*
 * Tracks each HTTP connection's request through servlet, payload and schema-token phases, then
 * writes completed requests in batches, annotated with the JVM garbage collections that touched
 * them. Caller threads report lifecycle events, which update a per-connection map of in-flight
 * requests and, on HTTP completion, a shared buffer of finished requests. GC notifications, batch
 * hand-offs and a fixed-rate periodic pass all run on one scheduled thread, which writes each GC
 * event and then writes a batch once late GC events can no longer be expected for it. Call start
 * before events matter and shutdown once. Any internal error sets a flag that stops all further
 * tracking and writing of requests and GC events.
 */
package rallemex.common.request;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;

import org.apache.log4j.Logger;

public class CdRequestWatcher {

    /**
     * Separate logger categories let connection, GC and periodic diagnostics be enabled
     * independently of the main watcher log.
     */
    public static final Logger LOGGER = Logger.getLogger("icCube.request.watcher");
    public static final Logger LOGGER_CONNECTION = Logger.getLogger("icCube.request.watcher.connection");
    public static final Logger LOGGER_GC = Logger.getLogger("icCube.request.watcher.gc");
    public static final Logger LOGGER_PERIODIC = Logger.getLogger("icCube.request.watcher.periodic");

    /**
     * Each default applies when the matching ic3.request.watcher.* system property is missing or
     * cannot be parsed as an int.
     */
    public static final int DEFAULT_COMPLETED_REQUEST_BATCH_SIZE = 1024;
    public static final int DEFAULT_PERIODIC_PROCESSING_SEC = 5;
    public static final int DEFAULT_COMPLETED_REQUEST_BATCH_PROCESSING_DELAY_SEC = 30;

    private final int completedRequestBatchSize;
    private final int periodicProcessingSec;
    private final int completedRequestBatchProcessingDelaySec;

    /**
     * Epoch milliseconds of JVM start, needed because GC notifications report times relative to
     * JVM start.
     */
    private final long jvmStartTimeMS;

    /**
     * Collector beans that already have a listener, so repeated registration passes never add a
     * second listener to the same bean.
     */
    private final List<GarbageCollectorMXBean> gcBeans = new ArrayList<>();

    /**
     * A single-thread pool, so periodic, GC-event and batch tasks never run concurrently and the
     * batch list and GC timeline need no lock.
     */
    private final ScheduledExecutorService service;
    private final CdRequestWatcherOutputWriter resultWriter;

    /**
     * Both flags are volatile because caller threads, GC notification threads and the service
     * thread all read them; either one makes the event handlers return immediately.
     */
    private volatile boolean shutdownRequested;
    private volatile boolean onError;

    private final CdMajorGcEventTimeLine gcTimeLine = new CdMajorGcEventTimeLine();

    /**
     * In-flight request per connection id, guarded by synchronizing on the map itself because many
     * caller threads update it.
     */
    private final Map<Long, CdRequest> currentConnectionRequests = new HashMap<Long, CdRequest>();

    /**
     * Guards both the reference and the contents of currentCompletedRequests, since the buffer is
     * swapped out for a fresh one while other threads keep adding.
     */
    private final Object currentCompletedRequestsLOCK = new Object();
    private CdRequestBuffer currentCompletedRequests = new CdRequestBuffer();

    /**
     * Batches waiting for late GC events; touched only from tasks on the single service thread.
     */
    private List<CdRequestBuffer> completedRequestBatches = new ArrayList<>();

    public CdRequestWatcher() {

        this.completedRequestBatchSize = asInt("completedRequestBatchSize", DEFAULT_COMPLETED_REQUEST_BATCH_SIZE);
        this.periodicProcessingSec = asInt("periodicProcessingSec", DEFAULT_PERIODIC_PROCESSING_SEC);
        this.completedRequestBatchProcessingDelaySec = asInt("completedRequestBatchProcessingDelaySec", DEFAULT_COMPLETED_REQUEST_BATCH_PROCESSING_DELAY_SEC);

        this.service = Executors.newScheduledThreadPool(1);

        String output = System.getProperty("ic3.request.watcher.output", "/tmp/req-watcher");

        this.jvmStartTimeMS = ManagementFactory.getRuntimeMXBean().getStartTime();

        // The JVM start time, formatted as day-month-year and time, becomes the run id given to
        // the output writer.
        String runId = new java.text.SimpleDateFormat("dd-MM-yy HH:mm:ss").format(this.jvmStartTimeMS);
        this.resultWriter = new CdRequestWatcherOutputWriter(this, runId, output);
    }

    /**
     * Any RuntimeException, including NumberFormatException from a value such as "abc", falls back
     * to the default, so a bad property never stops construction.
     */
    private static int asInt(String property, int defaultValue) {
        try {
            String str = System.getProperty("ic3.request.watcher." + property);
            if (str == null) {
                return defaultValue;
            }
            return Integer.parseInt(str);
        } catch (RuntimeException ex) {
            return defaultValue;
        }
    }
    /**
     * After shutdown this does nothing; otherwise it attaches GC listeners and schedules the
     * periodic pass one second later, then every periodicProcessingSec seconds.
     */
    public void start() {

        if (this.shutdownRequested) {
            return;
        }

        this.registerGcBeanListeners();

        this.service.scheduleAtFixedRate( new Runnable() {
            @Override
            public void run() {
                CdRequestWatcher.this.performPeriodicProcessing();
            }
        }, 1, periodicProcessingSec, TimeUnit.SECONDS);
    }

    /**
     * A second call returns at once, so the final flush and writer shutdown happen only once.
     */
    public void shutdown() {
        if (this.shutdownRequested) {
            return;
        }

        // Set first so the final periodic pass below treats every pending batch as ready and so
        // new events are ignored from now on.
        this.shutdownRequested = true;

        LOGGER.info("[watcher] shutdown requested");

        try {
            // This last pass flushes the partial buffer and all deferred batches; service.shutdown
            // still lets already queued tasks run, but the fixed-rate schedule stops by default
            // executor policy.
            service.submit(new Runnable() {
                @Override public void run() { CdRequestWatcher.this.performPeriodicProcessing(); }
            });
            service.shutdown();
            // Waits at most one hour for queued work; the writer is shut down only after this
            // wait, whether or not it completed.
            service.awaitTermination(1, TimeUnit.HOURS);
            LOGGER.info("[watcher] underlying service shutdown complete");
        } catch (InterruptedException ex) {
            LOGGER.info("[watcher] underlying service shutdown interrupted", ex);
        }

        this.resultWriter.shutdown();

        LOGGER.info("[watcher] shutdown complete");
    }

    /**
     * Sets the flag before writing, so every later event and processing task is skipped; the error
     * is recorded with the current wall-clock time.
     */
    public void onError(final String error) {
        this.onError = true;
        this.resultWriter.writeError(System.currentTimeMillis(), error);
    }

    /**
     * Only stops processing; unlike onError it writes no error record.
     */
    public void onOutputWriterError() {
        this.onError = true;
    }

    public void onGarbageCollectorNotification(Notification notification) {

        if (shutdownRequested || onError) {
            return;
        }
        try {
            Object o = notification.getUserData();
            if (o instanceof CompositeDataSupport) {
                CompositeDataSupport data = (CompositeDataSupport)o;

                // Keys read here follow the JDK garbage collection notification layout carried in
                // the user data.
                String gcName = (String)data.get("gcName"); //  young generation collector
                String gcAction = (String)data.get("gcAction"); //  end of minor GC
                String gcCause = (String)data.get("gcCause"); //  Allocation Failure

                CompositeDataSupport gcInfo = (CompositeDataSupport)data.get("gcInfo");

                // Collector times are relative to JVM start; e.g. a JVM started at 1,000,000 ms
                // and a gcInfo start of 250 give an epoch start of 1,000,250.
                long startTime = (long)gcInfo.get("startTime") + this.jvmStartTimeMS;
                long endTime = (long)gcInfo.get("endTime") + this.jvmStartTimeMS;

                final CdGcEvent gc = CdGcEvent.create(gcName, gcAction, gcCause, startTime, endTime);

                // Writing and timeline updates are handed to the service thread so the
                // notification thread only builds the event and the GC timeline is touched by one
                // thread.
                service.schedule(new Runnable() {
                    @Override
                    public void run() {
                        CdRequestWatcher.this.performGcEventProcessing(gc);
                    }
                }, 0, TimeUnit.NANOSECONDS);
            }
        } catch (Throwable ex) {
            LOGGER.error("[watcher] unexpected GC notification processing " + notification.toString(), ex);
            this.onError("unexpected GC notification processing: check the logs");
        }
    }

    /**
     * A new connection id must not have a tracked request; a leftover one is removed and reported
     * as an internal error.
     */
    public void onHttpConnectionCreated(Long connectionId) {

        if (shutdownRequested || onError) {
            return;
        }

        synchronized (currentConnectionRequests) {
            CdRequest currentRequest = this.currentConnectionRequests.remove(connectionId);
            if (currentRequest != null) {
                LOGGER.error("[watcher] internal error : existing HTTP ongoing request for newly created connection " + connectionId);
                this.onError("internal error : existing HTTP ongoing request for newly created connection " + connectionId);
            }
        }
    }

    public void onHttpConnectionOpened(Long connectionId) {

        if (shutdownRequested || onError) {
            return;
        }

        synchronized (currentConnectionRequests) {
            CdRequest currentRequest = this.currentConnectionRequests.remove(connectionId);
            if (currentRequest != null) {
                LOGGER.error("[watcher] internal error : existing HTTP ongoing request for newly opened connection " + connectionId);
                this.onError("internal error : existing HTTP ongoing request for newly opened connection " + connectionId);
            }
        }
    }

    /**
     * Closing a connection drops any unfinished request silently; it is never written.
     */
    public void onHttpConnectionClosed(Long connectionId) {

        if (shutdownRequested || onError) {
            return;
        }

        synchronized (currentConnectionRequests) {
            currentConnectionRequests.remove(connectionId);
        }
    }

    /**
     * The caller supplies the HTTP start time and the end is taken now; the request leaves the map
     * and enters the completed buffer.
     */
    public void onHttpCompleted(Long connectionId, long timestamp) {

        if (shutdownRequested || onError) {
            return;
        }

        long httpStart = timestamp;
        long httpEnd = System.currentTimeMillis();

        CdRequest currentRequest;

        synchronized (currentConnectionRequests) {
            currentRequest = currentConnectionRequests.remove(connectionId);
        }

        // If no servlet start was seen for this connection, a request holding only the HTTP timing
        // is still recorded.
        if (currentRequest == null) {
            currentRequest = new CdRequest(this, connectionId);
        }

        currentRequest.onHttpCompleted(httpStart, httpEnd);

        this.onRequestCompleted(connectionId, currentRequest);
    }

    /**
     * This is the only place a request is put into the map; a request already tracked for the
     * connection is reported and left unchanged.
     */
    public void onServletStarted(Long connectionId, String requestCategory) {

        if (shutdownRequested || onError) {
            return;
        }

        long timestamp = System.currentTimeMillis();
        synchronized (currentConnectionRequests) {
            CdRequest currentRequest = currentConnectionRequests.get(connectionId);
            if (currentRequest == null) {
                currentRequest = new CdRequest(this, connectionId);
                currentRequest.onServletStarted(requestCategory, timestamp);
                currentConnectionRequests.put(connectionId, currentRequest);
            } else {
                LOGGER.error("[watcher] internal error : existing HTTP request for " + requestCategory + " request for connection " + connectionId);
                this.onError("internal error : internal error : existing HTTP request for " + requestCategory + " request for connection " + connectionId);
            }
        }
    }

    /**
     * Servlet completion only stamps the request; it stays in the map until HTTP completion
     * removes it.
     */
    public void onServletCompleted(Long connectionId, String requestCategory) {

        if (shutdownRequested || onError) {
            return;
        }

        long timestamp = System.currentTimeMillis();
        synchronized (currentConnectionRequests) {
            CdRequest currentRequest = currentConnectionRequests.get(connectionId);
            if (currentRequest != null) {
                currentRequest.onServletCompleted(timestamp);
            } else {
                LOGGER.error("[watcher] internal error : existing HTTP request for " + requestCategory + " request for connection " + connectionId);
                this.onError("internal error : internal error : existing HTTP request for " + requestCategory + " request for connection " + connectionId);
            }
        }
    }

    public void onLoadSchemaStarted(Long connectionId) {
        this.onPayloadStarted(connectionId, "LOAD SCHEMA");
    }

    public void onLoadSchemaCompleted(Long connectionId) {
        this.onPayloadCompleted(connectionId, "LOAD SCHEMA");
    }

    /**
     * Adds a schema-token duration to the tracked request; no request for the connection is an
     * internal error.
     */
    public void onLoadSchemaToken(Long connectionId, long duration) {

        if (shutdownRequested || onError) {
            return;
        }

        synchronized (currentConnectionRequests) {
            CdRequest currentRequest = currentConnectionRequests.get(connectionId);
            if (currentRequest != null) {
                currentRequest.onLoadSchemaToken(duration);
            } else {
                LOGGER.error("[watcher] internal error : existing HTTP request for LOAD SCHEMA TOKEN request for connection " + connectionId);
                this.onError("internal error : internal error : existing HTTP request for LOAD SCHEMA TOKEN request for connection " + connectionId);
            }
        }
    }

    public void onMdxStarted(Long connectionId, String requestType) {
        this.onPayloadStarted(connectionId, requestType);
    }

    public void onMdxCompleted(Long connectionId, String requestType) {
        this.onPayloadCompleted(connectionId, requestType);
    }

    public void onXmlaStarted(Long connectionId, String requestType) {
        this.onPayloadStarted(connectionId, requestType);
    }

    public void onXmlaCompleted(Long connectionId, String requestType) {
        this.onPayloadCompleted(connectionId, requestType);
    }

    /**
     * Shared by the schema, MDX and XMLA start events, which differ only in the request type label
     * recorded.
     */
    private void onPayloadStarted(Long connectionId, String requestType) {

        if (shutdownRequested || onError) {
            return;
        }

        long timestamp = System.currentTimeMillis();
        synchronized (currentConnectionRequests) {
            CdRequest currentRequest = currentConnectionRequests.get(connectionId);
            if (currentRequest != null) {
                currentRequest.onPayloadStarted(requestType, timestamp);
            } else {
                LOGGER.error("[watcher] internal error : existing HTTP request for " + requestType + " request for connection " + connectionId);
                this.onError("internal error : internal error : existing HTTP request for " + requestType + " request for connection " + connectionId);
            }
        }
    }

    private void onPayloadCompleted(Long connectionId, String requestType) {

        if (shutdownRequested || onError) {
            return;
        }

        long timestamp = System.currentTimeMillis();
        synchronized (currentConnectionRequests) {
            CdRequest currentRequest = currentConnectionRequests.get(connectionId);
            if (currentRequest != null) {
                currentRequest.onPayloadCompleted(timestamp);
            } else {
                LOGGER.error("[watcher] internal error : existing HTTP request for " + requestType + " request for connection " + connectionId);
                this.onError("internal error : internal error : existing HTTP request for " + requestType + " request for connection " + connectionId);
            }
        }
    }

    /**
     * Adding and swapping happen under the lock, but scheduling happens outside it so callers are
     * not blocked on the executor.
     */
    private void onRequestCompleted(Long connectionId, CdRequest request) {

        CdRequestBuffer requests = null;

        synchronized (this.currentCompletedRequestsLOCK) {
            this.currentCompletedRequests.add(request);

            // With the default size 1024, the 1024th completed request hands the whole buffer off
            // and later requests go into a new one.
            if (this.currentCompletedRequests.size() >= this.completedRequestBatchSize) {
                requests = this.currentCompletedRequests;
                this.currentCompletedRequests = new CdRequestBuffer();
            }
        }

        if (requests != null) {
            final CdRequestBuffer myRequests = requests;
            try {
                // The full batch is processed on the service thread after 100 ms; a rejected
                // schedule, e.g. after the executor stopped, disables the watcher.
                service.schedule(new Runnable() {
                    @Override
                    public void run() {
                        CdRequestWatcher.this.performRequestBatchProcessing(myRequests);
                    }
                }, 100, TimeUnit.MILLISECONDS);
            } catch (Throwable ex) {
                LOGGER.error("[watcher] unexpected request completed processing error for connection " + connectionId, ex);
                this.onError("unexpected request completed processing error for connection " + connectionId);
            }
        }
    }

    /**
     * Runs at start and on each periodic pass before shutdown, so collector beans that appear
     * later also get a listener; beans that are not NotificationEmitter are skipped.
     */
    private void registerGcBeanListeners() {

        List<GarbageCollectorMXBean> beans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean bean : beans) {
            if (bean instanceof NotificationEmitter) {
                if (!this.gcBeans.contains(bean)) {
                    NotificationEmitter emitter = (NotificationEmitter) bean;

                    ObjectName objectName = bean.getObjectName();
                    String[] pools = bean.getMemoryPoolNames();

                    LOGGER_GC.info("[watcher] Registering GC MXBean : " + objectName.getCanonicalName() + " : " + Arrays.toString(pools));

                    // Null filter and handback mean every notification from the bean is forwarded.
                    emitter.addNotificationListener(new NotificationListener() {
                        @Override
                        public void handleNotification(Notification notification, Object handback) {
                            CdRequestWatcher.this.onGarbageCollectorNotification(notification);
                        }
                    }, null, null);

                    this.gcBeans.add(bean);
                }
            }
        }
    }

    /**
     * The event is written first and then added to the timeline that later batches use to annotate
     * requests.
     */
    private void performGcEventProcessing(CdGcEvent gc) {

        if (onError) {
            return;
        }

        try {
            if (LOGGER_GC.isDebugEnabled()) {
                LOGGER_GC.debug("[watcher] GC " + gc.toString());
            }
            this.resultWriter.writeGcEvent(gc);

            this.gcTimeLine.registerMajorGcEvent(gc);
        } catch (Throwable ex) {
            LOGGER.error("[watcher] unexpected GC event processing", ex);
            this.onError("unexpected GC event processing");
        }
    }

    /**
     * A batch whose GC window is still open is parked in completedRequestBatches for the periodic
     * pass to retry.
     */
    private void performRequestBatchProcessing(CdRequestBuffer requests) {

        if (onError) {
            return;
        }

        try {
            long now = System.currentTimeMillis();

            if (!this.doRequestBatchProcessing(now, requests)) {
                this.completedRequestBatches.add(requests);
            }
        } catch (Throwable ex) {
            LOGGER.error("[watcher] unexpected request batch processing error", ex);
            this.onError("unexpected request batch processing error : check the logs");
        }
    }

    private void performPeriodicProcessing() {

        if (onError) {
            return;
        }

        // Debug snapshot before the pass: tracked connections, deferred batches, total pending
        // requests with the current buffer count in parentheses, timeline size and watched beans.
        if (LOGGER_PERIODIC.isDebugEnabled()) {
            int requestCount = currentCompletedRequests.size();
            for (CdRequestBuffer batch : this.completedRequestBatches) {
                requestCount += batch.size();
            }

            int connectionCount;
            synchronized (currentConnectionRequests) {
                connectionCount = currentConnectionRequests.size();
            }
            LOGGER_PERIODIC.debug("[watcher] periodic [S] [current : " + connectionCount + " ] [batch : " + this.completedRequestBatches.size() + " ] [request : " + requestCount + " ( " + this.currentCompletedRequests.size() +" ) ] [gc-event : " + this.gcTimeLine.size() + " ] [gc : " + this.gcBeans.size() + "]");
        }

        long now = System.currentTimeMillis();

        // Gives the GC timeline the current time so it can discard events based on it.
        this.gcTimeLine.trim(now);

        if (!shutdownRequested) {
            this.registerGcBeanListeners();
        }

        // Moving the partial buffer into the batch list means requests are written even when fewer
        // than completedRequestBatchSize arrive.
        synchronized (this.currentCompletedRequestsLOCK) {
            if (!this.currentCompletedRequests.isEmpty()) {
                this.completedRequestBatches.add(this.currentCompletedRequests);
                this.currentCompletedRequests = new CdRequestBuffer();
            }
        }

        if (!this.completedRequestBatches.isEmpty()) {
            try {
                List<CdRequestBuffer> reschedule = null;
                // Batches that are not yet ready keep their order in a new list; processed ones
                // are dropped by replacing the list.
                for (CdRequestBuffer batch : this.completedRequestBatches) {
                    if (!this.doRequestBatchProcessing(now, batch)) {
                        if (reschedule == null) {
                            reschedule = new ArrayList<>();
                        }
                        reschedule.add(batch);
                    }
                }
                if (reschedule != null) {
                    this.completedRequestBatches = reschedule;
                } else {
                    this.completedRequestBatches = new ArrayList<>();
                }
            } catch (Throwable ex) {
                LOGGER.error("[watcher] unexpected periodic processing error", ex);
                this.onError("unexpected periodic processing error : check the logs");
            }
        }

        // Same snapshot after the pass, marked [E], so the two lines show what the pass wrote or
        // deferred.
        if (LOGGER_PERIODIC.isDebugEnabled()) {
            int requestCount = currentCompletedRequests.size();
            for (CdRequestBuffer batch : this.completedRequestBatches) {
                requestCount += batch.size();
            }

            int connectionCount;
            synchronized (currentConnectionRequests) {
                connectionCount = currentConnectionRequests.size();
            }
            LOGGER_PERIODIC.debug("[watcher] periodic [E] [current : " + connectionCount + " ] [batch : " + this.completedRequestBatches.size() + " ] [request : " + requestCount + " ( " + this.currentCompletedRequests.size() +" ) ] [gc-event : " + this.gcTimeLine.size() + " ] [gc : " + this.gcBeans.size() + "]");
        }
    }

    /**
     * Returns false when the batch must wait and true once its requests have been annotated and
     * written.
     */
    private boolean doRequestBatchProcessing(long now, CdRequestBuffer requests) {

        // May the GC event end after the batch as processed.
        // Requests in a batch may be for the same connection
        // A connection may eventually register its end time before the GC event end time

        // delay
        long endTimeMS = requests.getEndTimeMS();

        // A batch waits only if all three hold: no shutdown, it ends after the last known GC end,
        // and it ended within the delay window. E.g. now 100,000 ms with 30 s delay gives 70,000;
        // a batch ending at 80,000 with last GC end 60,000 waits, but is written if the last GC
        // ends at 85,000 or the batch ended at 65,000.
        if (!shutdownRequested &&
                endTimeMS > this.gcTimeLine.getLastGcEventEndTimeMS() &&
                endTimeMS >= now - this.completedRequestBatchProcessingDelaySec*1000) {
            return false;
        }

        for (int ii = 0; ii < requests.size(); ++ii) {
            CdRequest request = requests.get(ii);
            // Each request gets whatever GC events the timeline matches to it, so this must run
            // after the wait above and before writing.
            this.gcTimeLine.attachMajorGcEventToRequest(request);
        }

        this.resultWriter.writeRequests(requests);

        return true;
    }
}
