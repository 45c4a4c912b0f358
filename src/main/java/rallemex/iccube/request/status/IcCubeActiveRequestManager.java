/*
 * Registry of the active requests, keyed by client UUID, that also registers each request with the
 * cancelling and timeout managers and removes it from them. Requests that carry a timestamp and
 * window uid property are additionally indexed by session uid, then window uid, into lists of
 * GviInfo. The GVI lookup methods use this index to find older requests in the same window or
 * widget, and IcCubeRequestStatus objects are returned for them. With sessionLess set, window
 * lookups merge the matching windows of all sessions. addRequest and removeRequest are meant to be
 * paired with the same session uid so that the index is emptied.
 */
package rallemex.iccube.request.status;

import rallemex.common.exception.CdError;
import rallemex.common.gvi.GviConstants;
import rallemex.iccube.cluster.master.request.M_CancellingRequestManager;
import rallemex.iccube.cluster.master.request.M_TimeoutRequestManager;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.request.log.OlapRequestInfo;
import rallemex.iccube.request.request.IcCubeRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.Nullable;

public class IcCubeActiveRequestManager {
    // final
    private final boolean sessionLess;
    private final M_CancellingRequestManager cancelRequestManager;
    private final M_TimeoutRequestManager timeoutRequestManager;

    // runtime
    // should be thread-safe
    private final Map<String, IcCubeRequestStatus> allRequestsByClientUUID = new HashMap<>();

    // should be thread-safe
    // (sessionUUID -> (windowUid -> List of request)
    private final Map<String, Map<String, List<GviInfo>>> gviRequests = new HashMap<>();

    // ---------------------------------------------------------------------------------------------
    public IcCubeActiveRequestManager(
            boolean sessionLess,
            M_CancellingRequestManager cancelRequestManager,
            M_TimeoutRequestManager timeoutRequestManager) {
        this.sessionLess = sessionLess;
        this.cancelRequestManager = cancelRequestManager;
        this.timeoutRequestManager = timeoutRequestManager;
    }

    public boolean hasRequestWithTimeout() {
        // Delegates to the timeout manager, which holds the same requests that addRequest
        // registers there.
        return (timeoutRequestManager.hasRequests());
    }

    public int size(@Nullable String excludeUUID) {
        // A null argument counts every registered request.
        if (excludeUUID == null) {
            // all
            return (allRequestsByClientUUID.size());
        } else {
            int count = 0;
            for (IcCubeRequestStatus status : allRequestsByClientUUID.values()) {
                // Matches on the status's request UUID rather than the map key; with three entries
                // and one matching excludeUUID the result is 2.
                if (status.getRequestUUID().equals(excludeUUID)) {
                    // skip
                } else {
                    count++;
                }
            }
            return (count);
        }
    }

    public Collection<IcCubeRequestStatus> status() {
        // Returns the map's live values view, so later adds and removes show through it.
        return (allRequestsByClientUUID.values());
    }

    public void cancelAllRequests(BiConsumer<String, IcCubeRequestStatus> action) {
        // Only iterates; what happens to each client UUID and status is up to the action.
        allRequestsByClientUUID.forEach(action);
    }

