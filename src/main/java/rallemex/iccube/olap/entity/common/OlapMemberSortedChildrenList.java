/*
 * Keeps child members in a paginated sorted list, ordered by the comparator passed in at
 * construction. On top of the linear key and name scans, it supports a binary search by compare
 * key. It also offers a range lookup that returns the member whose key interval contains a value.
 * That lookup falls back to a linear scan when created unknown members may sit among the children.
 * The memory estimate adds the inherited page arrays and position arrays to the cached object
 * size.
 */
package rallemex.iccube.olap.entity.common;

import rallemex.common.collection.CdPaginatedSortedList;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.Comparator;
import java.util.List;
import java.util.RandomAccess;

import org.jetbrains.annotations.Nullable;

public final class OlapMemberSortedChildrenList extends CdPaginatedSortedList<OlapMember> implements OlapMemberChildren, RandomAccess {

    /**
     * Both comparators cast their first argument to OlapMember and compare it with a bare key in
     * the second argument. The ascending one negates the member's own comparison, and the
     * descending one uses it unchanged.
     */
    private final static Comparator<Object> KEY_COMPARATOR_ASC = ((o1, o2) -> - (((OlapMember) o1).compareWithKeyForCompare(o2)));

    private final static Comparator<Object> KEY_COMPARATOR_DESC = ((o1, o2) -> ((OlapMember) o1).compareWithKeyForCompare(o2));

    /**
     * Per-class cache of the instance shallow size, where -1 means not computed yet. It is shared
     * by every instance.
     */
    private static long SHALLOW_SIZE_OF = -1;

    /**
     * The comparator fixes the stored order. The binary lookups only give correct results when
     * that order agrees with the key comparator they select.
     */
    public OlapMemberSortedChildrenList(Comparator<OlapMember> comparator) {
        super(comparator);
    }

    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        if (!isEmpty()) {
            var first = get(0);
            return first.getTupleDimensionality();
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty();
    }

    @Override
    public int size() {
        return super.size();
    }

    @Override
    public Iterable<OlapMember> iterable() {
        return this;
    }

    /**
     * Sums the cached object size, the outer page array, and every non-null page, plus the full
     * size of _startPos and _pos. The member objects themselves are not counted.
     */
    @Override
    public long shallowSizeOf() {
        var size = SHALLOW_SIZE_OF != -1
                   ? SHALLOW_SIZE_OF
                   : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        if (_data != null) {
            size += CdRamUsageEstimator.shallowSizeOf(_data);
            for (Object[] child : _data) {
                if (child != null) {
                    size += CdRamUsageEstimator.shallowSizeOf(child);
                }
            }
        }
        if (_startPos != null) {
            size += CdRamUsageEstimator.sizeOf(_startPos);
        }
        if (_pos != null) {
            size += CdRamUsageEstimator.sizeOf(_pos);
        }
        return size;
    }

    @Override
    public OlapMember get(int offset) {
        return super.get(offset);
    }

    @Override
    public int indexOf(OlapMember child) {
        return super.indexOf(child);
    }

    @Override
    public boolean add(OlapMember item) {
        return super.add(item);
    }

    /**
     * Picks the comparator from the level's order kind. A non-negative search result is an exact
     * hit and returns that member, and a negative result (a miss) gives null.
     */
    @Override
    public @Nullable OlapMember binaryLookupFromKey4Comp(OlapLevel keyLevel, Object keyValue) {
        var keyForCompare = keyLevel.getKeyForCompare(keyValue);
        var pos = binarySearch(keyForCompare
                , keyLevel.getOrderKind().isAsc()
                  ? KEY_COMPARATOR_ASC
                  : KEY_COMPARATOR_DESC);
        if (pos >= 0) {
            var member = get(pos);
            return member;
        }
        return null;
    }

    @Override
    public OlapMember binaryRangeLookupFromKey4Comp(Object keyForCompare, boolean isAsc, boolean hasUnknown) {
        // With unknown members possibly present, binary search cannot be used, so the scan below
        // answers instead.
        if (hasUnknown) {
            return searchRangeLookupFRomKey4Comp(keyForCompare, isAsc);
        }
        // Nothing to clamp to, so an empty list gives null.
        if (isEmpty()) {
            return null;
        }
        if (isAsc) {
            var pos = super.binarySearch(keyForCompare, KEY_COMPARATOR_ASC);
            // On a miss, the insertion point is -pos-1; ascending picks the element before it
            // (-2-pos), clamped to [0, size-1]. Example: pos -4 gives insertion 3, so member 2.
            var memberPos = pos >= 0 ? pos : Math.min(size() - 1, Math.max(0, -2 - pos));
            return get(memberPos);
        }
        else {
            // Descending keeps the insertion point itself (-1-pos), clamped to [0, size-1].
            // Example with 3 members: pos -4 gives insertion point 3, clamped to member 2; pos -2
            // gives member 1.
            var pos = super.binarySearch(keyForCompare, KEY_COMPARATOR_DESC);
            var memberPos = pos >= 0 ? pos : Math.min(size() - 1, Math.max(0, -1 - pos));
            return get(memberPos);
        }
    }

    /**
     * Created unknown members are skipped entirely. An exact match is returned at once. At the
     * first member that compares above the key, ascending returns the previous member if there is
     * one, otherwise that member, and descending returns that member. If no member compares above
     * the key, the last member is returned. The result is null only when the list is empty or
     * holds only unknown members.
     */
    private @Nullable OlapMember searchRangeLookupFRomKey4Comp(Object keyForCompare, boolean isAsc) {
        var size = size();
        // Linear scan instead of binary search: unknown members may be inserted inside this list.
        OlapMember member = null;
        OlapMember prevMember = null;
        for (var i = 0; i < size; i++) {
            var tmember = get(i);
            if (tmember.isCreatedUnknownMember()) {
                continue;
            }
            member = tmember;

            var res = (isAsc ? KEY_COMPARATOR_ASC : KEY_COMPARATOR_DESC).compare(member, keyForCompare);
            if (res == 0) {
                return member;
            }
            if (res > 0) {
                return prevMember != null && isAsc ? prevMember : member;
            }
            prevMember = member;
        }
        return member;
    }

    /**
     * A linear scan that ignores the sort order. It only considers children on keyLevel and
     * returns the first whose compare key equals the converted key.
     */
    @Override
    public @Nullable OlapMember lookupFromKeyForComp(OlapLevel keyLevel, Object keyValue) {
        var keyForCompare = keyLevel.getKeyForCompare(keyValue);
        var size = size();
        for (var i = 0; i < size; i++) {
            var child = get(i);
            if (child.getLevel() != keyLevel) {
                continue;
            }
            if (child.equalsWithKeyForCompare(keyForCompare)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public @Nullable OlapMember lookupChildByNameIgnoreCase(String lookupName) {
        // Walks the list through its iterator rather than by index, returning the first
        // case-insensitive name match.
        for (var child : this) {
            if (child.nameEqualsIgnoreCase(lookupName)) {
                return child;
            }
        }
        return null;
    }

    /**
     * The cast hands this object to the factory as a List.
     */
    @Override
    public OlapIterator<OlapMember> asIterator() {
        return OlapIteratorFactory.instance((List<OlapMember>) this);
    }
}
