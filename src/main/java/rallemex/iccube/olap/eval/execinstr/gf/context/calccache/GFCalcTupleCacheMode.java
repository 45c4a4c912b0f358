/*
 * Selects which calculated members get per-tuple caching: all, none, or opt-in.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context.calccache;

public enum GFCalcTupleCacheMode {

    ALL,
    NONE,
    ON_DEMAND

}
