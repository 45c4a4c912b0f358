/*
 * A do-nothing timeout manager shared as a singleton: no thread, no tracking, and hasRequests
 * keeps the base answer of false.
 */
package rallemex.iccube.cluster.master.request;

import rallemex.iccube.request.request.IcCubeRequest;

public class M_NoTimeoutRequestManager extends M_TimeoutRequestManager {

    public static final M_NoTimeoutRequestManager INSTANCE = new M_NoTimeoutRequestManager();

    private M_NoTimeoutRequestManager() {
    }

    @Override
    public void shutdownNow() {
    }

    @Override
    public void addRequest(final IcCubeRequest request) {
    }

    @Override
    public void removeRequest(final String requestUuid) {
    }

}
