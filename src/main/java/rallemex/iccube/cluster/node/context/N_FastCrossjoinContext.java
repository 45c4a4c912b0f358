package rallemex.iccube.cluster.node.context;

import rallemex.common.collection.CdArrayList;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.cluster.node.facts.N_MeasureGroup;
import rallemex.iccube.cluster.node.schema.N_Schema;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextInitData;
import rallemex.iccube.cluster.shared.context.S_FastCrossjoinContextRef;
import rallemex.iccube.cluster.shared.schema.S_FactTupleDef;
import rallemex.iccube.cluster.shared.schema.S_FactTuplesDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureRef;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorNode;
import rallemex.iccube.collection.olapiterator.fastcj.OlapFastCrossjoinIterator;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapOrTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapAggregation;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmapOne;
import rallemex.iccube.olap.index.bitmap.facts.roaring.OlapFactsBitmapRoaringBuffer;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 *
 * Track all bitmap facts being calculated and accumulated, per fact table, during a fast-crossjoin, and
 * caches tuple bitmaps to avoid further recalculations.
 *
 * <p>Calculations will be stopped or not (if they are) and results cached or not (if we can) depending on the current request context.</p>
 *
 */
public class N_FastCrossjoinContext implements N_CancellingContext {

	/**
	 * When set, overrides the request's cache limit; a value of 0 turns the tuple bitmap cache
	 * off.
	 */
	@Nullable
	public static Integer TEST_CJ_CACHE_LIMIT = null;

	private final N_MdxStatementRequestContext owner;

	private final boolean neCrossjoinBitmapCacheActivated;
	private final int neCrossjoinBitmapCacheLimit;
	private final S_FastCrossjoinContextRef ref;
	private final OlapFastCrossjoinContext context;
	// this map is used to keep track of the global cj-filter / fact (component), updated
	//  per each new set being joined to that filter
	//  at the end, it will contain the whole cj-fact bitmap
	private final Map<N_FactPage, OlapFactsBitmap> bitmaps = new ConcurrentHashMap<>();

	// "NE" measure columns having null rows, per fact page
	private final Map<N_FactPage, List<OlapScalarEntityFactColumn>> nonEmptyBehaviorColumns = new ConcurrentHashMap<>();

	//cached tuple bitmaps used in CJ cache mechanism, per fact page and set
	private final Map<N_FactPage, OlapFactsBitmapRoaringBuffer[][]> getForReadCache = new ConcurrentHashMap<>();

	//list of all tuple sets
	private S_FactTuplesDef[] listTuples;

	// list of booleans for each tuple set, if false, the (per-fact-table) cache is not activated
	private boolean [] listTuplesCached;

	//sorted measure group used in NON EMPTY
	private N_MeasureGroup[] sortedMeasureGroups = null;

	/**
	 * @param owner mdx request context
	 * @param data request init. data
	 */
	public N_FastCrossjoinContext(N_MdxStatementRequestContext owner, S_FastCrossjoinContextInitData data) {
		this.owner = owner;
		// A limit of 0 deactivates the tuple bitmap cache entirely.
		final int limit = TEST_CJ_CACHE_LIMIT == null ? owner.getNonEmptyCrossjoinBitmapCacheLimit() : TEST_CJ_CACHE_LIMIT;
		this.neCrossjoinBitmapCacheLimit = limit;
		this.neCrossjoinBitmapCacheActivated = limit != 0;
		OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN.debug("[fast-crossjoin] non-empty index cache activated : " + neCrossjoinBitmapCacheActivated);
		OlapLoggers.MDX_EVALUATION_FAST_CROSSJOIN.debug("[fast-crossjoin] non-empty index cache limit : " + neCrossjoinBitmapCacheLimit);
		this.ref = data.getRef();
		// Registers this context on the shared ref so it can be resolved from it later.
		this.ref.setReferenced(this);
		this.context = data.getRef().context();
	}

	public N_MdxSessionContext getSessionContext() {
		return owner.getSessionContext();
	}

	public S_FastCrossjoinContextRef getRef() {
		return ref;
	}

	public N_Schema getSchemaContext() {
		return owner.getSchemaContext();
	}


	@Override
	public boolean isCancelling() {
		return owner.isCancelling();
	}



	/**
	 * Initialize one entry for that a fact table
	 *
	 * @param factPage underlying fact table
	 * @param cjTupleDimensionality underlying cj tuple (list) dimensionality
	 */
	public void init(N_FactPage factPage, OlapTupleDimensionality cjTupleDimensionality) {
		// putIfAbsent keeps the first global bitmap, so later calls for the same page do not reset
		// accumulated filtering.
		bitmaps.putIfAbsent(
				factPage,
				factPage.createGlobalBitmapForCj(owner.getMdxRequestContext(), cjTupleDimensionality));
	}

