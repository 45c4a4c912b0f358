/*
 * Carries the state one non-empty crossjoin evaluation needs and forwards its work to the local
 * cluster. Most getters delegate to the statement execution context, while the error context and
 * the non-empty behavior are fixed at construction. The three fastcrossjoin_ methods each build
 * the session and statement cluster references from the statement context and call the cluster
 * operation of the same name with this object's own cluster reference. Both init methods first
 * make sure the cluster-side context exists. An optional extra execution lock lets parallel
 * crossjoin work get an executor, and the caller must release it when done.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.common.collection.CdPair;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextInitData;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.iccube.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef_;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef_;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper;
import rallemex.iccube.common.IOlapCancellingContext;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.dimension.OlapDimensionality;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapFastCrossjoinContext implements IOlapCancellingContext {
	
	/**
	 * When set, getInitialNonEmptyMaxRow reports -1 instead of the stored limit;
	 * newInstanceForCrossjoinIterator copies the flag into the contexts it builds.
	 */
	private final AtomicBoolean hackForNonEmptyX = new AtomicBoolean(false);

	/**
	 * Read once from the statement context in the constructor, so later changes there are not seen
	 * by this object.
	 */
	private final int initialNonEmptyMaxRow;
	/**
	 * Created in the constructor around this object and passed to every cluster call as the
	 * identity of this crossjoin's cluster-side context.
	 */
	private final S_FastCrossjoinContextRef clusterContextRef;
	
	private final OlapMdxStatementExecutionContext sContext;
	private final IOlapEvaluationExceptionContext eContext;
	private final S_NonEmptyBehavior nonEmptyBehavior;
	private final boolean parallelProcessing;

	/**
	 * Held between acquireParallelExecutor and releaseParallelExecutor; null means no extra
	 * executor is held.
	 */
	@Nullable
	private OlapMdxExtraExecutionLock mtEvalLock;
	/**
	 * Set by setStopCalculating, never cleared, and only read back through stopCalculating.
	 */
	private boolean stopCalculating;
		
	public OlapFastCrossjoinContext(
			OlapMdxStatementExecutionContext sContext,
			IOlapEvaluationExceptionContext eContext,
			S_NonEmptyBehavior nonEmptyBehavior
	) {
		// Every instance built through this constructor has parallel processing turned on.
		this(sContext, eContext, nonEmptyBehavior, true);
	}

	private OlapFastCrossjoinContext(
			OlapMdxStatementExecutionContext sContext,
			IOlapEvaluationExceptionContext eContext,
			S_NonEmptyBehavior nonEmptyBehavior,
			boolean parallelProcessing
	) {
		this.parallelProcessing = parallelProcessing;

		this.clusterContextRef = new S_FastCrossjoinContextRef(this);
		
		this.sContext = sContext;
		this.eContext = eContext;
		this.nonEmptyBehavior = nonEmptyBehavior;
		initialNonEmptyMaxRow = sContext.getInitialNonEmptyMaxRow();
	}


	public OlapProperties getRequestProperties() {
		return sContext.getRequestProperties();
	}

	/**
	 * Asks the statement context for a CROSSJOIN lock only when none is held, so repeated calls
	 * reuse the same lock. Returns false when parallel processing is off or the statement context
	 * hands back no lock, and a later call then tries again.
	 */
	public boolean acquireParallelExecutor() {
		if (parallelProcessing && (mtEvalLock == null)) {
			mtEvalLock = sContext.acquireMdxExtraExecutionLock(OlapMdxExtraExecutorUsage.CROSSJOIN);
		}
		return mtEvalLock != null;
	}

	/**
	 * Gives the lock back to the statement context and clears it, so the next acquire requests a
	 * fresh one. With no lock held it does nothing.
	 */
	public void releaseParallelExecutor() {
		if (mtEvalLock != null) {
			sContext.releaseMdxExtraExecutionLock(mtEvalLock);
			mtEvalLock = null;
		}
	}

	@Override
	public boolean isCancelling() {
		return sContext.isCancelling();
	}

	public boolean isForTidyEvaluation() {
		return sContext.isForTidyEvaluation();
	}

	@Override
	public void assertNotCancelling(String message) {
		sContext.assertNotCancelling(message);
	}

	public void registerHousekeeper(MdxHousekeeper housekeeper) {
		sContext.registerHousekeeper(housekeeper);
	}

	/**
	 * The sibling shares the statement context, error context and non-empty behavior, but gets its
	 * own cluster reference, no lock and a cleared stop flag. Only the hackForNonEmptyX flag is
	 * carried over.
	 */
	public OlapFastCrossjoinContext newInstanceForCrossjoinIterator() {
		var ctxt = new OlapFastCrossjoinContext(sContext, eContext, nonEmptyBehavior);
		if (this.hackForNonEmptyX.get()) {
			ctxt.hackForNonEmptyX();
		}		
		return ctxt;
	}
	
	public String __debug() {
		return "";
	}

	public S_FastCrossjoinContextRef getClusterContextRef() {
		return clusterContextRef;
	}

	public OlapMdxStatementExecutionContext getStatementContext() {
		return sContext;
	}


	public int getInternalTupleListCountCJ() {
		// A GFContext error context supplies its own count; any other kind falls back to the
		// statement's count.
		if (eContext instanceof GFContext gContext) {
			return gContext.getInternalTupleListCountCJ();
		}
		return sContext.getInternalTupleListCountCJ();
		
	}

	public IOlapEvaluationExceptionContext getErrorContext() {
		return eContext;
	}

	public OlapTupleDimensionalityCache getTupleDimensionalityCache() {
		return sContext.getTupleDimensionalityCache(); 
	}

	@Nullable
	public OlapInstrExecListener getInstrExecListener() {
		return sContext.getInstrExecListener();
	}

	public void logOnCompleted(Logger logger) {
		
	}

	//============================================================================================
	// fastcrossjoin (cluster backend)
	
	
	
	public List<CjBitmapHelper.CjBitmap> fastcrossjoin_init(List<List<OlapTuple>> tuples,
			OlapTupleDimensionality cjTupleDimensionality,
			int limitSize
		) {
			
			// created first
			createClusterContext();
			
			// Each inner tuple list becomes one S_FactTuplesDef, and the order of the outer list
			// is kept.
			List<S_FactTuplesDef> clusterTuples = tuples.stream().map(OlapFastCrossjoinContext::tranform).collect(Collectors.toList());

			var sContext = getStatementContext();
			S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
			S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
			OlapEngineRequestContext requestContext = sContext.getRequestContext();
			M_LocalCluster cluster = requestContext.getCluster();
			// The bitmaps returned by the cluster are handed back unchanged.
			List<CjBitmapHelper.CjBitmap> bitmaps = cluster.fastcrossjoin_init(sessionContextRef, mdxStatementContextRef, clusterContextRef, this.nonEmptyBehavior, cjTupleDimensionality, clusterTuples, limitSize);
			return bitmaps;
	
		}
		
		/**
		 * Sends one non-empty bitmap for the tuple list at tupleListindex, with its start and end
		 * bounds, to the cluster-side context, creating that context first if needed.
		 */
		public void fastcrossjoin_initReduce(CjBitmapHelper.CjBitmap isNotEmpty, int tupleListindex, int start, int end) {
			
			// created first
			createClusterContext();
			
			var sContext = getStatementContext();
			S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
			S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
			OlapEngineRequestContext requestContext = sContext.getRequestContext();
			M_LocalCluster cluster = requestContext.getCluster();

			cluster.fastcrossjoin_initReduce(sessionContextRef, mdxStatementContextRef, clusterContextRef, this.nonEmptyBehavior, isNotEmpty, tupleListindex, start, end);
		}
		
		/**
		 * Unlike the two init methods, this one does not call createClusterContext. A filter tuple
		 * is sent to the cluster only when it is neither calculated nor an All tuple; otherwise
		 * the reducers come back unchanged, paired with 0.
		 */
		public CdPair<List<CjBitmapHelper.CjTupleListReducer>, Integer> fastcrossjoin_reduce(int tupleListindex, List<CjBitmapHelper.CjTupleListReducer> tuplesReducer, OlapTuple filterMembers) {
			if (!filterMembers.isCalculated() && !filterMembers.isAll()) {
				
				var sContext = getStatementContext();
				S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
				S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
				OlapEngineRequestContext requestContext = sContext.getRequestContext();
				M_LocalCluster cluster = requestContext.getCluster();
				// The filter tuple is wrapped as a cluster fact tuple definition before it is
				// sent.
				S_FactTupleDef_ s_filterMembers = new S_FactTupleDef_(filterMembers);
				CdPair<List<CjBitmapHelper.CjTupleListReducer>, Integer> bitmaps = cluster.fastcrossjoin_reduce(sessionContextRef, mdxStatementContextRef, clusterContextRef, this.nonEmptyBehavior, tupleListindex, tuplesReducer, s_filterMembers);
				return bitmaps;
				
			} else {
				return new CdPair<>(tuplesReducer, 0);
			}
		}

	// Tools
	
	private static S_FactTuplesDef tranform(List<? extends S_FactTupleDef> tuples) {
		return new S_FactTuplesDef_(tuples);
	}

	// cluster lifecycle

	private void createClusterContext() {
		// Locking the shared reference makes concurrent callers run the check and the creation one
		// at a time. Once the reference reports itself created, later calls return at once.
		synchronized (clusterContextRef) {
			if (clusterContextRef.isCreated()) {
				return;
			}
			
			var sContext = getStatementContext();
			S_MdxSessionContextRef sessionContextRef = sContext.getSessionContext().getClusterContextRef();
			S_MdxStatementRequestContextRef mdxStatementContextRef = sContext.getClusterContextRef();
			OlapEngineRequestContext requestContext = sContext.getRequestContext();
			M_LocalCluster cluster = requestContext.getCluster();

			// The init data ties the new cluster-side context both to the statement's reference
			// and to this crossjoin's reference.
			cluster.createFastCrossjoinContext(sessionContextRef, new S_FastCrossjoinContextInitData(mdxStatementContextRef, clusterContextRef));
		}

	}

	public OlapDimensionality toDimensionality(OlapTupleDimensionality iterTupleDimensionality) {
		return getStatementContext().getSchema().toDimensionality(iterTupleDimensionality);
	}

	public boolean isNonEmptyZero() {
		return nonEmptyBehavior.isZero();
	}

	/**
	 * Throws for a transparent non-empty behavior; otherwise returns true when the behavior has at
	 * least one node.
	 */
	public boolean hasNonEmpty() {
		if (nonEmptyBehavior.isTransparent())
			throw new RuntimeException("internal error: crossjoin w/ transparent non-empty behavior!");
		
		return !nonEmptyBehavior.getNodes().isEmpty();
	}

	public String logNonEmptyBehavior() {
		return nonEmptyBehavior.toString();
	}

	public int getInitialNonEmptyMaxRow() {
		// Returns -1 once hackForNonEmptyX has been called on this instance or copied into it;
		// otherwise returns the value captured in the constructor.
		if (hackForNonEmptyX.get())
			return -1;
		
		return this.initialNonEmptyMaxRow;
	}

	public void hackForNonEmptyX() {
		hackForNonEmptyX.set(true);
	}

	public int getNeCjThreadCount() {
		return sContext.getNeCjThreadCount();
	}

	public int getNeCjMaxPreCalculated() {
		return sContext.getNeCjMaxPreCalculated();
	}

	public int getNeCjMaxPreCalculatedTuples() {
		return sContext.getNeCjMaxPreCalculatedTuples();
	}

	public boolean isNeCjAsyncActivated() {
		return sContext.isNeCjAsyncActivated();
	}

	public boolean isNeCjParallelActivated() {
		return sContext.isNeCjParallelActivated();
	}

	public void setStopCalculating() {
		this.stopCalculating = true;
	}
	
	public boolean stopCalculating() {
		return this.stopCalculating;
	}
}
