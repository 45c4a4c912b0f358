/*
 * Lets an implementing entity expose its tuple dimensionality.
 */
package rallemex.iccube.olap.entity.tuple.dimensionality;

public interface IOlapWithTupleDimensionality {
    OlapTupleDimensionality getTupleDimensionality();
}
