/*
 * Declares a marker interface for dimensionality types; it has no methods.
 */
package rallemex.iccube.olap.entity;

public interface IOlapDimensionality
{
}
