/*
 * Base for request contexts that find their cancel state through the application's request-status
 * manager, keyed by the client UUID given at construction. The status is looked up lazily and kept
 * in a volatile field once found, so later calls skip the manager.
 */
package rallemex.iccube.cluster.node.context;

import rallemex.iccube.cluster.node.engine.N_RequestStatusManager;
import rallemex.iccube.request.status.IcCubeActiveRequestStatus;

import org.jetbrains.annotations.Nullable;

public abstract class N_AbstractContext implements N_CancellingContext {
	protected final String clientUUID;
	protected N_ApplicationContext appContext;

	@Nullable
	private volatile IcCubeActiveRequestStatus activeRequestStatus;

	protected N_AbstractContext(N_ApplicationContext appContext, String clientUUID) {
		this.appContext = appContext;
		this.clientUUID = clientUUID;
	}

	public N_ApplicationContext getAppContext() {
		return appContext;
	}

	@Nullable
	private IcCubeActiveRequestStatus resolveActiveRequestStatus() {
		if (activeRequestStatus == null) {
			N_RequestStatusManager statusManager = appContext.getRequestStatusManager();
			activeRequestStatus = statusManager.getActiveRequestStatus_(clientUUID);
		}
		return activeRequestStatus;
	}


	@Override
	public boolean isCancelling() {
		IcCubeActiveRequestStatus status = resolveActiveRequestStatus();
		if (status != null) {
			return status.isCancelling();
		}
		// With no known request status, the context is treated as not cancelling.
		return false;
	}
}
