/*
 * Enumerates nine constants naming where a member comes from; no behaviour is attached.
 */
package rallemex.iccube.olap.entity.tuple.dimensionality;

public enum OlapMemberOrigin {
    AXIS(),
    SLICER,
    DEFAULTS(),

    ROLLUP(),
    I_TUPLE(),
    LAMBDA_TUPLE(),
    CALC_MEMBER(),
    OTHER(),
    SUBSELECT()
}
