package rallemex.iccube.cluster.node.context;

/**
 *
 * Tests if the current result is no longer needed. In that case the calling
 * algorithm may break ASAP. The actual processing is performed into the context.
 *
 */
@FunctionalInterface
public interface N_CancellingContext {
    /**
     * Shared context that never reports cancellation.
     */
    N_CancellingContext NOOP = new N_CancellingContext(){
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
