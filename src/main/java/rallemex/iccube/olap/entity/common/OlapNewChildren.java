/*
 * Keeps children as integer indices instead of member references. A non-negative index points into
 * the expected level's data handler, and a negative index -(p+1) refers to position p of the
 * ragged side list, which holds members that could not be indexed there. Subclasses own the index
 * storage through getDataHandlerIdx, addToMemberList, getMembersDataHandlerIdx, size and isEmpty.
 * The lookups walk the indices and let the data handler compare names and keys. They fetch a
 * member object only for the match.
 */
package rallemex.iccube.olap.entity.common;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.system.CdVirtualMachine;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.memory.IOlapMemoryLevelMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public abstract class OlapNewChildren implements OlapMemberChildren {

    /**
     * Level whose data handler resolves every non-negative stored index.
     */
    protected OlapLevel expectedLevel;
    /**
     * Created on the first member that cannot be indexed, and null until then.
     */
    protected @Nullable ArrayList<OlapMember> ragged;

    public OlapNewChildren(OlapLevel expectedLevel) {
        this.expectedLevel = expectedLevel;
    }

    /**
     * Decodes a negative index: -1 maps to ragged position 0, and -3 maps to position 2. It needs
     * a negative index and a non-null ragged list.
     */
    protected OlapMember getFromRagged(int fakeDataHandlerIdx) {
        return ragged.get(-fakeDataHandlerIdx - 1);
    }

    /**
     * Returns the index stored at a position of this list.
     */
    protected abstract int getDataHandlerIdx(int idx);


    @Override
    public OlapMember get(int index) {
        var idx = getDataHandlerIdx(index);
        return getMemberFromLevelIdx(idx);
    }

    /**
     * A member is indexed directly only if it is on the expected level and has a non-negative
     * handler index. Duplicates are not checked, and the method always returns true.
     */
    @Override
    public boolean add(OlapMember member) {
        var handlerIdx = member.getDataHandlerIdx();
        if (member.getLevel() != expectedLevel
            || handlerIdx < 0) {
            // Members not indexed in the expected level are kept aside and referenced by a negative index.
            if (ragged == null) {
                ragged = new ArrayList<>();
            }
            ragged.add(member);
            // After the add, ragged.size() is p+1 for the new position p, so -size is exactly the
            // -(p+1) encoding. The third such member is stored as -3.
            addToMemberList(-ragged.size());
        }
        else {
            addToMemberList(handlerIdx);
        }
        return true;
    }

    protected abstract void addToMemberList(int dataHandlerIdx);

    /**
     * Rebuilds the stored index from the member, reversing the ragged encoding for other levels,
     * and lets the subclass find its position. It returns -1 when ragged is absent or does not
     * contain the member.
     */
    @Override
    public int indexOf(OlapMember member) {
        int dataHandlerIdx;
        if (member.getLevel() == expectedLevel) {
            dataHandlerIdx = member.getDataHandlerIdx();
        }
        else {
            if (ragged == null) {
                return -1;
            }
            var raggedIdx = ragged.indexOf(member);
            if (raggedIdx < 0) {
                return -1;
            }
            dataHandlerIdx = -raggedIdx - 1;
        }
        return getMembersDataHandlerIdx(dataHandlerIdx);
    }

    protected abstract int getMembersDataHandlerIdx(int dataHandlerIdx);

    /**
     * Dispatches on the sign of the stored index: the level's data handler for non-negative
     * values, and the ragged list otherwise.
     */
    protected OlapMember getMemberFromLevelIdx(int dataHandlerIdx) {
        if (dataHandlerIdx >= 0) {
            return expectedLevel.getDataHandler().getMember(dataHandlerIdx);
        }
        return getFromRagged(dataHandlerIdx);
    }

    /**
     * Returns the handler index of the level's created unknown member. When there is no such
     * member, or it has a negative index, it returns Integer.MAX_VALUE.
     */
    protected int createdUnknownDataHandlerIdx() {
        var createdUnknownMember = expectedLevel.getCreatedUnkownMember();
        return createdUnknownMember != null && createdUnknownMember.getDataHandlerIdx() >= 0
               ? createdUnknownMember.getDataHandlerIdx()
               : Integer.MAX_VALUE;
    }

    /**
     * Only handler-backed entries are compared, and the created unknown member is skipped, so
     * ragged members never match. keyLevel only converts the key, and the comparison uses
     * expectedLevel's data handler.
     */
    @Override
    public @Nullable OlapMember lookupFromKeyForComp(OlapLevel keyLevel, Object keyValue) {
        var keyForCompare = keyLevel.getKeyForCompare(keyValue);
        var createdUnknownMemberIdx = createdUnknownDataHandlerIdx();
        IOlapMemoryLevelMember dataHandler = expectedLevel.getDataHandler();
        final int size = size();
        for (int i = 0; i < size; i++) {
            var  dataHandlerIdx = getDataHandlerIdx(i);
            if (dataHandlerIdx >= 0
                && dataHandlerIdx != createdUnknownMemberIdx
                && dataHandler.naturalCompareWithKeyForCompare(dataHandlerIdx, keyForCompare) == 0) {
                return getMemberFromLevelIdx(dataHandlerIdx);
            }
        }
        return null;
    }

    @Override
    public Iterable<OlapMember> iterable() {
        // The size is captured once, so members added after this call are not visited.
        var size = size();
        return () -> new Iterator<>() {

            int i;

            {
                Objects.requireNonNull(OlapNewChildren.this);
                i = - 1;
            }

            @Override
            public boolean hasNext() {
                // hasNext advances the cursor, so each next() must follow exactly one hasNext()
                // call.
                return ++i < size;
            }

            @Override
            public OlapMember next() {
                return OlapNewChildren.this.get(i);
            }
        };
    }

    /**
     * Handler-backed entries are compared by the data handler and ragged entries by their own
     * member. The first match in list order wins.
     */
    @Override
    public @Nullable OlapMember lookupChildByNameIgnoreCase(String lookupName) {
        final int size = size();
        IOlapMemoryLevelMember dataHandler = expectedLevel.getDataHandler();
        for (var i = 0; i < size; i++) {
            var  dataHandlerIdx = getDataHandlerIdx(i);
            if (dataHandlerIdx >= 0) {
                if (dataHandler.nameEqualsIgnoreCase(dataHandlerIdx, lookupName)) {
                    return getMemberFromLevelIdx(dataHandlerIdx);
                }
            }
            else {
                var ragged = getFromRagged(dataHandlerIdx);
                if (ragged.nameEqualsIgnoreCase(lookupName)) {
                    return ragged;
                }
            }
        }
        return null;
    }

    /**
     * Trims only ragged; the subclass trims its own index storage.
     */
    @Override
    public void trimToSize() {
        if (ragged != null) {
            ragged.trimToSize();
        }
    }

    /**
     * Read from the expected level's hierarchy rather than from a child. It returns null when
     * there are no children.
     */
    @Override
    public @Nullable OlapTupleDimensionality getTupleDimensionality() {
        if (!isEmpty()) {
            return expectedLevel.getHierarchy().getTupleDimensionality();
        }
        return null;
    }

    @Override
    public OlapIterator<OlapMember> asIterator() {
        return OlapIteratorFactory.instance(this);
    }

    /**
     * Counts only the ragged list and an aligned array of its references. The subclass adds its
     * own storage.
     */
    @Override
    public long shallowSizeOf() {
        long size = 0;
        if (ragged != null) {
            size += CdRamUsageEstimator.shallowSizeOf(ragged);
            size += CdRamUsageEstimator.alignObjectSize(CdVirtualMachine.NUM_BYTES_ARRAY_HEADER + ((long) CdVirtualMachine.NUM_BYTES_OBJECT_REF) * ragged.size());
        }
        return size;
    }
}
