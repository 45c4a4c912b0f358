package rallemex.iccube.olap.entity.member;

/**
 * Indexed read-only access to measures; indexes run from 0 to size() - 1.
 */
public interface IOlapMeasureHolder<T extends IOlapMeasure> {

	/* METHODS */

	/**
	 * @return the number of contained measures within this holder
	 */
	int size();

	/**
	 * @param index required measure position
	 * @return the measure contained at the given position
	 */
	T get(int index);

}
