package rallemex.iccube.olap.eval.evaluator;

/**
 * <p>
 * Implementation of {@link OlapMdxExecutionPermit} that is always cancelled.
 * </p>
 *
 */
public class OlapMdxExecutionPermitCancelled extends OlapMdxExecutionPermit {

	/**
	 * Creates a permit with the given thread executors for queries execution.
	 *
	 * @param executors
	 * 		the executors to use
	 */
	public OlapMdxExecutionPermitCancelled(OlapMdxExecutors executors) {
		super(executors);
	}

	@Override
	public boolean isCancelled() {
		return true;
	}

	@Override
	public boolean isWithProfilePermit() {
		// A cancelled permit never holds a profile permit, so releasing it never releases a
		// profile permit.
		return false;
	}

}
