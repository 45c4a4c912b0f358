package rallemex.iccube.request.status;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.request.request.IcCubeRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Helper class to manage requests status, history and monitoring.
 */
public class IcCubeRequestStatuses
{
    /**
     * Eviction begins only once the map holds more than this count.
     */
    public static final int MAX_HISTORICAL_REQUEST_COUNT = 32;

    private final String requestTypeName;
    private final boolean monitored;
    private final Map<String,IcCubeRequestStatus> statusesByUuid = new HashMap<>();
    private final LinkedList<String> uuids = new LinkedList<>();

    public IcCubeRequestStatuses(String requestTypeName, boolean monitored)
    {
        this.requestTypeName = requestTypeName;
        this.monitored = monitored;
    }

    public boolean isUiMonitored()
    {
        return monitored;
    }

    public void add(IcCubeRequest request, IcCubeRequestStatus status)
    {
        if (!request.getInternalTypeName().equals(requestTypeName)) {
            throw new CdProgrammingException(
                "internal error : inconsistent request type ["+request.getInternalTypeName()+"] [expected:"+requestTypeName+"]");
        }
        // max reached ?
        if (statusesByUuid.size()>MAX_HISTORICAL_REQUEST_COUNT) {
            // The check is strict, so the map can hold up to 33 entries before eviction starts;
            // this call removes the uuid from both the map and the list, and the size
            // check below still applies.
            removeOldestIncrLoadDeActivated();
        }
        // still not removed ? here, we are too much, so remove oldest
        if (statusesByUuid.size()>MAX_HISTORICAL_REQUEST_COUNT) {
            // remove oldest request status
            String oldest = uuids.removeFirst();
            statusesByUuid.remove(oldest);
        }
        // A duplicate client uuid replaces the map entry but is appended to the list again, so the
        // list can hold it twice.
        statusesByUuid.put(request.getClientUUID(), status);
        uuids.addLast(request.getClientUUID());
    }

    /**
     * When we have too many requests to manage, start to free memory by deleting the oldest status whose
     * incremental load is deactivated
     */
    private void removeOldestIncrLoadDeActivated()
    {
        // Scans in insertion order, so the first match is the oldest status whose incremental load
        // is deactivated; at most one entry is removed per call.
        String uuidToDelete = null;
        for (String uuid: uuids) {
            // incremental load deactivated ?
            IcCubeRequestStatus status = statusesByUuid.get(uuid);
            // The null check skips uuids whose map entry was already removed by an earlier sweep.
            if (status != null && status.isIncrLoadDeActivated()) {
                uuidToDelete = uuid;
                break;
            }
        }
        if (uuidToDelete != null) {
            // remove oldest request status
            statusesByUuid.remove(uuidToDelete);
            uuids.remove(uuidToDelete);
        }
    }

    @Nullable
    public IcCubeRequestStatus getRequestStatus(String uuid)
    {
        return statusesByUuid.get(uuid);
    }

    /**
     * Returns the latest completed status for a schema.
     *
     * @param schemaFactoryFile  schema file
     * @return latest completed request status or null if schema not yet (fully) loaded
     */
    @Nullable
    public IcCubeRequestStatus getLatestStatusForCompletedRequests(final File schemaFactoryFile)
    {
        // Sorted on a copy so the backing map is left untouched; each status must have a non-null
        // completion date or the comparison throws.
        List<IcCubeRequestStatus> status = new ArrayList<>(statusesByUuid.values());
        Collections.sort(status,
            new Comparator<IcCubeRequestStatus>() {
                @Override
                public int compare(IcCubeRequestStatus o1, IcCubeRequestStatus o2)
                {
                    return o1.getCompletionDate().compareTo(o2.getCompletionDate());
                }
            });
        // Walks from the latest completion date backwards; the first match for the schema wins.
        for (int idx=status.size()-1; idx>=0; idx--) {
            IcCubeRequestStatus requestStatus = status.get(idx);
            if (requestStatus.isAttachedToSchemaFactory(schemaFactoryFile)) {
                // A match with deactivated incremental load is skipped and the search keeps going
                // to older statuses.
                if (!requestStatus.isIncrLoadDeActivated()) {
                    return requestStatus;
                }
                // else consider load has not occurred
            }
        }
        return null;
    }

    /**
     * Returns the live map view, so callers see later additions and removals.
     */
    Collection<IcCubeRequestStatus> getAllStatus()
    {
        return statusesByUuid.values();
    }

}