    public void addRequest(
            String sessionUUID,
            String userName,
            @Nullable OlapTenant userTenant,
            IcCubeRequest request,
            @Nullable String printJobUUID) {
        // TODO possible synchro issue with cancelling request-manager
        String clientUUID = request.getClientUUID();

        // 0) sanity check
        if (allRequestsByClientUUID.containsKey(clientUUID)) {
            // The duplicate check runs before any registration, so a rejected request leaves the
            // cancel and timeout managers unchanged.
            throw new RuntimeException("internal error: duplicated request UUID [" + clientUUID + "]");
        }
        // 1) add
        cancelRequestManager.addRequest(request);
        timeoutRequestManager.addRequest(request);
        // Every status starts in RECEIVED and keeps a reference to the cancelling manager.
        IcCubeRequestStatus status = new IcCubeRequestStatus(cancelRequestManager, userName, userTenant, request, IcCubeRequestState.RECEIVED, printJobUUID);
        allRequestsByClientUUID.put(clientUUID, status);

        // 5) gvi
        IcCubeActiveRequestManager.GviInfo gvi = IcCubeActiveRequestManager.GviInfo.setup(sessionUUID, request);
        // setup returns null unless the request has both a timestamp and a window uid property;
        // only those requests enter gviRequests.
        if (gvi != null) {
            status.onGviInfo(gvi);
            // The session map and window list are created on first use, so absent keys mean no GVI
            // request was ever indexed there.
            Map<String, List<GviInfo>> sessionRequests = gviRequests.get(sessionUUID);
            if (sessionRequests == null) {
                sessionRequests = new HashMap<>();
                gviRequests.put(sessionUUID, sessionRequests);
            }
            List<IcCubeActiveRequestManager.GviInfo> windowRequests = sessionRequests.get(gvi.windowUid);
            if (windowRequests == null) {
                windowRequests = new ArrayList<>();
                sessionRequests.put(gvi.windowUid, windowRequests);
            }
            // A request is appended once per addRequest; removeRequest later deletes every entry
            // carrying its client UUID.
            windowRequests.add(gvi);
        } else {
            // we track UX request with widget info
            IcCubeActiveRequestManager.GviInfo gviUX = request.getGviInfo(sessionUUID);
            // A non-GVI request may still supply widget info through getGviInfo; it is attached to
            // the status only and not indexed, so only getUXWrappedGviRequests, which scans
            // statuses, can find it.
            if (gviUX != null) {
                status.onGviInfo(gviUX);
            }
        }
    }

    @Nullable
    public IcCubeRequestStatus getRequest(String clientUUID) {
        return (allRequestsByClientUUID.get(clientUUID));
    }

    public List<IcCubeRequestStatus> getDependentRequests(String printingJobUUID) {
        List<IcCubeRequestStatus> requests = new ArrayList<>();
        allRequestsByClientUUID.forEach(
                (uuid, status) -> {
                    // Calling equals on the argument means a status with no printing job never
                    // matches.
                    if (printingJobUUID.equals(status.getFromPrintingJob())) {
                        requests.add(status);
                    }
                });
        return requests;
    }

    public int busyRequestCount(String schema, String clientUUID) {
        int count = 0;
        for (IcCubeRequestStatus status : allRequestsByClientUUID.values()) {
            String sSchema = status.getSchema();
            String sUUID = status.getRequestUUID();
            // Statuses without a schema are skipped, as is the caller's own request, so only other
            // busy requests on the same schema are counted.
            if (sSchema != null && sSchema.equals(schema) && !sUUID.equals(clientUUID) && status.isBusy()) {
                count++;
            }
        }
        return (count);
    }

    public List<IcCubeRequestStatus> busyRequests(String schema, String clientUUID) {
        // Stays null when nothing matches, so callers receive null rather than an empty list.
        List<IcCubeRequestStatus> requests = null;
        for (IcCubeRequestStatus status : allRequestsByClientUUID.values()) {
            String sSchema = status.getSchema();
            String sUUID = status.getRequestUUID();
            if (sSchema != null && sSchema.equals(schema) && !sUUID.equals(clientUUID) && status.isBusy()) {
                if (requests == null) {
                    requests = new ArrayList<>();
                }
                requests.add(status);
            }
        }
        return (requests);
    }

