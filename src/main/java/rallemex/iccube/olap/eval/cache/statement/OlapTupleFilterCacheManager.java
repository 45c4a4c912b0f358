/*
 * Holds the tuple filter for one filter chain of a statement, together with a back reference to
 * the OlapStatementCacheManager that creates it and shares it per distinct chain.
 */
package rallemex.iccube.olap.eval.cache.statement;

import rallemex.iccube.olap.eval.filter.dimension.OlapChainTupleFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;

import org.jetbrains.annotations.Nullable;

public class OlapTupleFilterCacheManager
{
    private final OlapStatementCacheManager owner;

    @Nullable
    private final OlapTupleFilter filter;

    /**
     * A one-element chain is unwrapped to its single element. Null stays null, and any other chain
     * is kept whole.
     */
    public OlapTupleFilterCacheManager(OlapStatementCacheManager owner, @Nullable OlapChainTupleFilter filter)
    {
        this.owner = owner;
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
    public OlapTupleFilter getFilter()
    {
        return filter;
    }
}
