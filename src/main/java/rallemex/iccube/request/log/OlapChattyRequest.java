/*
 * Lists the request kinds that OlapRequestInfo can flag as chatty.
 */
package rallemex.iccube.request.log;

public enum OlapChattyRequest {

    loadMonitoringSchema
}
