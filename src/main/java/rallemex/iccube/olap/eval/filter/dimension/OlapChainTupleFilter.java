/*
 * Combines several tuple filters into one. A member or tuple is accepted only if every part
 * accepts it, and the create factory flattens nested chains into one array of leaf filters in
 * argument order. The capability queries combine the parts: fast crossjoin needs all parts to
 * allow it, while hierarchy filtering needs any one part to filter.
 */
package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.IOlapTuple;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapChainTupleFilter extends OlapAbstractTupleFilter
{
    /**
     * The flattened parts, checked in index order.
     */
    private final OlapTupleFilter[] filters;

    /**
     * Copies the list into an array so later changes to the list do not affect the chain.
     */
    private OlapChainTupleFilter(List<OlapTupleFilter> filters)
    {
        this.filters = new OlapTupleFilter[filters.size()];
        for (int idx = 0; idx < filters.size(); idx++) {
            OlapTupleFilter filter = filters.get(idx);

            this.filters[idx] = filter;
        }
    }

    @Nullable
    public static OlapChainTupleFilter create(OlapTupleFilter... filters) {
        if (filters == null) {
            return null;
        }

        List<OlapTupleFilter> chain = null;
        for (OlapTupleFilter filter : filters) {
            if (filter != null) {
                if (chain == null) {
                    chain = new ArrayList<>();
                }

                filter.addToTupleChain(chain);
            }
        }

        if (chain == null) {
            return null;
        }
        return new OlapChainTupleFilter(chain);
    }

    @Override
    public String getName() {
        return "chain-tuple";
    }

    @Override
    public boolean canFastCrossjoinForNonEmptyProcessing()
    {
        for (OlapTupleFilter filter : filters) {
            if (!filter.canFastCrossjoinForNonEmptyProcessing()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isFilteringHierarchy(OlapHierarchy hierarchy)
    {
        for (OlapTupleFilter filter : filters) {
            if (filter.isFilteringHierarchy(hierarchy)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void addToTupleChain(List<OlapTupleFilter> chain)
    {
        for (OlapTupleFilter filter : filters) {
            chain.add(filter);
        }
    }

    /**
     * Counts flattened parts, not the filters passed to create.
     */
    public int size() {
        return filters.length;
    }

    public OlapTupleFilter get(int idx) {
        return filters[idx];
    }

    @Override
    public boolean isAccepting(OlapMember member)
    {
        OlapTupleFilter filter;
        boolean        forInclusion;

        for (int idx = 0; idx < filters.length; idx++) {
            filter = filters[idx];

            forInclusion = filter.isAccepting(member);
            if (!forInclusion) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isAccepting(IOlapTuple tuple)
    {
        OlapTupleFilter filter;
        boolean        forInclusion;

        for (int idx = 0; idx < filters.length; idx++) {
            filter = filters[idx];

            forInclusion = filter.isAccepting(tuple);
            if (!forInclusion) {
                return false;
            }
        }

        return true;
    }
}
