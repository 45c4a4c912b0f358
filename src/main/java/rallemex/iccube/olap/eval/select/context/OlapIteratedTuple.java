/*
 * Pairs a tuple with the set it comes from and its position during iteration over that set. The
 * ordinal is wrapped once, at construction, as a numeric entity.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.lambda.IOlapLambdaProcessingEnabled;

public class OlapIteratedTuple implements IOlapLambdaProcessingEnabled<OlapIteratedTuple> {
	private final OlapTupleSet set;
	private final OlapTuple tuple;
	private final OlapNumericEntity ordinal;
	
	public OlapIteratedTuple(OlapTupleSet set, OlapTuple tuple, int ordinal) {
		this.set = set;
		this.tuple = tuple;
		this.ordinal = new OlapNumericEntity(ordinal);
	}

	/**
	 * All fields are final, so parallel lambda workers share this same instance instead of
	 * receiving a copy.
	 */
	@Override
	public OlapIteratedTuple forkForParallelLambdaProcessing() {
		return this;
	}
	
	public OlapTupleSet getSet() {
		return set;
	}
	
	public OlapTuple getTuple() {
		return tuple;
	}
	
	public OlapNumericEntity getOrdinal() {
		return ordinal;
	}
	
	@Override
	public String toString() {
		// Prints only the ordinal entity, not the tuple or the set.
		return String.valueOf(ordinal);
	}
}
