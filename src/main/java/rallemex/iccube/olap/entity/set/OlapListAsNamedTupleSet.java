/*
 * A list-backed tuple set carrying the name it was given with AS; it reports itself as AS-named
 * and returns that name from getName and toString.
 */
package rallemex.iccube.olap.entity.set;

import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.List;

public class OlapListAsNamedTupleSet<T extends OlapTuple> extends OlapListTupleSet<T> {
	private final String asName;

	OlapListAsNamedTupleSet(String asName, List<T> tuples) {
		super(tuples);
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
