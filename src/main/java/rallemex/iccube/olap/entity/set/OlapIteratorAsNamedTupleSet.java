/*
 * A lazily iterated tuple set that carries the name it was given with AS; it reports itself as
 * AS-named and returns that name from getName and toString, while all tuple access stays in the
 * parent class.
 */
package rallemex.iccube.olap.entity.set;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

public class OlapIteratorAsNamedTupleSet<T extends OlapTuple> extends OlapIteratorTupleSet<T> {
	private final String asName;

	OlapIteratorAsNamedTupleSet(String asName, boolean isSlicerFiltered, OlapIterator<T> members) {
		super(isSlicerFiltered, members);
		this.asName = asName;
	}

	@Override
	public boolean isAsNamedSet() {
		return true;
	}

	@Override
	public String getName() {
		return asName;
	}

	@Override
	public String toString() {
		return asName;
	}
}
