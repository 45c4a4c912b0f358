/*
 * A lazily iterated tuple set holding tuples materialized under a set name; it reports itself as a
 * named set, not an AS-named one, and exposes the name through getName and toString.
 */
package rallemex.iccube.olap.entity.set;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

public class OlapIteratorNamedTupleSet<T extends OlapTuple> extends OlapIteratorTupleSet<T> {
	private final String asName;

	OlapIteratorNamedTupleSet(String asName, boolean isSlicerFiltered, OlapIterator<T> members) {
		super(isSlicerFiltered, members);
		this.asName = asName;
	}

	@Override
	public boolean isNamedSet() {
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
