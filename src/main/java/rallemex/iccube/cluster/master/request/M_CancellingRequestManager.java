/*
 * Declares what a cancelling-request manager offers: register a request, mark it cancelled by
 * UUID, forget it by UUID, and shut down.
 */
package rallemex.iccube.cluster.master.request;

import rallemex.iccube.request.request.IcCubeRequest;

public abstract class M_CancellingRequestManager {

    protected M_CancellingRequestManager() {
    }

    public abstract void shutdownNow();

    public abstract void addRequest(IcCubeRequest request);

    public abstract void removeRequest(String requestUuid);

    public abstract void cancelRequest(String requestUuid);

}
