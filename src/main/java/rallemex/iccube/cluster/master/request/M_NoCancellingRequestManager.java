/*
 * A do-nothing cancelling manager shared as a singleton: every call returns at once, so no request
 * is tracked, no thread starts and nothing is reported.
 */
package rallemex.iccube.cluster.master.request;

import rallemex.iccube.request.request.IcCubeRequest;

public class M_NoCancellingRequestManager extends M_CancellingRequestManager {

    public static final M_CancellingRequestManager INSTANCE = new M_NoCancellingRequestManager();

    private M_NoCancellingRequestManager() {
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

    @Override
    public void cancelRequest(final String requestUuid) {
    }

}
