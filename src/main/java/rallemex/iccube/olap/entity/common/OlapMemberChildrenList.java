/*
 * Stores child members in an ArrayList in insertion order. Key and name lookups scan linearly and
 * return the first match, and the binary lookups throw because the list has no key order to
 * search. One shared EMPTY instance rejects every add. The memory estimate caches the object's own
 * shallow size in a static field and adds an estimate of the backing array.
 */
package rallemex.iccube.olap.entity.common;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.system.CdVirtualMachine;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapMemberChildrenList extends ArrayList<OlapMember> implements OlapMemberChildren {

    private static final long serialVersionUID = -1882750453419482985L;

    /**
     * Shared instance returned by emptyList(). All four add overloads throw so that this instance
     * stays empty for every caller, and it reports a size of 0 because it is not owned by any one
     * member.
     */
    private static final OlapMemberChildrenList EMPTY = new OlapMemberChildrenList() {

        @Override
        public long shallowSizeOf() {
            return 0;
        }

        @Override
        public boolean add(OlapMember olapMember) {
            throw new RuntimeException("internal error: inconsistent all() usage");
        }

        @Override
        public void add(int index, OlapMember element) {
            throw new RuntimeException("internal error: inconsistent all() usage");
        }

        @Override
        public boolean addAll(Collection<? extends OlapMember> c) {
            throw new RuntimeException("internal error: inconsistent allAll() usage");
        }

        @Override
        public boolean addAll(int index, Collection<? extends OlapMember> c) {
            throw new RuntimeException("internal error: inconsistent allAll() usage");
        }
    };

    /**
     * Per-class cache of the instance shallow size, where -1 means not computed yet. The first
     * call fills it, and every instance of this class then reuses it.
     */
    private static long SHALLOW_SIZE_OF = -1;

    /**
     * The backing array starts at capacity one and grows as members are added. The inherited
     * ArrayList.trimToSize() satisfies the interface and shrinks it back.
     */
    public OlapMemberChildrenList() {
        super(1);
    }

    public static OlapMemberChildren emptyList() {
        return EMPTY;
    }

    /**
     * Assumes the children share one dimensionality, so it is read from the first child only. It
     * returns null when there are no children.
     */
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

    @Override
    public OlapMember get(int index) {
        return super.get(index);
    }

    /**
     * The cached object size plus an aligned array of size() references. This counts the backing
     * array's real length only after trimToSize. If the header were 16 bytes and references 4
     * bytes, 3 children would give 16 + 12 = 28, aligned up to 32 for 8-byte alignment.
     */
    @Override
    public long shallowSizeOf() {
        var size = SHALLOW_SIZE_OF != -1
                   ? SHALLOW_SIZE_OF
                   : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        size += CdRamUsageEstimator.alignObjectSize(CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + ((long) CdVirtualMachine.NUM_BYTES_OBJECT_REF) * size());
        return size;
    }

    @Override
    public int indexOf(OlapMember child) {
        return super.indexOf(child);
    }

    @Override
    public boolean add(OlapMember olapMember) {
        return super.add(olapMember);
    }

    /**
     * Insertion order gives no sort order, so there is nothing to binary search and both binary
     * lookups fail fast.
     */
    @Override
    public @Nullable OlapMember binaryLookupFromKey4Comp(OlapLevel keyLevel, Object keyValue) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public OlapMember binaryRangeLookupFromKey4Comp(Object keyForCompare, boolean isAsc, boolean hasUnknown) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    /**
     * The key is converted once. Children on another level are skipped, the first child whose
     * compare key equals it wins, and the result is null when the list is empty or nothing
     * matches.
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

    /**
     * Returns the first child whose name matches ignoring case, or null.
     */
    @Override
    public @Nullable OlapMember lookupChildByNameIgnoreCase(String lookupName) {
        var size = size();
        for (var i = 0; i < size; i++) {
            var child = get(i);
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
