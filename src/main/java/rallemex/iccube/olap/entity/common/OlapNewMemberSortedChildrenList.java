/*
 * Keeps a level's child members as an integer list of data-handler indexes, kept sorted by the
 * member comparator given at construction, while the base class turns those indexes into members.
 * Key lookups binary-search that list with a comparator that checks each stored index against a
 * compare key through a data handler. Range lookup switches to a linear scan when unknown members
 * may exist, and that scan skips the created unknown member.
 */
package rallemex.iccube.olap.entity.common;

import rallemex.common.collection.CdPaginatedSortedIntList;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.memory.IOlapMemoryLevelMember;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapNewMemberSortedChildrenList extends OlapNewChildren {

	/**
	 * Static, so every instance shares it; -1 means the shallow size has not yet been measured.
	 */
	protected static long SHALLOW_SIZE_OF = -1L;

	private final CdPaginatedSortedIntList memberLevelIdx;

	public OlapNewMemberSortedChildrenList(OlapLevel expectedLevel, Comparator<OlapMember> comparator) {
		super(expectedLevel);
		// Each stored index is turned into its member before comparing, so the index list follows
		// the caller's member ordering.
		memberLevelIdx = new CdPaginatedSortedIntList(
				(o1, o2) -> comparator.compare(getMemberFromLevelIdx(o1), getMemberFromLevelIdx(o2)));
	}

	@Override
	public void trimToSize() {
		super.trimToSize();
		memberLevelIdx.trimToSize();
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
		memberLevelIdx.add(dataHandlerIdx);
	}

	@Override
	@Nullable
	public OlapMember binaryLookupFromKey4Comp(final OlapLevel keyLevel, final Object keyValue) {
		Object keyForCompare = keyLevel.getKeyForCompare(keyValue);
		// The raw key is first converted by the key level, and the search direction follows that
		// level's sort order.
		int pos = memberLevelIdx.binarySearch(keyForCompare, getComparatorForBinarySearch(keyLevel.getOrderKind().isAsc()));
		if (pos >= 0) {
			OlapMember member = get(pos);
			return member;
		}
		return null;
	}


	@Override
	@Nullable
	public OlapMember binaryRangeLookupFromKey4Comp(final Object keyForCompare, boolean isAsc, boolean hasUnknown) {
		if (hasUnknown) {
			return searchRangeLookupFRomKey4Comp(keyForCompare, isAsc);
		}
		if (isEmpty()) {
			return null;
		}
		if (isAsc) {
			int pos = memberLevelIdx.binarySearch(keyForCompare, getComparatorForBinarySearch(true));
			// An exact match is used directly; otherwise the position is -2 - pos, clamped to the
			// list, so pos = -3 gives 1.
			int memberPos = pos >= 0 ? pos : Math.min(size() - 1, Math.max(0, -2 - pos));
			return get(memberPos);
		}

		int pos = memberLevelIdx.binarySearch(keyForCompare, getComparatorForBinarySearch(false));
		// Descending order uses -1 - pos instead, so pos = -3 gives 2, still clamped to 0..size-1.
		int memberPos = pos >= 0 ? pos : Math.min(size() - 1, Math.max(0, -1 - pos));
		return get(memberPos);
	}

	@Nullable
	private OlapMember searchRangeLookupFRomKey4Comp(Object keyForCompare, boolean isAsc) {
		int size = size();
		if (size == 0) {
			return null;
		}
		// That index is skipped in the scan so the unknown member never matches or bounds a range.
		int createdUnknownMemberIdx = createdUnknownDataHandlerIdx();

		Comparator comparator = getComparatorForBinarySearch(isAsc);
		int invalidPrevIdx = Integer.MIN_VALUE;
		int prevIdx = Integer.MIN_VALUE;
		for (int i = 0; i < size; i++) {
			int dataHandlerIdx = memberLevelIdx.getInt(i);
			if (dataHandlerIdx != createdUnknownMemberIdx) {
				int res = comparator.compare(dataHandlerIdx, keyForCompare);
				if (res == 0) {
					return getMemberFromLevelIdx(dataHandlerIdx);
				}
				if (res > 0) {
					// Once an entry passes the key, ascending order returns the previous known
					// entry if there is one; otherwise the current entry is returned.
					return getMemberFromLevelIdx(prevIdx != Integer.MIN_VALUE && isAsc ? prevIdx : dataHandlerIdx);
				}
				prevIdx = dataHandlerIdx;
			}
		}
		if (prevIdx == Integer.MIN_VALUE) {
			return null;
		}

		// The key lies past every known entry, so the last one scanned is returned.
		return getMemberFromLevelIdx(prevIdx);
	}

	@NotNull
	private Comparator getComparatorForBinarySearch(final boolean isAsc) {
		return (o1, keyForCompare) -> {
			int idx = (Integer) o1;
			IOlapMemoryLevelMember dataHandler;
			int dataHandlerIdx;
			// Non-negative indexes belong to the expected level; negative ones are resolved
			// through getFromRagged to reach their own level's data handler.
			if (idx >= 0) {
				dataHandler = expectedLevel.getDataHandler();
				dataHandlerIdx = idx;
			} else {
				OlapMember raggedMember = getFromRagged(idx);
				dataHandler = raggedMember.getLevel().getDataHandler();
				dataHandlerIdx = raggedMember.getDataHandlerIdx();
			}
			int compareValue = dataHandler.naturalCompareWithKeyForCompare(dataHandlerIdx, keyForCompare);
			// Ascending order negates the data handler's comparison.
			return isAsc ? -compareValue : compareValue;
		};
	}

	@Override
	public long shallowSizeOf() {
		// The measured value is stored on first use, and the index list and base class sizes are
		// then added to it.
		long size = SHALLOW_SIZE_OF != -1L ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
		size += memberLevelIdx.sizeOf();
		size += super.shallowSizeOf();
		return size;
	}
}
