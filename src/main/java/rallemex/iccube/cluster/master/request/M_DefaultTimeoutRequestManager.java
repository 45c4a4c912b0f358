/*
 * Watches registered requests on a fixed period and cancels those the attached status manager
 * reports as timed out. addRequest registers a request by client UUID when it has MDX for the
 * cancel report or is monitored for timeout, and removeRequest drops it. A single scheduled thread
 * runs TimeRequestLogic every periodS seconds. It logs counts grouped by timeout key, then asks
 * the status manager whether each entry timed out, cancelling it through the manager and
 * untracking it if so. Each entry captures the status manager attached at add time, so attach is
 * expected before adding.
 */
package rallemex.iccube.cluster.master.request;

import rallemex.iccube.common.executor.OlapThreadFactory;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.request.IcCubeRequest;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class M_DefaultTimeoutRequestManager extends M_TimeoutRequestManager {

    /**
     * Single-thread scheduler for the periodic check; shutdownNow stops it for good.
     */
    private final ScheduledExecutorService executor;
    /**
     * Tracked requests keyed by client UUID; a repeated UUID replaces the earlier entry.
     */
    private final ConcurrentHashMap<String, RequestInfo> activeRequests;
    /**
     * Volatile so the scheduler thread and callers see shutdownNow's flag without locking.
     */
    private volatile boolean shutdown;

    public M_DefaultTimeoutRequestManager(final int periodS) {
        this.activeRequests = new ConcurrentHashMap<>();
        OlapLoggers.REQUEST_TIMEOUT_MANAGER.info(
            "[timeout-request-manager] manager initialized [periodS:" + periodS + "]"
        );
        this.shutdown = false;
        this.executor = Executors.newScheduledThreadPool(1, new OlapThreadFactory("timeout-request"));
        // Runs start at once and then repeat every periodS seconds on one thread, so checks never
        // overlap; periodS must be positive or scheduling throws.
        this.executor.scheduleAtFixedRate(
            new TimeRequestLogic(),
            0,
            periodS,
            TimeUnit.SECONDS
        );
    }

    @Override
    public void shutdownNow() {
        this.shutdown = true;
        OlapLoggers.REQUEST_TIMEOUT_MANAGER.info(
            "[timeout-request-manager] shutdown requested"
        );
        // Interrupts a running check without waiting, so one in progress may finish after this
        // returns.
        this.executor.shutdownNow();
        OlapLoggers.REQUEST_TIMEOUT_MANAGER.info(
            "[timeout-request-manager] shutdown completed"
        );
    }

    @Override
    public boolean hasRequests() {
        // Reflects only currently tracked entries and still answers after shutdown.
        return !this.activeRequests.isEmpty();
    }

    @Override
    public void addRequest(final IcCubeRequest request) {
        if (this.shutdown) {
            return;
        }
        final String requestUUID = request.getClientUUID();
        try {
            final String mdx = request.getMdxForCancelReport();
            // A request is skipped only when it has neither MDX nor timeout monitoring; a
            // monitored request without MDX is tracked with the placeholder text.
            if (mdx == null && !request.isMonitoredForTimeout()) {
                return;
            }

            final String requestInfo = mdx != null ? mdx : "<not-available>";
            // Captures the status manager attached right now; a later attach does not affect
            // entries already added.
            this.activeRequests.put(
                requestUUID,
                new RequestInfo(requestStatusManager, requestUUID, requestInfo)
            );
            OlapLoggers.REQUEST_TIMEOUT_MANAGER.info(
                "[timeout-request-manager] added request [" + requestUUID + "]" +
                " [running:" + this.activeRequests.size() + "]" +
                " [" + request.getUserFriendlyTypeName() + "]"
            );
        } catch (final RuntimeException ex) {
            // The failure is logged and not rethrown, so the caller's request carries on without
            // timeout monitoring.
            final OlapRequestId requestId = request.getRequestId();
            OlapLoggers.REQUEST_TIMEOUT_MANAGER.error(
                "[timeout-request-manager] unexpected error while adding the request" +
                " [" + request.getInternalTypeName() + "]" +
                " [" + requestId.getId() + "]" +
                " [" + requestUUID + "]",
                ex
            );
        }
    }

    @Override
    public void removeRequest(final String requestUUID) {
        if (this.shutdown) {
            return;
        }
        try {
            // Removing an unknown UUID does nothing, but the info line is still written with the
            // current count.
            this.activeRequests.remove(requestUUID);
            OlapLoggers.REQUEST_TIMEOUT_MANAGER.info(
                "[timeout-request-manager] removed request [" + requestUUID + "]" +
                " [running:" + this.activeRequests.size() + "]"
            );
        } catch (final RuntimeException ex) {
            OlapLoggers.REQUEST_TIMEOUT_MANAGER.error(
                "[timeout-request-manager] unexpected error while removing the request" +
                " [" + requestUUID + "]",
                ex
            );
        }
    }

    /**
     * Holds no start time of its own: both the timeout decision and the cancel are delegated to
     * the captured status manager.
     */
    private static class RequestInfo {

        final IcCubeRequestStatusManager requestStatusManager;
        final String requestUUID;
        final String mdx;

        RequestInfo(final IcCubeRequestStatusManager requestStatusManager,
                    final String requestUUID,
                    final String mdx) {
            this.requestStatusManager = requestStatusManager;
            this.requestUUID = requestUUID;
            this.mdx = mdx;
        }

        boolean isTimeout() {
            final boolean timeout = this.requestStatusManager.isRequestTimeout(requestUUID);
            return timeout;
        }

        /**
         * Only asks the status manager to cancel; the scanner removes the entry from
         * activeRequests afterwards.
         */
        void cancel() {
            this.requestStatusManager.cancelRequestOnTimeout(requestUUID);
        }

    }

    private class TimeRequestLogic implements Runnable {

        @Override
        public void run() {
            try {
                // Debug logs on every run and info only when requests are tracked, and both append
                // the per-key breakdown from timeouts().
                if (OlapLoggers.REQUEST_TIMEOUT_MANAGER.isDebugEnabled()) {
                    final int activeCount = activeRequests.size();
                    OlapLoggers.REQUEST_TIMEOUT_MANAGER.debug(
                        "[timeout-request-manager] monitoring MDX requests" +
                        " [running:" + activeCount + "]" +
                        " " + timeouts()
                    );
                } else if (OlapLoggers.REQUEST_TIMEOUT_MANAGER.isInfoEnabled()) {
                    final int activeCount = activeRequests.size();
                    if (activeCount > 0) {
                        OlapLoggers.REQUEST_TIMEOUT_MANAGER.info(
                            "[timeout-request-manager] monitoring MDX requests" +
                            " [running:" + activeCount + "]" +
                            " " + timeouts()
                        );
                    }
                }
                // The shutdown check covers a run already underway when shutdownNow is called.
                if (shutdown || activeRequests.isEmpty()) {
                    return;
                }
                // Long.MAX_VALUE keeps the traversal sequential on this thread, and
                // ConcurrentHashMap allows removing entries while it runs.
                activeRequests.forEachValue(
                    Long.MAX_VALUE,
                    request -> {
                        if (request.isTimeout()) {
                            if (OlapLoggers.REQUEST_TIMEOUT_MANAGER.isInfoEnabled()) {
                                OlapLoggers.REQUEST_TIMEOUT_MANAGER.info(
                                    "[timeout-request-manager] request timeout [" + request.requestUUID + "]" +
                                    " cancelling the request"
                                );
                            }
                            // Cancel comes before removal, so if cancel throws, the entry stays
                            // tracked and the exception ends this scan in the catch below; the
                            // next run tries it again.
                            request.cancel();
                            activeRequests.remove(request.requestUUID);
                        }
                    }
                );
            } catch (final RuntimeException ex) {
                // Catching here keeps the schedule alive, because an exception escaping run would
                // suppress all later executions.
                OlapLoggers.REQUEST_TIMEOUT_MANAGER.error(
                    "[timeout-request-manager] unexpected error while monitoring MDX requests",
                    ex
                );
            }
        }

        /**
         * Groups tracked requests by timeout key into key:count pairs; keys A, A, B give A:2 B:1
         * in HashMap order. Any runtime failure, such as no status manager attached, yields an
         * empty string so the log line still prints.
         */
        private String timeouts() {
            try {
                final Map<String, Integer> counts = new HashMap<>();
                // A plain HashMap is enough because this traversal runs sequentially on the
                // calling thread.
                activeRequests.forEachValue(Long.MAX_VALUE, request -> {
                    final String key = requestStatusManager.getRequestTimeoutKey(request.requestUUID);
                    counts.compute(key, (k, count) -> count != null ? count + 1 : 1);
                });
                final StringBuilder sb = new StringBuilder();
                counts.forEach((k,c) -> sb.append(k).append(":").append(c).append(" "));
                return sb.toString();
            } catch (final RuntimeException ignored) {
                return "";
            }
        }

    }

}
