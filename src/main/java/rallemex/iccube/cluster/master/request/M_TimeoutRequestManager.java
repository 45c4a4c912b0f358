/*
 * Base type for timeout managers: holds the status manager supplied through attach and declares
 * add, remove and shutdown.
 */
package rallemex.iccube.cluster.master.request;

import rallemex.iccube.request.request.IcCubeRequest;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;

public abstract class M_TimeoutRequestManager {

    protected IcCubeRequestStatusManager requestStatusManager;

    protected M_TimeoutRequestManager() {
    }

    /**
     * Plain assignment without synchronization; a later call replaces the manager.
     */
    public void attach(final IcCubeRequestStatusManager requestStatusManager) {
        this.requestStatusManager = requestStatusManager;
    }

    public abstract void shutdownNow();

    public abstract void addRequest(IcCubeRequest request);

    public abstract void removeRequest(String requestUuid);

    /**
     * Default answer false, kept by implementations that track nothing.
     */
    public boolean hasRequests() {
        return false;
    }

}
