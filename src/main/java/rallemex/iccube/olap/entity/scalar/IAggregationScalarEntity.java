/*
 * Marker interface with no members, implemented by the averaging aggregation entity.
 */
package rallemex.iccube.olap.entity.scalar;

public interface IAggregationScalarEntity {
}
