package rallemex.iccube.cluster.node.backup;

/**
 *
 * Backup/restore process
 */
public interface N_BackupContext {

	/**
	 * Shared context that never reports cancellation, for callers that run without a cancellable
	 * request.
	 */
	N_BackupContext NOOP = new N_BackupContext() {
		@Override
		public boolean isCancelling() {
			return false;
		}
	};

	/**
	 * @return {@code true} if the context is aborting, {@code false} otherwise
	 */
	boolean isCancelling();

}