	/**
	 * called when evaluation of set is complete
	 * calculate which sets will be cached
	 * @param tuples - all sets in CJ tree
	 */
	public void initSet(CdArrayList<S_FactTuplesDef> tuples) {
		// The budget is split evenly across fact pages, e.g. a limit of 1000 with 4 pages gives
		// 250 tuples per page. Requires init to have been called at least once, otherwise bitmaps
		// is empty and this divides by zero.
		final int limit = neCrossjoinBitmapCacheLimit / bitmaps.size();
		listTuples = tuples.toArray(new S_FactTuplesDef[0]);
		listTuplesCached = new boolean[listTuples.length];
		int cumSize = 0;
		// Starts at 1, so set 0 is never cached; later sets are cached greedily in order while
		// their cumulative size fits, and a set too large is skipped without stopping the scan.
		for (int i = 1; i < listTuples.length; i++) {
			int listSize = listTuples[i].size();
			if (cumSize + listSize <= limit) {
				cumSize += listSize;
				listTuplesCached[i] = true;
			}
		}
	}


	/**
	 * Get cj-filter (component) for a partition table
	 *
	 * @param factPage fact partition
	 *
	 * @return current bitmap filter
	 */
	public OlapFactsBitmap getGlobalBitmap(N_FactPage factPage) {
		// Returns null for a page never passed to init.
		OlapFactsBitmap bitmap = bitmaps.get(factPage);
		return bitmap;
	}


	/**
	 * Get a tuple set of the cj tree
	 *
	 * @param index index of the set
	 *
	 * @return tuple set at that index
	 */
	public S_FactTuplesDef getInitialSet(int index) {
		return listTuples[index];
	}


	/**
	 * only bitmap AND switch
	 * <p>
	 * String processing is left unchanged for now
	 *
	 * @param measureGroup context for the current fact partition
	 * @param orTorFilter possibly updated component for the total filter
	 */
	public void addToGlobalFilter(N_FactPage measureGroup, IFactsBitmapOrTor orTorFilter) {
		// Nothing was added to the OR, so the global filter stays as is.
		if (orTorFilter.noAdds()) {
			return;
		}
		OlapFactsBitmap bitmapFilter = orTorFilter.facts_asBitmap();
		if (bitmapFilter == null || OlapFactsBitmapOne.isOneBitmap(bitmapFilter)) {
			//do NOT update the filter
			//(No-operation to do as the result won't change)
			return;
		}
		// The new global filter is the AND of the current one and this set's bitmap, narrowing it
		// with each joined set.
		IFactsBitmapAndTor andTor = OlapFactsBitmapAggregation.facts_createBitmapAndTor();
		andTor.add(bitmaps.get(measureGroup));
		andTor.add(bitmapFilter);
		//update the filter
		bitmaps.put(measureGroup, andTor.facts_asBitmap());
	}


	/**
	 * Get measure groups sorted by row size for a set of measures in a non empty clause
	 *
	 * @param nonEmptyBehavior NE clause
	 * @param measureGroupF function from measure group def. to measure group context
	 *
	 * @return sorted measure group context by row size
	 */
	public N_MeasureGroup[] getSortedMeasureGroupsByRowSize(S_NonEmptyBehavior nonEmptyBehavior,
															Function<OlapFactMeasureGroupBaseManager, N_MeasureGroup> measureGroupF) {
		// Computed once and reused; later calls ignore their arguments and return the first
		// result.
		if (sortedMeasureGroups == null) {
			N_MeasureGroup[] measuregroups =
					nonEmptyBehavior.
							getNodes().
							stream().map(t -> measureGroupF.apply(t.getMeasureGroupRef())).
							toArray(N_MeasureGroup[]::new);
			Long[] measureGroupSize = Arrays.stream(measuregroups).map(N_MeasureGroup::getRowCount).toArray(Long[]::new);
			// Sorted by ascending row count, smallest measure group first.
			sortedMeasureGroups = IntStream.range(0, measuregroups.length).boxed().
					sorted((i, j) -> Long.compare(measureGroupSize[i], measureGroupSize[j])).map(pos -> measuregroups[pos]).
					toArray(N_MeasureGroup[]::new);
		}
		return sortedMeasureGroups;
	}


	public void initCjTableContext(N_FactPage factPage) {
	}


