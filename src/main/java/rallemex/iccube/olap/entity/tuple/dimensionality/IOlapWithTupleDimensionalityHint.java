/*
 * Lets an implementing object supply a tuple dimensionality through getTupleDimensionalityHint.
 */
package rallemex.iccube.olap.entity.tuple.dimensionality;

public interface IOlapWithTupleDimensionalityHint {
    OlapTupleDimensionality getTupleDimensionalityHint();
}
