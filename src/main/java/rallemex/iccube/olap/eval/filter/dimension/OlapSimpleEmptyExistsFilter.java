/*
 * Stateless exists filter that accepts every tuple, shared as one instance.
 * OlapChainedSimpleExistsFilter recognizes this instance by reference, skipping it when added and
 * returning it when empty.
 */
package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.olap.entity.tuple.IOlapTuple;

public class OlapSimpleEmptyExistsFilter implements IOlapSimpleExistsFilter
{
    /**
     * Only instance, since the constructor is private; comparing with == identifies it.
     */
    public static final IOlapSimpleExistsFilter INSTANCE = new OlapSimpleEmptyExistsFilter();

    private OlapSimpleEmptyExistsFilter() {
    }

    @Override
    public boolean isAccepting(IOlapTuple tuple) {
        return true;
    }
}