	/**
	 * Used to get column ("NE" columns) if they have NULL rows (the columns must be measure columns
	 * in the given input "NE"-clause node - under setup conditions)
	 *
	 * @param nonEmptyBehavior NE clause
	 * @param factPage context for the underlying fact table
	 *
	 * @return set of columns restricting the context in the sense of NNN mode
	 */
	public List<OlapScalarEntityFactColumn> getFactColumnsWithNulls(S_NonEmptyBehavior nonEmptyBehavior, N_FactPage factPage) {
		// Computed once per fact page and cached; the NE clause given on later calls for the same
		// page is ignored.
		List<OlapScalarEntityFactColumn> cols = nonEmptyBehaviorColumns.computeIfAbsent(factPage, page -> {
			List<OlapScalarEntityFactColumn> columns = new ArrayList<>();
			S_NonEmptyBehaviorNode node = nonEmptyBehavior.getNode(factPage.getMeasureGroupDef());

			List<OlapMeasureMember> measures = node.getMeasures();
			List<OlapMeasureMember> addedMeasures = new ArrayList<>();
			// currently tested: only a single measure referencing a (storage) column
			if (measures != null) {
				// Only the single-measure case is handled; with zero or several measures the
				// result is an empty list.
				if (measures.size() == 1) {
					OlapMeasureMember measure = measures.getFirst();
					S_MeasureRef [] refs = measure.getClusterRefs();
					// A measure here must map to exactly one cluster ref holding an S_MeasureDef,
					// otherwise it is an internal error.
					if (refs.length != 1) {
						throw new RuntimeException("internal error: unexpected missing ref. for measure [" + measure.getNameX() + "] [" + refs.length + "]");
					}
					Object def = refs[0].getReferenced();
					if (!(def instanceof S_MeasureDef)) {
						if (def == null) {
							throw new RuntimeException("internal error: unexpected missing def. for measure [" + measure.getNameX() + "]");
						}
						else {
							throw new RuntimeException("internal error: unexpected def. for measure [" + measure.getNameX() + "] [" + def.getClass().getName() + "]");
						}
					}
					S_MeasureDef measureDef = (S_MeasureDef)def;
					OlapScalarEntityFactColumn col = factPage.getColumn(measureDef);
					// Only columns with null rows are returned, so a column without nulls yields
					// an empty list.
					if (col.hasNulls()) {
						columns.add(col);
						addedMeasures.add(measure);
					}
				}
			}
			if (!addedMeasures.isEmpty()) {
				OlapFastCrossjoinIterator.LOGGER.debug("[fast-crossjoin] measure with null rows "
						+ " [" + factPage.getName() + "] : "
						+ addedMeasures.stream().map(OlapMember::getNameX).collect(Collectors.joining(", ")));
			}
			return columns;
		});
		return cols;
	}


	/**
	 * @return initial non-empty max row
	 */
	public int getInitialNonEmptyMaxRow() {
		return context.getInitialNonEmptyMaxRow();
	}

	/**
	 * Cache helper for reusing tuple bitmaps already calculated for the set at {@code setIndex},
	 * keyed by tuple index. Without caching (cache deactivated or set not cached) the getter
	 * is applied on each call.
	 *
	 * @param factPage underlying fact table
	 * @param tuples tuples of the set
	 * @param setIndex level index within whole CJ tree
	 * @return cached bitmap
	 */
	public BitmapCache getCacheForTupleBitmaps(N_FactPage factPage, S_FactTuplesDef tuples, int setIndex) {
		// Cache off: the getter is applied on every call.
		if (!neCrossjoinBitmapCacheActivated) {
			return (tupleIdx, getter) -> getter.apply(tuples.get(tupleIdx));
		}
		// Per-page arrays are sized from listTuplesCached, so initSet must run before this; only
		// sets marked cached get a slot array.
		OlapFactsBitmapRoaringBuffer[][] cachePerFactPage = getForReadCache.
				computeIfAbsent(factPage, f -> {
					OlapFactsBitmapRoaringBuffer[][] cachedTuples = new OlapFactsBitmapRoaringBuffer[listTuplesCached.length][];
					for (int i = 0; i < listTuplesCached.length; i++) {
						if (listTuplesCached[i]) {
							cachedTuples[i] = new OlapFactsBitmapRoaringBuffer[listTuples[i].size()];
						}
					}
					return cachedTuples;
				});
		OlapFactsBitmapRoaringBuffer[] cachedTuples = cachePerFactPage[setIndex];

		// Set not selected by initSet: no caching for it.
		if (cachedTuples == null) {
			return (tupleIdx, getter) -> getter.apply(tuples.get(tupleIdx));
		}
		else {
			// Fills the slot on first access; the array is shared without synchronization, so
			// concurrent callers may both compute the same bitmap.
			return (tupleIdx, getter) -> {
				OlapFactsBitmapRoaringBuffer roaring = cachedTuples[tupleIdx];
				if (roaring == null) {
					roaring = cachedTuples[tupleIdx] = getter.apply(tuples.get(tupleIdx));
				}
				return roaring;
			};
		}
	}


	public void logOnCompleted(Logger logger) {
		// not implemented
	}

	/**
	 * Stopping criterion
	 * @return {@code true} if the process should stop asap.
	 */
	public boolean stopCalculating() {
		return context.stopCalculating();
	}

	@FunctionalInterface
	public interface BitmapCache {
		OlapFactsBitmapRoaringBuffer computeIfAbsent(int tupleIndex, Function<S_FactTupleDef, OlapFactsBitmapRoaringBuffer> getter);
	}

}
