package rallemex.iccube.cluster.node.engine;

import rallemex.iccube.request.status.IcCubeActiveRequestStatus;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Node-side access to the status of the requests run for a client: cancellation and progress.
 */
public interface N_RequestStatusManager {

    /**
     * Null when no request is active for the client.
     */
    @Nullable
    IcCubeActiveRequestStatus getActiveRequestStatus_(String clientUUID);

    /**
     * Reports progress of the client's request as a message tag with its parameters.
     */
    void onRequestProgress(String clientUUID, String messageTag, Serializable... params);

    /**
     * Same form as onRequestProgress, for a phase of the request.
     */
    void onRequestProgressPhase(String clientUUID, String messageTag, Serializable... params);
}
