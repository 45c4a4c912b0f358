package rallemex.iccube.request.log;

/**
 * ID for requests for logging
 */
public enum OlapRequestType {
    /**
     * These short codes appear as the type name in each log line.
     */
    DOCS, DOCS_U, FILE_D, FILE_U, USER_U, GVI, GWT, HELP, UX, UX_API, REST_API, PRT, TEST, UNKNOWN, XMLA, OAUTH
}
