/*
 * A tuple set that holds its tuples in a list, so size, indexed access and slicing are direct list
 * operations. head, tail, subset and limit return sets over subList views of the same list. They
 * return this set when the request already covers every tuple. asTupleList and the named
 * conversions wrap the same list object rather than copying it.
 */
package rallemex.iccube.olap.entity.set;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTupleHierarchizedList;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.select.context.OlapSetFormulaEvaluationContext;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class OlapListTupleSet<T extends OlapTuple> extends OlapTupleSet<T> {
	/**
	 * A shared empty set, declared with a raw type so it can stand in for any tuple type.
	 */
	public static final OlapListTupleSet EMPTY_TUPLE_SET = new OlapListTupleSet<>(Collections.emptyList());
	protected final List<T> tuples;
	/**
	 * Set at construction only through limit, or later by setUnorder; head, tail and subset
	 * produce sets with it false.
	 */
	private boolean unorder;

	private OlapListTupleSet(List<T> tuples, boolean unorder) {
		this.tuples = tuples;
		this.unorder = unorder;
	}

	OlapListTupleSet(List<T> tuples) {
		this.tuples = tuples;
	}

	@Override
	public long fastEstimatedSize() {
		return tuples.size();
	}

	@Override
	public boolean mightHaveCalcMember() {
		boolean hasCalcMember = false;

		// Stops at the first calculated tuple; an empty list gives false.
		for (int ii = 0; ii < tuples.size(); ii++) {
			T tuple = tuples.get(ii);

			if (tuple.isCalculated()) {
				hasCalcMember = true;
				break;
			}
		}

		return hasCalcMember;
	}

	@Override
	public OlapTupleSet<T> materialize() {
		return this;
	}

	@Override
	public boolean isSlicerFiltered() {
		return false;
	}

	@Override
	public int _sizeSlow() {
		return tuples.size();
	}

	@Override
	public @Nullable T _getSlow(int index) {
		// An index at or past the end gives null instead of an exception.
		if (index >= tuples.size()) {
			return null;
		}

		return tuples.get(index);
	}

	@Override
	public OlapTupleSet<T> head(int count) {
		if (count < 1) {
			return OlapSetFactory.empty();
		}

		// A count covering the whole list returns this set itself; for example, head(10) on 4
		// tuples.
		if (count >= tuples.size()) {
			return this;
		}

		List<T> xmembers = tuples.subList(0, count);
		return new OlapListTupleSet<>(xmembers);
	}

	@Override
	public OlapTupleSet<T> tail(int count) {
		if (count < 1) {
			return OlapSetFactory.empty();
		}

		if (count >= tuples.size()) {
			return this;
		}

		// Takes the last count tuples; for example, tail(2) on 5 tuples is the view from index 3
		// up to 5.
		List<T> xmembers = tuples.subList(tuples.size() - count, tuples.size());
		return new OlapListTupleSet<>(xmembers);
	}

	@Override
	public OlapTupleSet<T> subset(int start, int count) {
		// A start at or past the end gives the empty set; for example, subset(5, 1) on 5 tuples.
		if (start < 0 || start >= tuples.size()) {
			return OlapSetFactory.empty();
		}

		int to;
		// A count of -1 means up to the end. Any other count has its end clamped to the size; for
		// example, start 3 and count 10 on 5 tuples keeps indexes 3 and 4.
		if (count == -1) {
			to = tuples.size();
		} else {
			to = Math.min(start + count, tuples.size());
		}

		List <T> xmembers = tuples.subList(start, to);
		return new OlapListTupleSet<>(xmembers);
	}

	@Override
	public OlapListTupleSet<T> asTupleList() {
		// A new set over the same list; the unorder flag is not carried over.
		return new OlapListTupleSet<>(tuples);
	}

	@Override
	public boolean isMembersCrossjoin() {
		return false;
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
		return tuples.isEmpty();
	}

	@Override
	public void forEach(Consumer<? super T> consumer) {
		tuples.forEach(consumer);
	}

	@Override
	public OlapIterator<T> getIterator(boolean forceCache) {
		return OlapIteratorFactory.instance(tuples);
	}

	@Override
	public @Nullable OlapTupleDimensionality getTupleDimensionality() {
		// The dimensionality is taken from the first tuple alone; an empty list has none.
		if (tuples.isEmpty()) {
			return null;
		}

		return tuples.get(0).getTupleDimensionality();
	}

	@Override
	public OlapTupleSet<T> hierarchize(boolean post) {
		if (tuples.isEmpty()) {
			return this;
		}

		// The tuples are reordered through OlapTupleHierarchizedList and read back into a new
		// plain set; the empty case above skips this work.
		OlapTupleHierarchizedList list = new OlapTupleHierarchizedList(tuples, post);
		return new OlapListTupleSet<>(list.resetAndGetTupleList());
	}

	@Override
	public OlapTupleSet<T> convertToMaterializedNamedSet(OlapSetFormulaEvaluationContext context, String name, int limit) {
		// Nothing is copied or cut, since the tuples are already in a list, so context and limit
		// are not used.
		return new OlapListNamedTupleSet<>(name, tuples);
	}

	@Override
	public OlapTupleSet<T> convertToAsNamedSet(String name) {
		return new OlapListAsNamedTupleSet<>(name, tuples);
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
		// An empty list counts as a member set; otherwise only the first tuple is checked before
		// the unchecked cast.
		if (tuples.isEmpty()) {
			return (OlapTupleSet<OlapMember>) this;
		}

		if (tuples.get(0) instanceof OlapMember) {
			return (OlapTupleSet<OlapMember>) this;
		}

		return null;
	}

	///////////////////////////////////////////////////////////////////////////// UNDER THIS LINE -> WEIRD STUFFS

	public List<T> getTuples() {
		return tuples;
	}

	public T getItem(int lookupPos) {
		return tuples.get(lookupPos);
	}

	public int size() {
		return tuples.size();
	}

	public boolean hasCalculatedMember() {
		boolean hasCalcMember = false;
		for (int i = 0; i < tuples.size(); i++) {
			T t = tuples.get(i);
			if (t.isCalculated()) {
				hasCalcMember = true;
				break;
			}
		}
		return hasCalcMember;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		OlapListTupleSet<?> that = (OlapListTupleSet<?>) o;
		// Comparing getClass keeps a named subclass from equaling a plain set with the same
		// tuples.
		return (this.tuples.size() == that.tuples.size()) && this.tuples.equals(that.tuples);
	}

	@Override
	public int hashCode() {
		return tuples.hashCode();
	}

	public OlapListTupleSet<T> limit(int maxSize) {
		// A negative maxSize, or one at or above the size, leaves the set as is. Otherwise the
		// result keeps this set's unorder flag, unlike head.
		if (maxSize >= 0 && maxSize < tuples.size()) {
			List<T> ntuples = tuples.subList(0, maxSize);
			return new OlapListTupleSet<>(ntuples, unorder);
		}
		return this;
	}
}
