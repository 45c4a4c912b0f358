package rallemex.iccube.olap.eval.evaluator;

/**
 * <p>
 * Implementation of {@link OlapMdxExecutionPermit} that is never cancelled.
 * </p>
 *
 */
public class OlapMdxExecutionPermitRegular extends OlapMdxExecutionPermit {
	private boolean withProfilePermit;

	/**
	 * Creates a permit with the given thread executors for queries execution.
	 *
	 * @param executors
	 * 		the executors to use
	 * @param withProfilePermit
	 * 		whether a profile permit has been acquired
	 */
	public OlapMdxExecutionPermitRegular(OlapMdxExecutors executors, boolean withProfilePermit) {
		super(executors);
		// False when the profile permit was not granted; release then frees only the global
		// permit.
		this.withProfilePermit = withProfilePermit;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isWithProfilePermit() {
		return withProfilePermit;
	}

}