    @Nullable
    public List<IcCubeRequestStatus> getGviRequests(
            String cancelUUID, // may be null
            String sessionUUID,
            long timestamp,
            String windowUid,
            @Nullable String widgetUid) {
        List<IcCubeActiveRequestManager.GviInfo> windowRequests =
                getGviRequestsForWindowUid(sessionUUID, windowUid);
        // A missing session or window yields null, the same as finding no match.
        if (windowRequests == null) {
            // no gvi request in the same window
            return(null);
        } else {
            List<String> clientUUIDs = null;
            for (IcCubeActiveRequestManager.GviInfo request : windowRequests) {
                // cancelUUID may be null; equals(null) is false, so then no entry is skipped here.
                if (request.clientUUID.equals(cancelUUID)) {
                    continue;
                }
                // Keeps only requests started before the given timestamp and, when a widget uid is
                // passed, on that same widget.
                if (!request.isAccepted(timestamp, widgetUid)) {
                    // not applicable
                    continue;
                }
                if (clientUUIDs == null) {
                    clientUUIDs = new ArrayList<>();
                }
                clientUUIDs.add(request.clientUUID);
            }
            // getRequests also drops uuids whose status is no longer registered, and returns null
            // if none remain.
            return (getRequests(clientUUIDs));
        }
    }

    @Nullable
    public List<IcCubeRequestStatus> getUXWrappedGviRequests(
            String cancelUUID, // may be null
            String sessionUUID,
            long timestamp,
            String windowUid,
            @Nullable String widgetUid) {
        List<String> clientUUIDs = null;
        //
        for (IcCubeRequestStatus request : allRequestsByClientUUID.values()) {
            GviInfo info = request.getGviInfo();
            if (info != null) {
                if (info.clientUUID.equals(cancelUUID)) {
                    continue;
                }
                if (info.isAccepted(timestamp, widgetUid)) {
                    if (clientUUIDs == null) {
                        clientUUIDs = new ArrayList<>();
                    }
                    clientUUIDs.add(info.clientUUID);
                }
            }
        }
        //
        if (clientUUIDs == null || clientUUIDs.isEmpty()) {
            // Both "none found" and an empty list come back as null.
            return (null);
        } else {
            List<IcCubeRequestStatus> reqs = getRequests(clientUUIDs);
            return(reqs);
        }
    }

    @Nullable
    public List<IcCubeRequestStatus> getAutoCancelGviRequests(
            String cancelUUID, String sessionUUID, long timestamp, String windowUid, String widgetUid) {
        List<GviInfo> windowRequests = getGviRequestsForWindowUid(sessionUUID, windowUid);
        if (windowRequests == null) {
            // no gvi request in the same window
            return (null);
        } else {
            List<String> clientUUIDs = null;
            for (IcCubeActiveRequestManager.GviInfo request : windowRequests) {
                if (request.clientUUID.equals(cancelUUID)) {
                    continue;
                }
                // Unlike isAccepted, this requires a widget match and skips requests flagged
                // noAutoCancel.
                if (!request.isAutoCancelAccepted(timestamp, widgetUid)) {
                    // not applicable
                    continue;
                }
                if (clientUUIDs == null) {
                    clientUUIDs = new ArrayList<>();
                }
                clientUUIDs.add(request.clientUUID);
            }
            return (getRequests(clientUUIDs));
        }
    }

    @Nullable
    private List<GviInfo> getGviRequestsForWindowUid(String sessionUUID, String windowUid) {
        // In the session mode the internal list from the index is returned directly, while the
        // sessionLess branch builds a new merged list.
        if (!sessionLess) {
            // session dependant
            Map<String, List<IcCubeActiveRequestManager.GviInfo>> sessionRequests = gviRequests.get(sessionUUID);
            if (sessionRequests == null) {
                return (null);
            } else {
                return (sessionRequests.get(windowUid));
            }
        } else {
            // session independant
            List<GviInfo> allWindowRequests = null;

            // search in all sessions
            for (Map<String, List<IcCubeActiveRequestManager.GviInfo>> sessionRequests : gviRequests.values()) {
                List<GviInfo> windowRequests = sessionRequests.get(windowUid);
                if (windowRequests != null) {
                    if (allWindowRequests == null) {
                        allWindowRequests = new ArrayList<>();
                    }
                    // Example: sessions S1 and S2 both holding window W with one entry each give a
                    // merged list of two.
                    allWindowRequests.addAll(windowRequests);
                }
            }
            return (allWindowRequests);
        }
    }

