/*
 * Walks the lookup member's level backward, stepping positions by -1 and reading each visited
 * sub-tree with a reversed children iterator.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapChildrenRInverseIterator;
import rallemex.iccube.collection.olapiterator.OlapChildrenRIterator;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import org.jetbrains.annotations.Nullable;

/**
 * Navigates the members of the lookup member's level backward (see {@link OlapLevelBaseNavigator}).<br>
 * The children of each visited sub-tree are iterated with a reversed iterator.
 */
public final class OlapLevelBackwardNavigator extends OlapLevelBaseNavigator {
    public OlapLevelBackwardNavigator(@Nullable OlapMemberFilter tupleFilter, OlapMember member) {
        this(tupleFilter, member, false);
    }

    public OlapLevelBackwardNavigator(@Nullable OlapMemberFilter tupleFilter, OlapMember member, boolean includeFirst) {
        // The -1 direction makes the base class visit siblings at lower child positions first.
        super(tupleFilter, member, includeFirst, -1);
    }

    @Override
    public OlapIterator<OlapMember> newInstance() {
        // Returns a new navigator at its start position; the base class counts and indexes on such
        // copies so this one's position is left untouched.
        return new OlapLevelBackwardNavigator(tupleFilter, lookupMember, includeFirst);
    }

    @Override
    protected OlapChildrenRIterator newChildrenRIterator(OlapMember rootForRIterator, OlapLevel lookupLevel) {
        // The reversed iterator yields a sub-tree's lookup-level members last to first, matching
        // the backward order of the siblings.
        return new OlapChildrenRInverseIterator(rootForRIterator, lookupLevel, true);
    }


}
