package rallemex.iccube.olap.eval.evaluator;

import rallemex.common.utils.CdSystemUtils;
import rallemex.iccube.common.executor.IOlapThreadPoolExecutorTaskFactory;
import rallemex.iccube.configuration.component.OlapEngineMdxEvalProfile;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.eval.evaluator.monitoring.OlapMdxExecutorMonitoring;
import rallemex.iccube.olap.eval.exception.OlapMdxEvaluationCancelled;
import rallemex.iccube.olap.eval.extra.OlapMdxExtraExecutor;
import rallemex.iccube.olap.eval.facts.cells.OlapFactsCellEvaluationTaskFactory;
import rallemex.iccube.olap.eval.facts.cells.OlapMdxCellExecutor;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.pub.principal.OlapPrincipal;
import rallemex.iccube.request.log.OlapRequestTracker;
import rallemex.iccube.request.status.IcCubeRequestStatusManager;

import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * This class provides access to the MDX execution permits, executors and limits of an evaluation profile.
 * </p>
 *
 */
public class OlapMdxExecutors {
	private final OlapMdxExecutorsManager manager;
	private final OlapMdxExecutorMonitoring monitoring;
	private final OlapEngineMdxEvalProfile profile;
	private final boolean extraProcessingActivated;

	/**
	 * Creates the executors.
	 *
	 * @param manager
	 * 		the executors manager
	 * @param profile
	 * 		the evaluation profile to use
	 */
	public OlapMdxExecutors(OlapMdxExecutorsManager manager, OlapEngineMdxEvalProfile profile) {
		this.manager = manager;
		this.monitoring = manager.getMonitoring();

		this.profile = profile;
		this.extraProcessingActivated = manager.isExtraProcessingActivated(profile);
	}

	/**
	 * Gets the cell executor thread count.
	 *
	 * @return the cell executor thread count
	 */
	public int cellThreadCount() {
		return profile.getCellThreadCount();
	}

	/**
	 * Gets the extra executor thread count.
	 *
	 * @return the extra executor thread count
	 */
	public int extraThreadCount() {
		return profile.getExtraThreadCount();
	}

	/**
	 * Gets the limit for the query multidimensional cell count which can be evaluated by a request.
	 *
	 * @param cellCountMax
	 * 		the request limit or -1 for no limit
	 *
	 * @return the limit on the number of cells or -1 if no limit was set
	 */
	public int getCellCountMax(@Nullable Integer cellCountMax) {
		// Both limits are normalized so that null or -1 become Integer.MAX_VALUE, letting Math.min
		// pick the stricter one. For example request 500 and profile -1 give 500.
		int requestCellCountMax = fixRequestProperty(cellCountMax);
		int profileCellCountMax = fixRequestProperty(profile.getCellCount());
		int max = Math.min(requestCellCountMax, profileCellCountMax);

		// When neither side sets a limit, the result becomes -1 again, which is the convention
		// callers expect for this limit.
		if (max == Integer.MAX_VALUE) {
			return -1;
		}
		return max;
	}

	/**
	 * Gets the limit for the query processing time.
	 *
	 * @param timeoutS
	 * 		the client request time out
	 *
	 * @return the maximum processing time of request or -1 if no limit was set
	 */
	public int getTimeoutS(@Nullable Integer timeoutS) {
		int requestTimeoutS = fixRequestProperty(timeoutS);
		int profileTimeoutS = fixRequestProperty(profile.getTimeoutS());
		int max = Math.min(requestTimeoutS, profileTimeoutS);

		if (max == Integer.MAX_VALUE) {
			return -1;
		}
		return max;
	}

	/**
	 * Gets the maximum number of tuples of a materialized set.
	 *
	 * @param count
	 * 		the request limit or -1 for no limit
	 *
	 * @return the limit or {@link Integer#MAX_VALUE} if no limit was set
	 */
	public int getMaterializedSetTupleCountMax(@Nullable Integer count) {
		int requestMax = fixRequestProperty(count);
		int profileMax = fixRequestProperty(profile.getMaterializedSetTupleCount());
		int max = Math.min(requestMax, profileMax);

		// fixRequestProperty already maps -1 to Integer.MAX_VALUE, so max is -1 only if a value
		// other than -1 is below it; any other negative value passes through unchanged.
		if (max == -1) {
			return Integer.MAX_VALUE;
		}
		return max;
	}

