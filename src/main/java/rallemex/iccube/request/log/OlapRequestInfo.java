/*
 * Bundles a request id with an optional chatty-request kind and verbosity; the tracker passes the
 * whole bundle to OlapLoggers.isDebugEnabled.
 */
package rallemex.iccube.request.log;

import org.jetbrains.annotations.Nullable;

public class OlapRequestInfo {

    private final OlapRequestId requestId;
    @Nullable
    private final OlapChattyRequest chattyRequest;
    @Nullable
    private final OlapRequestVerbosity verbosity;

    public OlapRequestInfo(OlapRequestId requestId, @Nullable OlapChattyRequest chattyRequest, @Nullable OlapRequestVerbosity verbosity) {
        this.requestId = requestId;
        this.chattyRequest = chattyRequest;
        this.verbosity = verbosity;
    }

    public OlapRequestId getRequestId() {
        return requestId;
    }

    /**
     * Despite the is-prefix, this returns the chatty kind itself, or null when none was given.
     */
    @Nullable
    public OlapChattyRequest isChattyRequest() {
        return chattyRequest;
    }

    @Nullable
    public OlapRequestVerbosity getVerbosity() {
        return verbosity;
    }

}
