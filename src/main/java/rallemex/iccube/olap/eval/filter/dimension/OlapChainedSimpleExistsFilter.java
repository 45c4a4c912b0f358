/*
 * Collects simple exists filters and accepts a tuple only if all of them do. Filters are added one
 * at a time, and simplify then returns the cheapest equivalent: the shared accept-all instance,
 * the single filter, or this chain.
 */
package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.olap.entity.tuple.IOlapTuple;

import java.util.ArrayList;
import java.util.List;

public class OlapChainedSimpleExistsFilter implements IOlapSimpleExistsFilter
{
    /**
     * Filters in the order they were added; evaluation follows this order.
     */
    private List<IOlapSimpleExistsFilter> filters;

    public OlapChainedSimpleExistsFilter() {
        filters = new ArrayList<IOlapSimpleExistsFilter>();
    }

    /**
     * The accept-all singleton is skipped by reference, since it can never reject and would only
     * cost a call.
     */
    public void addFilter(IOlapSimpleExistsFilter filter) {
        if (filter != OlapSimpleEmptyExistsFilter.INSTANCE) {
            filters.add(filter);
        }
    }

    @Override
    public boolean isAccepting(IOlapTuple tuple) {
        IOlapSimpleExistsFilter filter;

        for (int i = 0; i < filters.size(); i++) {
            filter = filters.get(i);

            if (!filter.isAccepting(tuple)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Call after all filters are added. An empty list collapses to the accept-all instance, and
     * one filter is returned directly.
     */
    public IOlapSimpleExistsFilter simplify() {
        if (filters.isEmpty()) {
            return OlapSimpleEmptyExistsFilter.INSTANCE;
        }
        else if (filters.size() == 1) {
            return filters.get(0);
        }
        return this;
    }
}
