package rallemex.iccube.olap.eval.evaluator;

/**
 * <p>
 * The thread count and queue size of an executor.
 * </p>
 *
 */
public class OlapMdxExecutorConfiguration {
	private final int threadCount;
	private final int queueSize;

	/**
	 * Creates the configuration.
	 *
	 * @param threadCount
	 * 		the thread count to use
	 * @param queueSize
	 * 		the size of the tasks queue
	 */
	public OlapMdxExecutorConfiguration(int threadCount, int queueSize) {
		this.threadCount = threadCount;
		this.queueSize = queueSize;
	}

	/**
	 * Gets the number of threads.
	 *
	 * @return the count
	 */
	public int getThreadCount() {
		return threadCount;
	}

	/**
	 * Gets the size of the tasks queue.
	 *
	 * @return the size of the queue
	 */
	public int getQueueSize() {
		return queueSize;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		OlapMdxExecutorConfiguration that = (OlapMdxExecutorConfiguration) o;

		// Equality and hash use both fields, so configurations with the same thread count and
		// queue size are interchangeable as map keys.
		if (queueSize != that.queueSize) {
			return false;
		}
		if (threadCount != that.threadCount) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = threadCount;
		result = 31 * result + queueSize;
		return result;
	}

	@Override
	public String toString() {
		// Prints as "threads / queue", for example "4 / 100".
		return threadCount + " / " + queueSize;
	}

}
