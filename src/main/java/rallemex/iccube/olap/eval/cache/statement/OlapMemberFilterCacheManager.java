/*
 * Holds the member filter for one filter chain of a statement; OlapStatementCacheManager creates
 * these and keeps one per distinct chain.
 */
package rallemex.iccube.olap.eval.cache.statement;

import rallemex.iccube.olap.eval.filter.dimension.OlapChainMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import org.jetbrains.annotations.Nullable;

public class OlapMemberFilterCacheManager
{
    @Nullable
    private final OlapMemberFilter filter;

    /**
     * A chain of exactly one filter is unwrapped to that element, so callers skip the chain
     * wrapper. Any other chain is kept as is, and null stays null.
     */
    public OlapMemberFilterCacheManager(@SuppressWarnings("unused") OlapStatementCacheManager owner, @Nullable OlapChainMemberFilter filter)
    {
        if (filter == null) {
            this.filter = filter;
        }
        else if (filter.size() == 1) {
            this.filter = filter.get(0);
        }
        else {
            this.filter = filter;
        }
    }

    @Nullable
    public OlapMemberFilter getFilter()
    {
        return filter;
    }
}
