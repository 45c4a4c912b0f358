/*
 * Contract for a check that accepts or rejects a whole tuple.
 */
package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.olap.entity.tuple.IOlapTuple;

public interface IOlapSimpleExistsFilter
{
    boolean isAccepting(IOlapTuple tuple);
}
