/*
 * Adapts an IcCubeRequestStatusManager to the N_RequestStatusManager interface by passing every
 * call through unchanged, with the same client UUID, message tag and parameters.
 */
package rallemex.iccube.cluster.master.local.engine;

import rallemex.iccube.cluster.node.engine.N_RequestStatusManager;
import rallemex.iccube.request.status.IcCubeActiveRequestStatus;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class M_LocalNodeRequestStatusManager implements N_RequestStatusManager
{
    /**
     * The adapter keeps no state besides this delegate. The result of getActiveRequestStatus_,
     * including a null result, is exactly what the wrapped manager returns.
     */
    private final IcCubeRequestStatusManager underlying;

    public M_LocalNodeRequestStatusManager( IcCubeRequestStatusManager requestStatusManager )
    {
        this.underlying = requestStatusManager;
    }

    @Override
    @Nullable
    public IcCubeActiveRequestStatus getActiveRequestStatus_( String clientUUID )
    {
        return underlying.getActiveRequestStatus_( clientUUID );
    }

    @Override
    public void  onRequestProgress( String clientUUID, String messageTag, Serializable... params )
    {
        underlying.onRequestProgress( clientUUID, messageTag, params );
    }

    @Override
    public void onRequestProgressPhase( String clientUUID, String messageTag, Serializable... params )
    {
        underlying.onRequestProgressPhase( clientUUID, messageTag, params );
    }
}
