/*
 * A tuple set backed by an OlapIterator, so tuples are produced on demand rather than held in a
 * list. Reads go through getIterator, which returns a new instance from the stored iterator and
 * may first wrap that iterator in a caching one. Operations that need every tuple reset the
 * instance and read until next returns null. The slow size is counted once and kept. head, tail
 * and subset return new sets over derived iterators, and the named conversions either copy tuples
 * into a list or keep the iterator and attach the name.
 */
package rallemex.iccube.olap.entity.set;

import rallemex.common.collection.CdPaginatedList;
import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.OlapIteratorHelper;
import rallemex.iccube.collection.olapiterator.OlapBaseIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.collection.olapiterator.cache.OlapCachingIterator;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.result.slicer.OlapSlicerFilter;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleHierarchizedList;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.select.context.OlapSetFormulaEvaluationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class OlapIteratorTupleSet<T extends OlapTuple> extends OlapTupleSet<T> {
	/**
	 * True when built from a slicer filter or when passed in as true; both named conversions carry
	 * it over.
	 */
	private final boolean isSlicerFiltered;
	private volatile OlapIterator<T> tuples;
	/**
	 * -1 means not yet counted; _sizeSlow fills it in, and fastEstimatedSize prefers it from then
	 * on.
	 */
	private volatile int size = -1;
	/**
	 * Only ever set to true, by setUnorder; no method here clears it.
	 */
	private boolean unorder;

	OlapIteratorTupleSet(OlapIterator<T> tuples) {
		this(false, tuples);
	}

	OlapIteratorTupleSet(OlapSlicerFilter slicerFilter, OlapTupleSet<T> filteredSet) {
		// The source set's iterator is wrapped by the slicer's filter, so tuples are filtered
		// lazily as they are read rather than up front.
		OlapIterator<T> iterator = filteredSet.getIterator(false);
		IOlapIteratorFilter<OlapTuple> filter = slicerFilter.asOlapTupleIteratorFilter();

		this.isSlicerFiltered = true;
		this.tuples = OlapIteratorFactory.filter(iterator, filter);
	}

	OlapIteratorTupleSet(boolean isSlicerFiltered, OlapIterator<T> tuples) {
		this.isSlicerFiltered = isSlicerFiltered;
		this.tuples = tuples;
	}

	@Override
	public long fastEstimatedSize() {
		// Once _sizeSlow has counted the tuples, the exact count replaces the iterator's estimate.
		if (size != -1) {
			return size;
		}

		return tuples.fastEstimatedSize();
	}

	@Override
	public boolean mightHaveCalcMember() {
		return tuples.mightHaveCalcMember();
	}

	@Override
	public OlapTupleSet<T> materialize() {
		List<T> myTuples = new CdPaginatedList<>();
		OlapIterator<T> myIterator = this.getIterator(false);
		T myTuple;

		// The reset starts the new instance at its first tuple; the loop ends at the first null,
		// which marks the end.
		myIterator.reset();
		while ((myTuple = myIterator.next()) != null) {
			myTuples.add(myTuple);
		}

		return OlapSetFactory.instance(myTuples);
	}

	@Override
	public boolean isSlicerFiltered() {
		return isSlicerFiltered;
	}

	@Override
	public int _sizeSlow() {
		if (size == -1) {
			// Counts through a new iterator instance and stores the result, so later calls and
			// fastEstimatedSize reuse it.
			size = getIterator(false)._sizeSlow();
		}

		return size;
	}

	@Override
	public @Nullable T _getSlow(int index) {
		// Negative indexes give null here; any other index goes to the iterator's own slow lookup.
		if (index < 0) {
			return null;
		}

		return getIterator(false)._getSlow(index);
	}

	@Override
	public OlapTupleSet<T> head(int count) {
		if (count < 1) {
			return OlapSetFactory.empty();
		}

		// head is taken from the stored iterator directly, limiting the result to its first count
		// tuples.
		OlapIterator<T> hiterator = tuples.head(count);
		return OlapSetFactory.instance(hiterator);
	}

	@Override
	public OlapTupleSet<T> tail(int count) {
		if (count < 1) {
			return OlapSetFactory.empty();
		}

		OlapIterator<T> iterator = getIterator(false);
		OlapIterator<T> titerator = OlapIteratorFactory.tail(iterator, count);

		return OlapSetFactory.instance(titerator);
	}

	@Override
	public OlapTupleSet<T> subset(int start, int count) {
		if (start < 0 || count == 0) {
			return OlapSetFactory.empty();
		}

		// A negative count uses the whole sequence, so the subset runs to the end. Otherwise only
		// the first start + count tuples are read; for example, start 2 and count 3 read through
		// head(5) before subset cuts out the range.
		OlapIterator<T> iterator = (count < 0) ? this.getIterator(false) : tuples.head(start + count);
		OlapIterator<T> siterator = OlapIteratorFactory.subset(iterator, start, count);

		return OlapSetFactory.instance(siterator);
	}

	@Override
	public OlapListTupleSet<T> asTupleList() {
		OlapIterator<T> iter = this.getIterator(false);
		ArrayList<T> list = new ArrayList<>();
		T tuple;

		iter.reset();
		while ((tuple = iter.next()) != null) {
			list.add(tuple);
		}

		// Drops spare capacity, since the returned set keeps this list.
		list.trimToSize();

		return new OlapListTupleSet<>(list);
	}

	@Override
	public boolean isMembersCrossjoin() {
		return tuples.isMembersCrossjoin();
	}

	@Override
	public @Nullable OlapTupleSet<T> decorateMemberCrossjoin(Function<OlapIterator<OlapMember>, OlapIterator<OlapMember>> t) {
		OlapBaseIterator<T> iterator = tuples.decorateMemberCrossjoin(t);
		// A null from the iterator means it could not be decorated, and that null is passed on to
		// the caller.
		return iterator == null ? null : OlapSetFactory.instance(iterator);
	}

	@Override
	public void setUnorder() {
		unorder = true;
	}

	@Override
	public boolean isUnorder() {
		return unorder;
	}

	@Override
	public boolean _isEmpty() {
		return tuples._isEmpty();
	}

	@Override
	public void forEach(Consumer<? super T> consumer) {
		OlapIterator<T> iter = this.getIterator(false);
		T tuple;

		iter.reset();
		while ((tuple = iter.next()) != null) {
			consumer.accept(tuple);
		}
	}

	@Override
	public OlapTupleSet<T> hierarchize(boolean post) {
		OlapTupleHierarchizedList list = new OlapTupleHierarchizedList(post);
		OlapIterator<T> myTuples = this.getIterator(false);
		T tuple;

		myTuples.reset();
		while ((tuple = myTuples.next()) != null) {
			list.add(tuple);
		}

		return new OlapListTupleSet<>(list.resetAndGetTupleList());
	}

	@Override
	public synchronized OlapIterator<T> getIterator(boolean forceCache) {
		if (forceCache && !tuples.isCacheUseless()) {
			tuples = new OlapCachingIterator<>(tuples.newInstance());
		}

		// Callers get a new instance each time, not the stored iterator itself.
		return tuples.newInstance();
	}

	@Override
	public @Nullable OlapTupleDimensionality getTupleDimensionality() {
		return tuples.getTupleDimensionality();
	}

	@Override
	public OlapTupleSet<T> convertToMaterializedNamedSet(OlapSetFormulaEvaluationContext context, String name, int limit) {
		// Tuples are copied out, up to limit, and the named set then iterates over that list
		// instead of the source iterator.
		List<T> materialized = OlapIteratorHelper.extractTuplesForSetMaterialization(context, getIterator(false), name, limit);
		return new OlapIteratorNamedTupleSet<>(name, isSlicerFiltered, OlapIteratorFactory.instance(materialized));
	}

	@Override
	public OlapTupleSet<T> convertToAsNamedSet(String name) {
		// Unlike the materialized case, nothing is copied; the named set reads through a new
		// instance of this set's iterator.
		return new OlapIteratorAsNamedTupleSet<>(name, isSlicerFiltered, getIterator(false));
	}

	@Override
	public boolean isNamedSet() {
		return false;
	}

	@Override
	public boolean isAsNamedSet() {
		return false;
	}

	@Override
	public @Nullable String getName() {
		return null;
	}

	@Override
	public @Nullable OlapTupleSet<OlapMember> asMemberSet() {
		// The unchecked cast rests on the iterator reporting that it yields members.
		return getIterator(false).isMemberIterator()
				? (OlapTupleSet<OlapMember>) this
				: null;
	}

	///////////////////////////////////////////////////////////////////////////// UNDER THIS LINE -> WEIRD STUFFS

	public boolean isCrossjoin() {
		return tuples.isCrossjoin();
	}

	public void hackForNonEmptyX() {
		tuples.hackForNonEmptyX();
	}
}
