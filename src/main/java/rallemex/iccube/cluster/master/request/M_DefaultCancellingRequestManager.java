/*
 * Tracks requests that carry MDX text for cancel reporting, and reports those that stay registered
 * too long after a cancel. addRequest puts a request in the active map keyed by client UUID.
 * cancelRequest moves it to the cancelling map and stamps the cancel time, and removeRequest drops
 * it from both maps. A single scheduled thread runs CancelRequestLogic every periodS seconds. It
 * logs counts, and for each cancelled entry older than timeoutS it logs the UUID and MDX to the
 * cancelled-request logger and removes the entry. After shutdownNow, add, cancel and remove calls
 * return without effect.
 */
package rallemex.iccube.cluster.master.request;

import rallemex.iccube.common.executor.OlapThreadFactory;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.request.request.IcCubeRequest;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class M_DefaultCancellingRequestManager extends M_CancellingRequestManager {

    /**
     * Single-thread scheduler that owns the periodic check; shutdownNow stops it and nothing here
     * restarts it.
     */
    private final ScheduledExecutorService executor;
    /**
     * Requests registered but not yet cancelled, keyed by client UUID; adding the same UUID again
     * replaces the entry.
     */
    private final ConcurrentHashMap<String, RequestInfo> activeRequests;
    /**
     * Cancelled requests waiting for removeRequest; every entry here had its cancel timestamp set
     * before being put, so isTimeout can fire for it.
     */
    private final ConcurrentHashMap<String, RequestInfo> cancellingRequests;
    /**
     * Volatile so the scheduler thread and callers see the flag set by shutdownNow without
     * locking.
     */
    private volatile boolean shutdown;

    public M_DefaultCancellingRequestManager(final int periodS,
                                             final int timeoutS) {
        this.activeRequests = new ConcurrentHashMap<>();
        this.cancellingRequests = new ConcurrentHashMap<>();
        OlapLoggers.REQUEST_CANCELLING_MANAGER.info(
            "[cancelling-request-manager] manager initialized [periodS:" + periodS + "]" +
            " [timeoutS:" + timeoutS + "]"
        );
        this.shutdown = false;
        // With one thread, runs never overlap, and a run longer than periodS delays the next one.
        // The first run starts at once, and periodS must be positive or scheduleAtFixedRate throws
        // IllegalArgumentException.
        this.executor = Executors.newScheduledThreadPool(1, new OlapThreadFactory("cancelling-request"));
        this.executor.scheduleAtFixedRate(
            new CancelRequestLogic(timeoutS),
            0,
            periodS,
            TimeUnit.SECONDS
        );
    }

    @Override
    public void shutdownNow() {
        this.shutdown = true;
        OlapLoggers.REQUEST_CANCELLING_MANAGER.info(
            "[cancelling-request-manager] shutdown requested"
        );
        // Interrupts a running check and drops pending runs without waiting for termination, so a
        // check in progress may still finish after this returns.
        this.executor.shutdownNow();
        OlapLoggers.REQUEST_CANCELLING_MANAGER.info(
            "[cancelling-request-manager] shutdown completed"
        );
    }

    @Override
    public void addRequest(final IcCubeRequest request) {
        if (this.shutdown) {
            return;
        }
        try {
            // Requests without MDX for the cancel report are not tracked, so a later cancelRequest
            // for them finds nothing and does nothing.
            final String mdx = request.getMdxForCancelReport();
            if (mdx == null) {
                return;
            }
            this.activeRequests.put(
                request.getClientUUID(),
                new RequestInfo(request.getClientUUID(), mdx)
            );
        } catch (final RuntimeException ex) {
            // The failure is logged and not rethrown, so the caller's request carries on
            // untracked.
            final OlapRequestId requestId = request.getRequestId();
            OlapLoggers.REQUEST_CANCELLING_MANAGER.error(
                "[cancelling-request-manager] unexpected error while adding the request" +
                " [" + request.getInternalTypeName() + "]" +
                " [" + requestId.getId() + "]" +
                " [" + request.getClientUUID() + "]",
                ex
            );
        }
    }

    @Override
    public void cancelRequest(final String requestUuid) {
        if (this.shutdown) {
            return;
        }
        try {
            // Only an active entry is moved; cancelling an unknown UUID or one already cancelled
            // does nothing because remove returns null.
            final RequestInfo request = this.activeRequests.remove(requestUuid);
            if (request != null) {
                // The stamp starts the timeout clock and is set before the entry becomes visible
                // in cancellingRequests, so the scanner never sees it unstamped.
                request.cancelTimestamp.set(System.currentTimeMillis());
                this.cancellingRequests.put(requestUuid, request);
            }
        } catch (final RuntimeException ex) {
            OlapLoggers.REQUEST_CANCELLING_MANAGER.error(
                "[cancelling-request-manager] unexpected error while cancelling the request" +
                " [" + requestUuid + "]",
                ex
            );
        }
    }

    @Override
    public void removeRequest(final String requestUuid) {
        if (this.shutdown) {
            return;
        }
        try {
            // Removing from both maps covers a request in either state; a key in neither map is
            // simply ignored.
            this.activeRequests.remove(requestUuid);
            this.cancellingRequests.remove(requestUuid);
        } catch (final RuntimeException ex) {
            OlapLoggers.REQUEST_CANCELLING_MANAGER.error(
                "[cancelling-request-manager] unexpected error while removing the request" +
                " [" + requestUuid + "]",
                ex
            );
        }
    }

    /**
     * The same instance moves from the active map to the cancelling map, keeping its MDX for the
     * report.
     */
    private static class RequestInfo {

        final String requestUUID;
        final String mdx;
        final AtomicLong cancelTimestamp;

        RequestInfo(final String requestUUID,
                    final String mdx) {
            // -1 means not cancelled yet, which isTimeout treats as never timed out.
            this.cancelTimestamp = new AtomicLong(-1L);
            this.requestUUID = requestUUID;
            this.mdx = mdx;
        }

        boolean isTimeout(final int timeoutMS) {
            final long startMS = this.cancelTimestamp.get();
            if (startMS == -1L) {
                return false;
            }
            final long elapsedMS = System.currentTimeMillis() - startMS;
            // Strictly greater: with a 30000 ms timeout and a cancel at t=1000, the entry times
            // out at the first check after t=31000, for example at 31001.
            return elapsedMS > timeoutMS;
        }

    }

    private class CancelRequestLogic implements Runnable {

        final int timeoutMS;

        CancelRequestLogic(final int timeoutS) {
            // Converted once with int arithmetic; a timeoutS of 2147484 or more overflows the int.
            this.timeoutMS = timeoutS * 1000;
        }

        @Override
        public void run() {
            try {
                // Debug logs counts on every run, while info logs only when something is tracked,
                // so idle periods stay quiet.
                if (OlapLoggers.REQUEST_CANCELLING_MANAGER.isDebugEnabled()) {
                    final int activeCount = activeRequests.size();
                    final int cancellingCount = cancellingRequests.size();
                    OlapLoggers.REQUEST_CANCELLING_MANAGER.debug(
                        "[cancelling-request-manager] monitoring MDX requests" +
                        " [running:" + activeCount + "]" +
                        " [cancelling:" + cancellingCount + "]"
                    );
                } else if (OlapLoggers.REQUEST_CANCELLING_MANAGER.isInfoEnabled()) {
                    final int activeCount = activeRequests.size();
                    final int cancellingCount = cancellingRequests.size();
                    if (activeCount > 0 || cancellingCount > 0) {
                        OlapLoggers.REQUEST_CANCELLING_MANAGER.info(
                            "[cancelling-request-manager] monitoring MDX requests" +
                            " [running:" + activeCount + "]" +
                            " [cancelling:" + cancellingCount + "]"
                        );
                    }
                }
                // The shutdown check covers a run already underway when shutdownNow is called; an
                // empty map needs no scan.
                if (shutdown || cancellingRequests.isEmpty()) {
                    return;
                }
                // cancelled requests still not removed after the timeout are reported and dropped
                cancellingRequests.forEachValue(
                    Long.MAX_VALUE,
                    request -> {
                        // Long.MAX_VALUE as parallelism threshold keeps the traversal sequential
                        // on this thread. ConcurrentHashMap allows removal during this weakly
                        // consistent traversal, which may or may not see entries added meanwhile.
                        if (request.isTimeout(this.timeoutMS)) {
                            if (OlapLoggers.REQUEST_CANCELLED.isInfoEnabled()) {
                                OlapLoggers.REQUEST_CANCELLED.info(
                                    "request [" + request.requestUUID + "]\n" + request.mdx
                                );
                            }
                            // Dropping the entry after its report means a cancelled request is
                            // logged once unless it is added and cancelled again.
                            cancellingRequests.remove(request.requestUUID);
                        }
                    }
                );
            } catch (final RuntimeException ex) {
                // Catching here keeps the schedule alive, because an exception escaping run would
                // suppress all later executions.
                OlapLoggers.REQUEST_CANCELLING_MANAGER.error(
                    "[cancelling-request-manager] unexpected error while monitoring MDX requests",
                    ex
                );
            }
        }

    }

}
