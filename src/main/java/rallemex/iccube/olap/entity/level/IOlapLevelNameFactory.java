package rallemex.iccube.olap.entity.level;

/**
 * Global level per hierarchy name factory API
 */
public interface IOlapLevelNameFactory {

	/* METHODS */

	/**
	 * @param depth level depth
	 * @return unique level name within the hierarchy for the given depth level
	 */
	String createLevelName(int depth);

}
