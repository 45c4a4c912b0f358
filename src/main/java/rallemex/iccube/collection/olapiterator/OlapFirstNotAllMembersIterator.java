/*
 * Filters the children of a given member, read with an optional member filter, down to those on
 * one level. The level match is done by OlapMatchLevelFilter, and the result reports that it
 * iterates level members. newInstance is overridden so copies keep this subclass and its
 * level-members answer.
 */
package rallemex.iccube.collection.olapiterator;

import rallemex.iccube.collection.IOlapIteratorFilter;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import org.jetbrains.annotations.Nullable;

public class OlapFirstNotAllMembersIterator extends OlapFilterIterator<OlapMember> {

    public OlapFirstNotAllMembersIterator(OlapMember allMember, OlapLevel level,
                                          @Nullable OlapMemberFilter tupleFilter) {
        // Children are fetched once here; the level filter then drops those on any other level.
        this(allMember.getChildren(tupleFilter), new OlapLevel.OlapMatchLevelFilter(level));
    }

    private OlapFirstNotAllMembersIterator(OlapIterator<OlapMember> iter,
                                          @Nullable IOlapIteratorFilter<? super OlapMember> filter) {
        super(iter, filter);
    }

    @Override
    public OlapIterator<OlapMember> newInstance() {
        return new OlapFirstNotAllMembersIterator(iterator.newInstance(), filter.newInstance());
    }

    @Override
    public boolean isLevelMembers() {
        return true;
    }
}