	/**
	 * Gets the maximum number of tuples of a materialized axis in tidy presentation.
	 *
	 * @param count
	 * 		the current limit value
	 *
	 * @return the limit or {@link Integer#MAX_VALUE} if no limit was set
	 */
	public int getTidyMaterializedAxisTupleCountMax(@Nullable Integer count) {
		int requestMax = fixRequestProperty(count);
		int profileMax = fixRequestProperty(profile.getTidyMaterializedAxisTupleCount());
		int max = Math.min(requestMax, profileMax);

		if (max == -1) {
			return Integer.MAX_VALUE;
		}
		return max;
	}

	/**
	 * Gets the maximum tuple count of an internal tuple list.
	 *
	 * @param count
	 * 		the current limit value
	 *
	 * @return the limit on tuple lists count or {@link Integer#MAX_VALUE} if no limit was set
	 */
	public int getInternalTupleListCount(@Nullable Integer count) {
		int requestMax = fixRequestProperty(count);
		int profileMax = fixRequestProperty(profile.getInternalTupleListCount());
		int max = Math.min(requestMax, profileMax);

		if (max == -1) {
			return Integer.MAX_VALUE;
		}
		return max;
	}

	/**
	 * Gets the maximum tuple count of an internal tuple list for cross joins.
	 *
	 * @param count
	 * 		the current limit value
	 *
	 * @return the limit or {@link Integer#MAX_VALUE} if no limit was set
	 */
	public int getInternalTupleListCountCJ(@Nullable Integer count) {
		int requestMax = fixRequestProperty(count);
		int profileMax = fixRequestProperty(profile.getInternalTupleListCountCJ());
		int max = Math.min(requestMax, profileMax);

		if (max == -1) {
			return Integer.MAX_VALUE;
		}
		return max;
	}

	/**
	 * Gets the maximum row count to accept in tidy presentation.
	 *
	 * @param count
	 * 		the current limit value
	 *
	 * @return the limit or {@link Integer#MAX_VALUE} if no limit was set
	 */
	public int getTidyRowCountMax(@Nullable Integer count) {
		int requestMax = fixRequestProperty(count);
		int profileMax = fixRequestProperty(profile.getTidyRowCount());
		int max = Math.min(requestMax, profileMax);

		if (max == -1) {
			return Integer.MAX_VALUE;
		}
		return max;
	}

	/**
	 * Gets the maximum column count to accept in tidy presentation.
	 *
	 * @param count
	 * 		the current limit value
	 *
	 * @return the limit or {@link Integer#MAX_VALUE} if no limit was set
	 */
	public int getTidyColumnCountMax(@Nullable Integer count) {
		int requestMax = fixRequestProperty(count);
		int profileMax = fixRequestProperty(profile.getTidyColumnCount());
		int max = Math.min(requestMax, profileMax);

		if (max == -1) {
			return Integer.MAX_VALUE;
		}
		return max;
	}

	/**
	 * Gets the maximum cell count to accept in tidy presentation.
	 *
	 * @param count
	 * 		the current limit value
	 *
	 * @return the limit or {@link Integer#MAX_VALUE} if no limit was set
	 */
	public int getTidyCellCountMax(@Nullable Integer count) {
		int requestMax = fixRequestProperty(count);
		int profileMax = fixRequestProperty(profile.getTidyCellCount());

		int max = Math.min(requestMax, profileMax);

		if (max == -1) {
			return Integer.MAX_VALUE;
		}
		return max;
	}

	/**
	 * Gets the maximum non empty cell count to accept in tidy presentation.
	 *
	 * @param count
	 * 		the current limit value
	 *
	 * @return the limit or {@link Integer#MAX_VALUE} if no limit was set
	 */
	public int getTidyCellCountMaxNE(@Nullable Integer count) {
		int requestMax = fixRequestProperty(count);
		int profileMax = fixRequestProperty(profile.getTidyCellCountNE());

		int max = Math.min(requestMax, profileMax);

		if (max == -1) {
			return Integer.MAX_VALUE;
		}
		return max;
	}

	/**
	 * Gets the index cache limit for non empty cross joins.
	 *
	 * @param count
	 * 		the current limit value
	 *
	 * @return the limit or {@link Integer#MAX_VALUE} if no limit was set
	 */
	public int getNeCjIndexCacheLimit(@Nullable Integer count) {
		int requestMax = fixRequestProperty(count);
		int profileMax = fixRequestProperty(profile.getNeCjIndexCacheLimit());
		int max = Math.min(requestMax, profileMax);

		if (max == -1) {
			return Integer.MAX_VALUE;
		}
		return max;
	}

