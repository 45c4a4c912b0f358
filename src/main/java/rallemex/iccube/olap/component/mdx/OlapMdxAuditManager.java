/*
 * Passes each executed-MDX notification to the registered audit listeners, calling them in
 * registration order on the caller's thread. An add replaces the whole array while holding a lock,
 * whereas readers take the field once and loop without locking. Listeners cannot be removed, and
 * an exception thrown by one listener stops the rest from being called.
 */
package rallemex.iccube.olap.component.mdx;

import org.jetbrains.annotations.Nullable;

public class OlapMdxAuditManager {
	/**
	 * This shared empty array marks the state with no listeners; the first add replaces it with a
	 * one-element array instead of copying.
	 */
	private static final IOlapMdxAuditListener[] NULL_ARRAY = new IOlapMdxAuditListener[0];
	private final Object listenerAddLOCK = new Object();
	private IOlapMdxAuditListener[] listeners = NULL_ARRAY;

	public OlapMdxAuditManager() {
	}

	public void addListener(IOlapMdxAuditListener listener) {
		// copy-on-write: readers iterate over the array they picked up
		synchronized (listenerAddLOCK) {
			if (listeners == NULL_ARRAY) {
				listeners = new IOlapMdxAuditListener[]{listener};
			} else {
				int len = listeners.length;
				IOlapMdxAuditListener[] tmp = new IOlapMdxAuditListener[len + 1];
				System.arraycopy(listeners, 0, tmp, 0, len);
				tmp[len] = listener;
				listeners = tmp;
			}
		}
	}

	public boolean hasListeners() {
		IOlapMdxAuditListener[] listeners = this.listeners;
		return listeners.length > 0;
	}

	public void onMdxExecuted(boolean fromCache, @Nullable String reportPath, @Nullable String tenant, String user,
			String schemaName, @Nullable String cubeName, String statement, long startTimeMS, long elapsedMS) {
		// The field is read once, so the loop walks one consistent array even if an add swaps it
		// in the meantime.
		IOlapMdxAuditListener[] listeners = this.listeners;
		for (int ii = 0; ii < listeners.length; ii++) {
			IOlapMdxAuditListener listener = listeners[ii];
			listener.onMdxExecuted(fromCache, reportPath, tenant, user, schemaName, cubeName, statement, startTimeMS,
					elapsedMS);
		}
	}
}
