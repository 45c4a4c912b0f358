package rallemex.iccube.olap.entity.member;

import rallemex.iccube.enums.OlapAggregationType;

/**
 * Measure as seen by hierarchy roll-up.
 */
public interface IOlapMeasure {

	/* METHODS */

	/**
	 * @return the aggregation type used to collapse the measure towards the parent members of the hierarchy
	 */
	OlapAggregationType getHierarchyAggregationType();
}