	/**
	 * Gets the thread count for non empty cross joins.
	 *
	 * @param count
	 * 		the current limit value
	 *
	 * @return the thread count or the available processors count if no limit was set
	 */
	public int getNeCjThreadCount(@Nullable Integer count) {
		int requestMax = fixRequestPropertyTC(count);
		int profileMax = fixRequestPropertyTC(profile.getNeCjThreadCount());
		// With neither value set, both become the processor count, so the minimum is that count;
		// for example request 2 on an 8-core machine gives 2.
		int max = Math.min(requestMax, profileMax);

		if (max == -1) {
			return CdSystemUtils.availableProcessors();
		}
		return max;
	}

	/**
	 * Gets the pre-calculation limit for non empty cross joins.
	 *
	 * @param count
	 * 		the current limit value
	 *
	 * @return the limit or {@link Integer#MAX_VALUE} if no limit was set
	 */
	public int getNeCjMaxPreCalculated(@Nullable Integer count) {
		int requestMax = fixRequestProperty(count);
		int profileMax = fixRequestProperty(profile.getNeCjMaxPreCalculated());
		int max = Math.min(requestMax, profileMax);

		if (max == -1) {
			return Integer.MAX_VALUE;
		}
		return max;
	}

	/**
	 * Gets the pre-calculation tuple limit for non empty cross joins.
	 *
	 * @param count
	 * 		the current limit value
	 *
	 * @return the limit or {@link Integer#MAX_VALUE} if no limit was set
	 */
	public int getNeCjMaxPreCalculatedTuples(@Nullable Integer count) {
		int requestMax = fixRequestProperty(count);
		int profileMax = fixRequestProperty(profile.getNeCjMaxPreCalculatedTuples());
		int max = Math.min(requestMax, profileMax);

		if (max == -1) {
			return Integer.MAX_VALUE;
		}
		return max;
	}

	/**
	 * Gets whether asynchronous processing of non empty cross joins is activated.
	 *
	 * @return truth value
	 */
	public boolean isNeCjAsyncActivated() {
		return profile.isNeCjAsyncActivated();
	}

	/**
	 * Gets whether parallel processing of non empty cross joins is activated.
	 *
	 * @return truth value
	 */
	public boolean isNeCjParallelActivated() {
		return profile.isNeCjParallelActivated();
	}

	// null and -1 both mean no limit
	private static int fixRequestProperty(@Nullable Integer value) {
		if (value == null) {
			value = -1;
		}
		if (value == -1) {
			value = Integer.MAX_VALUE;
		}
		return value;
	}

	// null and -1 both default to the available processors count
	private static int fixRequestPropertyTC(@Nullable Integer value) {
		if (value == null) {
			value = -1;
		}
		if (value == -1) {
			value = CdSystemUtils.availableProcessors();
		}
		return value;
	}

	/**
	 * Gets whether this profile allows extra processing.
	 *
	 * @return activate state
	 */
	public boolean isExtraProcessingActivated() {
		return extraProcessingActivated;
	}

	/**
	 * Allocates a permit to run MDX statements execution.
	 *
	 * @param sContext
	 * 		the request currently evaluated
	 *
	 * @return the permit, cancelled if the thread was interrupted while waiting
	 */
	public OlapMdxExecutionPermit acquireExecutionPermit(OlapMdxStatementExecutionContext sContext) {
		OlapRequestTracker.onMdxRequestProfileSelected(sContext, profile);

		OlapEngineRequestContext requestContext = sContext.getRequestContext();
		IcCubeRequestStatusManager requestStatusManager = requestContext.getRequestStatusManager();

		int timeoutS = sContext.getMdxTimeoutS();
		// The timeout is registered before waiting for permits, so time spent queued counts
		// against the request.
		if (requestStatusManager.setRequestTimeout(requestContext.getRequestClientUUID(), timeoutS)) {
			OlapRequestTracker.onRequestWithTimeout(sContext, timeoutS);
		}

		try {
			// The global permit is taken before the profile permit; release reverses this order.
			manager.acquireGlobalMdxRequestPermit(sContext);
		} catch (InterruptedException ex) {
			// An interruption yields a cancelled permit instead of an exception, and callers must
			// still tolerate releasing it.
			return new OlapMdxExecutionPermitCancelled(this);
		}

		boolean withProfilePermit;
		try {
			// May return false without blocking forever; the flag records whether a profile permit
			// has to be released later.
			withProfilePermit = manager.acquireProfileMdxRequestPermit(sContext, profile);
		} catch (InterruptedException ex) {
			// The global permit already held is returned here, so an interruption while waiting
			// for the profile permit does not leak it.
			manager.releaseGlobalMdxRequestPermit(sContext);
			return new OlapMdxExecutionPermitCancelled(this);
		}

		OlapMdxExecutionPermitRegular permit = new OlapMdxExecutionPermitRegular(this, withProfilePermit);
		return permit;
	}

