/*
 * Walks the lookup member's level forward, stepping positions by +1 and reading each visited
 * sub-tree with a forward children iterator.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapChildrenRIterator;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import org.jetbrains.annotations.Nullable;

/**
 * Navigates the members of the lookup member's level forward (see {@link OlapLevelBaseNavigator}).<br>
 * The children of each visited sub-tree are iterated with a forward iterator.
 */
public final class OlapLevelForwardNavigator extends OlapLevelBaseNavigator {
    public OlapLevelForwardNavigator(@Nullable OlapMemberFilter tupleFilter, OlapMember member) {
        this(tupleFilter, member, false);
    }

    public OlapLevelForwardNavigator(@Nullable OlapMemberFilter tupleFilter, OlapMember member, boolean includeFirst) {
        // The +1 direction makes the base class visit siblings at higher child positions first.
        super(tupleFilter, member, includeFirst, 1);
    }

    @Override
    public OlapIterator<OlapMember> newInstance() {
        // Returns a new navigator at its start position, used by the base class for counting and
        // indexed access.
        return new OlapLevelForwardNavigator(tupleFilter, lookupMember, includeFirst);
    }

    @Override
    protected OlapChildrenRIterator newChildrenRIterator(OlapMember rootForRIterator, OlapLevel lookupLevel) {
        // The forward iterator yields a sub-tree's lookup-level members in child order, matching
        // the forward order of the siblings.
        return new OlapChildrenRIterator(rootForRIterator, lookupLevel, true);
    }

    @Override
    public boolean isLevelMembers() {
        // Reports its result as level members; the backward navigator does not override this
        // method.
        return true;
    }


}
