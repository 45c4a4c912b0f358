package rallemex.iccube.olap.eval.evaluator;

/**
 * <p>Container for MDX request execution permits.</p>
 *
 */
public abstract class OlapMdxExecutionPermit {
	private final OlapMdxExecutors executors;

	/**
	 * Creates a permit with the given thread executors for queries execution.
	 *
	 * @param executors
	 * 		the executors to use
	 */
	public OlapMdxExecutionPermit(OlapMdxExecutors executors) {
		this.executors = executors;
	}

	/**
	 * Gets the executors of this permit.
	 *
	 * @return the executors
	 */
	public OlapMdxExecutors getExecutors() {
		return executors;
	}

	/**
	 * Gets whether this permit is cancelled and cannot be used to execute the request.
	 *
	 * @return true if the permit is cancelled
	 */
	public abstract boolean isCancelled();

	/**
	 * Gets whether this permit holds a profile quota permit.
	 *
	 * @return true if permit is profile quota permit
	 */
	public abstract boolean isWithProfilePermit();

}
