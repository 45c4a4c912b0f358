package rallemex.iccube.cluster.node.context;

import java.io.Serializable;

/**
 * Context of a long node-side processing (e.g. a schema build): cancellation, loggers and progress
 * reporting.
 */
public interface N_OlapContext extends N_CancellingContext {

    N_OlapContextLoggers loggers();

    /**
     * messageTag names the message, and params are its Serializable arguments.
     */
    void onProgressEvent(String messageTag, Serializable... params);

    void onProgressPhase(String messageTag, Serializable... params);
}
