/*
 * Request types returned by getRequestType, which defaults to OTHER.
 */
package rallemex.iccube.request.request;

public enum IcCubeRequestType {
    GVI_CANCEL_ACTIVE_REQUESTS,
    OTHER,
}
