/*
 * A list-backed tuple set carrying the name of a materialized named set; it reports itself as a
 * named set and returns that name from getName and toString.
 */
package rallemex.iccube.olap.entity.set;

import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.List;

public class OlapListNamedTupleSet<T extends OlapTuple> extends OlapListTupleSet<T> {
	private final String asName;

	OlapListNamedTupleSet(String asName, List<T> tuples) {
		super(tuples);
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
