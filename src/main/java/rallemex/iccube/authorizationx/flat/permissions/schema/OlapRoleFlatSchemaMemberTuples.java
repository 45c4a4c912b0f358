package rallemex.iccube.authorizationx.flat.permissions.schema;

import rallemex.iccube.olap.entity.tuple.IOlapTuple;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.List;

/**
 * Tuples of one sign only. isAccepting either allows the listed tuples or denies them, depending
 * on the subclass.
 */
abstract class OlapRoleFlatSchemaMemberTuples {

	/**
	 * get 'authorized' toggle
	 *
	 * @return true if positive, otherwise false
	 */
	abstract boolean isPlus();

	/**
	 * add a new tuple
	 *
	 * @param tuple a tuple
	 */
	abstract void authorizeTuple(OlapTuple tuple);

	/**
	 * returns all tuples added
	 *
	 * @return tuples
	 */
	abstract List<OlapTuple> getTuples();

	/**
	 * check if the tuple is in the set
	 *
	 * @param tuple a tuple
	 * @return true if the set should include the tuple, otherwise false
	 */
	abstract boolean isAccepting(IOlapTuple tuple);
}
