/*
 * A concrete index-based children list that keeps the stored indices in an int list in insertion
 * order. Position lookups read that list directly, indexOf scans it linearly, and the binary
 * lookups throw because the indices are not kept in key order.
 */
package rallemex.iccube.olap.entity.common;

import rallemex.common.collection.CdIIntArrayList;
import rallemex.common.collection.CdIntArrayList;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;

import org.jetbrains.annotations.Nullable;

public class OlapNewMemberChildrenList extends OlapNewChildren {

    protected static long SHALLOW_SIZE_OF = -1;

    /**
     * Starts with capacity one. trimToSize may replace it with another CdIIntArrayList, so the
     * field is not final.
     */
    private CdIIntArrayList memberLevelIdx = new CdIntArrayList(1);

    public OlapNewMemberChildrenList(OlapLevel expectedLevel) {
        super(expectedLevel);
    }

    @Override
    public void trimToSize() {
        super.trimToSize();
        // The field is reassigned because trimAndCompress returns the list to keep from now on.
        memberLevelIdx = CdIIntArrayList.trimAndCompress(memberLevelIdx);
    }

    /**
     * Builds a new instance on each call, so callers can add to the result.
     */
    public static OlapMemberChildren emptyList(OlapLevel expectedLevel) {
        return new OlapNewMemberChildrenList(expectedLevel);
    }

    @Override
    public boolean isEmpty() {
        return memberLevelIdx.isEmpty();
    }

    @Override
    public int size() {
        return memberLevelIdx.size();
    }

    @Override
    protected int getDataHandlerIdx(int idx) {
        return memberLevelIdx.getInt(idx);
    }

    @Override
    protected int getMembersDataHandlerIdx(int dataHandlerIdx) {
        return memberLevelIdx.indexOf(dataHandlerIdx);
    }

    @Override
    protected void addToMemberList(int dataHandlerIdx) {
        // Reassigns the field first so that a list left by trimToSize can still take the add. The
        // supplier gives a list with capacity equal to the current size.
        this.memberLevelIdx = this.memberLevelIdx.toMutable(() -> new CdIntArrayList(memberLevelIdx.size()));
        this.memberLevelIdx.add(dataHandlerIdx);
    }

    @Override
    public @Nullable OlapMember binaryLookupFromKey4Comp(OlapLevel keyLevel, Object keyValue) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public OlapMember binaryRangeLookupFromKey4Comp(Object keyForCompare, boolean isAsc, boolean hasUnknown) {
        throw new CdShouldNotBeHereProgrammingException();
    }

    /**
     * Adds the cached object size, the int list's own estimate, and the ragged list through
     * shallowSizeOfEx. It does not call the superclass estimate.
     */
    @Override
    public long shallowSizeOf() {
        var size = SHALLOW_SIZE_OF != -1
                   ? SHALLOW_SIZE_OF
                   : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        size += memberLevelIdx.sizeOf();
        if (ragged != null) {
            size += CdRamUsageEstimator.shallowSizeOfEx(ragged);
        }
        return size;
    }
}