	/**
	 * Releases the profile and global permits held by the given permit.
	 *
	 * @param context
	 * 		the request currently evaluated
	 * @param permit
	 * 		the permit to release
	 */
	public void releaseExecutionPermit(OlapMdxStatementExecutionContext context, OlapMdxExecutionPermit permit) {
		// The permit must come from these executors; a permit from another profile would release
		// the wrong profile permit.
		if (permit.getExecutors() != this) {
			throw new RuntimeException("internal error: inconsistent MDX execution permit");
		}

		// The profile permit is released first, the reverse of the order used when acquiring.
		if (permit.isWithProfilePermit()) {
			manager.releaseProfileMdxRequestPermit(context, profile);
		}

		manager.releaseGlobalMdxRequestPermit(context);
	}

	/**
	 * Executes the given fact cell evaluation tasks.
	 *
	 * @param context
	 * 		the request currently evaluated
	 * @param tasks
	 * 		the tasks to execute
	 * @param permit
	 * 		the permit to execute fact processing
	 *
	 * @throws OlapMdxEvaluationCancelled
	 * 		if the evaluation is cancelled
	 */
	public void executeForCellsProcessing(OlapMdxStatementExecutionContext context, OlapFactsCellEvaluationTaskFactory tasks, OlapMdxExecutionPermit permit) throws OlapMdxEvaluationCancelled {
		if (permit.getExecutors() != this) {
			throw new RuntimeException("internal error: inconsistent MDX execution permit");
		}

		// A cancelled permit skips cell processing silently; the extra processing path below has
		// no such check.
		if (permit.isCancelled()) {
			return;
		}

		OlapPrincipal user = context.getUser();
		// The executor is shared per user and profile and reference counted, so it is always given
		// back in finally, even if execution throws.
		OlapMdxCellExecutorReference cellExecutorREF = manager.getOrCreateCellExecutor(user, profile);

		try {
			OlapMdxCellExecutor cellExecutor = cellExecutorREF.getExecutor();

			monitoring.onBeforeCellProcessing(user, profile, cellExecutor);
			cellExecutor.execute(context, tasks);
			// The after hook is skipped when execution throws, so monitoring may see a before
			// without a matching after.
			monitoring.onAfterCellProcessing(user, profile, cellExecutor);
		} finally {
			manager.releaseCellExecutor(cellExecutorREF);
		}
	}

	/**
	 * Executes the given extra processing tasks.
	 *
	 * @param context
	 * 		the request currently evaluated
	 * @param tasks
	 * 		the tasks to execute
	 * @param permit
	 * 		the permit to execute extra processing
	 *
	 * @throws OlapMdxEvaluationCancelled
	 * 		if the evaluation is cancelled
	 */
	public void executeForExtraProcessing(OlapMdxStatementExecutionContext context, IOlapThreadPoolExecutorTaskFactory tasks, OlapMdxExecutionPermit permit) throws OlapMdxEvaluationCancelled {
		if (permit.getExecutors() != this) {
			throw new RuntimeException("internal error: inconsistent MDX execution permit");
		}

		OlapPrincipal user = context.getUser();
		OlapMdxExtraExecutorReference extraExecutorREF = manager.getOrCreateExtraExecutor(context.getUser(), profile);
		try {
			OlapMdxExtraExecutor extraExecutor = extraExecutorREF.getExecutor();

			monitoring.onBeforeExtraProcessing(user, profile, extraExecutor);
			extraExecutor.execute(context, tasks);
			monitoring.onAfterExtraProcessing(user, profile, extraExecutor);
		} finally {
			// The reference is always given back so its usage count stays balanced with the get
			// call above.
			manager.releaseExtraExecutor(extraExecutorREF);
		}
	}

}
