/*
 * The child members of an OLAP member, with positional access, iteration, and lookups by name or
 * by a level's compare key. The two binary lookups need children stored in key order; of the
 * implementations in this package, only the sorted list supports them, and the others throw.
 */
package rallemex.iccube.olap.entity.common;

import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

public interface OlapMemberChildren {

    long shallowSizeOf();

    void trimToSize();

    boolean add(OlapMember member);

    @Nullable
    OlapTupleDimensionality getTupleDimensionality();

    boolean isEmpty();

    int size();

    Iterable<OlapMember> iterable();

    OlapMember get(int index);

    int indexOf(OlapMember child);

    OlapIterator<OlapMember> asIterator();

    @Nullable OlapMember lookupChildByNameIgnoreCase(String lookupName);

    @Nullable
    OlapMember binaryLookupFromKey4Comp(OlapLevel keyLevel, Object keyValue);

    @Nullable
    OlapMember binaryRangeLookupFromKey4Comp(Object keyForCompare, boolean isAsc, boolean hasUnknown);

    @Nullable
    OlapMember lookupFromKeyForComp(OlapLevel keyLevel, Object keyValue);
}
