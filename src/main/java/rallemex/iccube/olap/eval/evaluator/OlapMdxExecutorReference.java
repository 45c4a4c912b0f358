package rallemex.iccube.olap.eval.evaluator;

/**
 * <p>
 * Reference to an executor managed by the executors manager.
 * </p>
 *
 */
public abstract class OlapMdxExecutorReference<EXECUTOR> {
	private final String key;
	private final EXECUTOR executor;
	/**
	 * Usage counter, not synchronized here; the manager is expected to call increment and
	 * decrement under its own control.
	 */
	private int count;

	/**
	 * Creates a reference.
	 *
	 * @param key
	 * 		the key of this reference in the manager
	 * @param executor
	 * 		the referenced executor
	 */
	protected OlapMdxExecutorReference(String key, EXECUTOR executor) {
		this.key = key;
		this.executor = executor;
	}

	/**
	 * Gets the key to this reference in the manager.
	 *
	 * @return the identification key of this reference
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Gets the executor of this reference.
	 *
	 * @return the executor
	 */
	public EXECUTOR getExecutor() {
		return executor;
	}

	/**
	 * Increments the number of users of this reference.
	 *
	 * @return the new number of users of this reference
	 */
	public int increment() {
		return ++count;
	}

	/**
	 * Decrements the number of users of this reference.
	 *
	 * @return the new number of users of this reference
	 */
	public int decrement() {
		// Returns the new count so the caller can see when it reaches zero and the executor has no
		// users left.
		return --count;
	}

}