    @Nullable
    private List<IcCubeRequestStatus> getRequests(@Nullable List<String> clientUUIDs) {
        // Null in gives null out; a non-null list whose uuids are all unregistered also gives
        // null.
        if (clientUUIDs == null) {
            return (null);
        }
        // may be null
        List<IcCubeRequestStatus> requests = null;
        for (String clientUUID : clientUUIDs) {
            // should not be null (check it?)
            IcCubeRequestStatus request = allRequestsByClientUUID.get(clientUUID);
            if (request != null) {
                if (requests == null) {
                    requests = new ArrayList<>();
                }
                requests.add(request);
            }
        }
        return (requests);
    }

    /**
     * Emptied window lists and session maps of the given session are removed from gviRequests.
     */
    public void removeRequest(OlapRequestInfo requestInfo, String sessionUUID, String clientUUID) {
        // The cancel and timeout managers are cleared first, then the status map, then the GVI
        // index.
        cancelRequestManager.removeRequest(clientUUID);
        timeoutRequestManager.removeRequest(clientUUID);

        // remove
        allRequestsByClientUUID.remove(clientUUID);

        // gvi cleanup
        Map<String, List<IcCubeActiveRequestManager.GviInfo>> sessionRequests = gviRequests.get(sessionUUID);
        // Every window of the session is scanned because the window uid is not passed; removal
        // only looks in the given session, so it must be the same session uid used in addRequest.
        if (sessionRequests != null && !sessionRequests.isEmpty()) {
            Collection<List<IcCubeActiveRequestManager.GviInfo>> windowRequests = sessionRequests.values();
            for (List<IcCubeActiveRequestManager.GviInfo> requests : windowRequests) {
                List<IcCubeActiveRequestManager.GviInfo> toRemove = null;
                for (IcCubeActiveRequestManager.GviInfo request : requests) {
                    if (request.clientUUID.equals(clientUUID)) {
                        if (toRemove == null) {
                            toRemove = new ArrayList<>();
                        }
                        toRemove.add(request);
                    }
                }
                if (toRemove != null) {
                    // removeAll deletes every entry equal to a collected one, covering repeated
                    // entries for the same client UUID.
                    requests.removeAll(toRemove);
                }
            }
            // Removing through the values view deletes the map entries themselves, e.g. session S
            // holding only window W with [A]: removing A empties W, W's entry is dropped, S's map
            // is empty and S is removed.
            windowRequests.removeIf(List::isEmpty);
            if (sessionRequests.isEmpty()) {
                gviRequests.remove(sessionUUID);
            }
        }
        if (OlapLoggers.REQUEST.isDebugEnabled()) {
            // Both debug checks must pass before gviSize walks the whole index, so the walk is
            // skipped when logging is off.
            if (OlapLoggers.isDebugEnabled(requestInfo)) {
                // report
                int all = allRequestsByClientUUID.size();
                int gvi = gviSize();
                OlapLoggers.REQUEST.debug("[R] active-requests ( ALL:" + all + " GVI:" + gvi + " )");
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    private int gviSize() {
        // Sums the list sizes across all sessions and windows.
        int size = 0;
        if (!gviRequests.isEmpty()) {
            for (Map<String, List<IcCubeActiveRequestManager.GviInfo>> sessionRequests : gviRequests.values()) {
                if (!sessionRequests.isEmpty()) {
                    for (List<IcCubeActiveRequestManager.GviInfo> windowRequests : sessionRequests.values()) {
                        size += windowRequests.size();
                    }
                }
            }
        }
        return (size);
    }

    @Nullable
    public String getOneActiveRequestUuid__() {
        if (!allRequestsByClientUUID.isEmpty()) {
            // HashMap order is unspecified, so which active request is returned is arbitrary.
            return (allRequestsByClientUUID.keySet().iterator().next());
        } else {
            return (null);
        }
    }

    // ---------------------------------------------------------------------------------------------
    public List<CdError> getErrorsForSchemaDefFactory(File schemaFactory) {
        List<CdError> errors = new ArrayList<>();
        for (IcCubeRequestStatus status : allRequestsByClientUUID.values()) {
            // Collects the errors of every status attached to the given schema factory file.
            if (status.isAttachedToSchemaFactory(schemaFactory)) {
                errors.addAll(status.getAllErrors());
            }
        }
        return (errors);
    }

    // -----------------------------------------------------------------------------------------
    public static class GviInfo {
        /**
         * Immutable record of one GVI request's session, client UUID, start timestamp, window,
         * optional widget and auto-cancel flag.
         */
        final String sessionUUID;
        final String clientUUID;
        /**
         * Boxed; the comparisons in isAccepted and isAutoCancelAccepted unbox it to a long.
         */
        final Long timestamp;
        final String windowUid;

        // postit
        @Nullable
        final String widgetUid;

        // autocancel
        final boolean noAutoCancel;

        public GviInfo(
                String sessionUUID,
                String clientUUID,
                Long timestamp,
                String windowUid,
                @Nullable String widgetUid,
                boolean noAutoCancel) {
            this.sessionUUID = sessionUUID;
            this.clientUUID = clientUUID;
            this.timestamp = timestamp;
            this.windowUid = windowUid;
            this.widgetUid = widgetUid;
            this.noAutoCancel = noAutoCancel;
        }

        @Nullable
        static GviInfo setup(String sessionUUID, IcCubeRequest request) {
            // Timestamp and window uid are required; the widget uid may be absent and noAutoCancel
            // defaults to false when missing.
            Long timestamp = request.getLongProperty(GviConstants.Param.timestamp.name());
            if (timestamp == null) {
                return (null);
            }
            String windowUid = request.getProperty(GviConstants.Param.windowUId.name());
            if (windowUid == null) {
                return (null);
            }
            String widgetUid = request.getProperty(GviConstants.Param.widgetUId.name());

            Boolean noAutoCancel_ = request.getBooleanProperty(GviConstants.Param.noAutoCancel.name());
            boolean noAutoCancel = noAutoCancel_ != null ? noAutoCancel_ : false;

            return (new GviInfo(sessionUUID, request.getClientUUID(), timestamp, windowUid, widgetUid, noAutoCancel));
        }

        public boolean isAccepted(long timestamp, @Nullable String widgetUid) {
            // Strictly older only: stored 100 against 200 passes, 100 against 100 does not.
            if (this.timestamp < timestamp) {
                // With stored 100, argument 200 and widget "w1", acceptance needs this widgetUid
                // to be "w1"; with a null widget any older request is accepted.
                if (widgetUid != null) {
                    if (this.widgetUid != null && this.widgetUid.equals(widgetUid)) {
                        return (true);
                    } else {
                        // no match
                        return (false);
                    }
                } else {
                    // no widget to match
                    return (true);
                }
            } else {
                return (false);
            }
        }

        /**
         * A null widgetUid argument never matches, since equals(null) is false.
         */
        public boolean isAutoCancelAccepted(long timestamp, String widgetUid) {
            if (!noAutoCancel) {
                if (this.timestamp < timestamp) {
                    if (this.widgetUid != null && this.widgetUid.equals(widgetUid)) {
                        return (true);
                    }
                }
            }
            return (false);
        }

        public Long getTimestamp() {
            return timestamp;
        }

        public String getWindowUid() {
            return windowUid;
        }

        @Nullable
        public String getWidgetUid() {
            return widgetUid;
        }
    }
}
