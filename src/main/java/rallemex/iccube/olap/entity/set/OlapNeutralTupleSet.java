/*
 * A singleton tuple set that stands for a neutral element: it is empty, reports isNeutralElement,
 * and answers every slicing, ordering and materializing call with itself. Where another type is
 * needed, it returns an empty list-backed set that also reports isNeutralElement. That is either
 * the shared one from asTupleList or a new AS-named one that keeps the given name. Equality and
 * hash go by identity, and the private constructor leaves INSTANCE as the only object.
 */
package rallemex.iccube.olap.entity.set;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.select.context.OlapSetFormulaEvaluationContext;

import java.util.Collections;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class OlapNeutralTupleSet<T extends OlapTuple> extends OlapTupleSet<T> {
	public static final OlapNeutralTupleSet INSTANCE = new OlapNeutralTupleSet();

	/**
	 * An empty list set whose override keeps the neutral marker when this set is converted to a
	 * list set.
	 */
	private static final OlapListTupleSet AS_TUPLE_LIST = new OlapListTupleSet(Collections.emptyList()) {
		@Override
		public boolean isNeutralElement() {
			return true;
		}
	};

	private OlapNeutralTupleSet() { }

	@Override
	public boolean isNeutralElement() {
		return true;
	}

	@Override
	public long fastEstimatedSize() {
		return 0;
	}

	@Override
	public boolean mightHaveCalcMember() {
		return false;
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
		return 0;
	}

	@Override
	public @Nullable T _getSlow(int index) {
		return null;
	}

	@Override
	public OlapTupleSet<T> head(int count) {
		return this;
	}

	@Override
	public OlapTupleSet<T> tail(int count) {
		return this;
	}

	@Override
	public OlapTupleSet<T> subset(int start, int count) {
		return this;
	}

	@Override
	public OlapListTupleSet<T> asTupleList() {
		return AS_TUPLE_LIST;
	}

	@Override
	public boolean isMembersCrossjoin() {
		return false;
	}

	/**
	 * Ignored, so isUnorder stays false.
	 */
	@Override
	public void setUnorder() {
	}

	@Override
	public boolean isUnorder() {
		return false;
	}

	@Override
	public boolean _isEmpty() {
		return true;
	}

	@Override
	public void forEach(Consumer<? super T> consumer) {
	}

	@Override
	public OlapIterator<T> getIterator(boolean forceCache) {
		return OlapIteratorFactory.empty();
	}

	@Override
	public @Nullable OlapTupleDimensionality getTupleDimensionality() {
		return null;
	}

	@Override
	public OlapTupleSet<T> hierarchize(boolean post) {
		return this;
	}

	@Override
	public OlapTupleSet<T> convertToMaterializedNamedSet(OlapSetFormulaEvaluationContext context, String name, int limit) {
		// Returns itself, so the requested name is dropped, unlike in convertToAsNamedSet.
		return this;
	}

	@Override
	public OlapTupleSet<T> convertToAsNamedSet(String name) {
		// A new set on each call, since it carries the caller's name; the anonymous override keeps
		// the neutral marker.
		return new OlapListAsNamedTupleSet<T>(name, Collections.emptyList()) {
			@Override
			public boolean isNeutralElement() {
				return true;
			}
		};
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
		// The unchecked cast holds because there are no tuples to contradict it.
		return (OlapTupleSet<OlapMember>) this;
	}

	@Override
	public boolean equals(Object o) {
		return this == o;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}
}
