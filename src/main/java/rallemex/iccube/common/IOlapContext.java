/*
 * A cancellable context that also carries its request id.
 */
package rallemex.iccube.common;

import rallemex.iccube.request.log.OlapRequestId;

public interface IOlapContext extends IOlapCancellingContext {

    OlapRequestId getRequestId();
}
