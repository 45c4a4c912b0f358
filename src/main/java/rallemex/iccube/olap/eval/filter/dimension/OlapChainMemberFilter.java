/*
 * Combines several member filters into one that accepts a member or level only if every part
 * accepts it. The create factory flattens nested chains through addToMemberChain, so the array
 * always holds the leaf filters in argument order. The redefined default member is taken from the
 * last part that offers one the whole chain also accepts.
 */
package rallemex.iccube.olap.eval.filter.dimension;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapChainMemberFilter extends OlapAbstractMemberFilter
{
    /**
     * The flattened parts, checked in index order.
     */
    private final OlapMemberFilter[] filters;

    /**
     * Copies the list into an array so later changes to the list do not affect the chain.
     */
    private OlapChainMemberFilter(List<OlapMemberFilter> filters)
    {
        this.filters = new OlapMemberFilter[filters.size()];
        for (int idx = 0; idx < filters.size(); idx++) {
            OlapMemberFilter filter = filters.get(idx);

            this.filters[idx] = filter;
        }
    }

    @Override
    public String getName() {
        return "chain-member";
    }

    /**
     * Counts flattened parts, so a nested chain of two counts as two.
     */
    public int size() {
        return filters.length;
    }

    public OlapMemberFilter get(int idx) {
        return filters[idx];
    }

    @Nullable
    public static OlapChainMemberFilter create(OlapMemberFilter... filters) {
        if (filters == null) {
            return null;
        }

        List<OlapMemberFilter> chain = null;
        for (OlapMemberFilter filter : filters) {
            if (filter != null) {
                if (chain == null) {
                    chain = new ArrayList<>();
                }

                filter.addToMemberChain(chain);
            }
        }

        if (chain == null) {
            return null;
        }
        return new OlapChainMemberFilter(chain);
    }
    
    /**
     * Logical AND with early exit at the first refusing part; a chain with no parts accepts
     * everything.
     */
    @Override
    public boolean isAccepting(OlapMember member)
    {
        OlapMemberFilter filter;
        boolean          forInclusion;

        for (int idx = 0; idx < filters.length; idx++) {
            filter = filters[idx];

            forInclusion = filter.isAccepting(member);
            if (!forInclusion) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same AND rule as the member test, applied to a level.
     */
    @Override
    public boolean isAccepting(OlapLevel level)
    {
        OlapMemberFilter filter;
        boolean          forInclusion;

        for (int idx = 0; idx < filters.length; idx++) {
            filter = filters[idx];

            forInclusion = filter.isAccepting(level);
            if (!forInclusion) {
                return false;
            }
        }

        return true;
    }

    /**
     * Walks from the last part back to the first, so later parts take precedence. A candidate is
     * returned only if the whole chain accepts it. For parts [a, b], if b offers m but a rejects
     * m, a's candidate is tried next. Returns null if none qualifies.
     */
    @Override
    public OlapMember getRedefinedDefaultMember(OlapHierarchy hierarchy)
    {
        OlapMemberFilter filter;

        for (int idx = filters.length - 1; idx >= 0; idx--) {
            filter = filters[idx];

            OlapMember redefinedDefaultMember = filter.getRedefinedDefaultMember(hierarchy);
            if (redefinedDefaultMember != null) {
                if (isAccepting(redefinedDefaultMember)) {
                    return redefinedDefaultMember;
                }
            }
        }

        return null;
    }

    /**
     * Adds the parts rather than the chain itself, which keeps chains one level deep when nested.
     */
    @Override
    public void addToMemberChain(List<OlapMemberFilter> chain)
    {
        for (OlapMemberFilter filter : filters) {
            chain.add(filter);
        }
    }
}
