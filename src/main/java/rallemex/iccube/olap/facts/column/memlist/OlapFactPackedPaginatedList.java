/*
 * Stores a growable column of int facts in fixed-size pages of CdPackedBitList, each page packing
 * values within the minValue..maxValue range given at construction. Appends go through add, which
 * moves the currentBuffer/currentBufferPos cursor and uses ensureCapacity to open a new page when
 * the current one is full. setNew instead writes at any offset and grows the page array under
 * LOCK. Reads split a row offset into a page index (high bits) and an in-page slot (low bits)
 * using the base class's bufferItemCountBits and mask. lookup and copy stop at size, so unused
 * slots of the last page are skipped, and save/restore exchange the cursor, size and pages as
 * plain int arrays.
 */
package rallemex.iccube.olap.facts.column.memlist;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.common.utils.CdPackedBitList;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactPackedIntList;

import java.io.IOException;
import java.nio.IntBuffer;

public class OlapFactPackedPaginatedList extends OlapFactBasePaginatedList<int[], IntBuffer> implements IOlapFactPackedIntList
{
	/**
	 * Shallow size of one instance, computed once by sizeOf and shared by all instances; -1 means
	 * not computed yet.
	 */
	private static      long   SHALLOW_SIZE_OF = -1;
	/**
	 * Guards replacement of the buffers array on the setNew growth path.
	 */
	private final       Object LOCK            = new Object();
	/**
	 * Count of values appended with add, or read back by restore; setQuick and setNew leave it
	 * unchanged.
	 */
	private             int    size;
	private             CdPackedBitList[] buffers;
	/**
	 * Append cursor: the page add writes to, paired with currentBufferPos, the next free slot in
	 * that page.
	 */
	private             int         currentBuffer;
	private             int         currentBufferPos;

	/**
	 * Every page packs the values of minValue..maxValue; the first page is created here.
	 */
	public OlapFactPackedPaginatedList(int bits, int minValue, int maxValue)
	{
		super(bits);
		buffers = new CdPackedBitList[]{new CdPackedBitList(bufferItemCount, minValue, maxValue)};
	}

	@Override
	protected int getBufferItemCountBits(int bits)
	{
		return bits;
	}

	@Override
	public int getBufferCount()
	{
		return buffers.length;
	}

	@Override
	public long sizeOf()
	{
		// Every instance has the same shallow size, so the first call fills the static cache and
		// later calls reuse it; the page array and each page's own estimate are then added.
		long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
		size += CdRamUsageEstimator.shallowSizeOf(buffers);
		for (int ii = 0; ii < buffers.length; ii++)
			size += buffers[ii].sizeOf();
		return size;
	}

	@Override
	public long sizeOfFiles()
	{
		// Pages live only on the heap, so no file space is counted.
		return 0;
	}

	@Override
	public int size()
	{
		return size;
	}

	@Override
	public boolean isEmpty()
	{
		return size == 0;
	}

	@Override
	public int getQuick(int offset)
	{
		// Worked split: with bufferItemCountBits of 10 and a mask of 1023, offset 2050 reads page
		// 2, slot 2; nothing here checks the offset against size.
		return buffers[offset >> bufferItemCountBits].getInt(offset & bufferItemCountMask);
	}

	@Override
	public void add(int val)
	{
		// Must run before the write, since it may move the cursor to a freshly appended page.
		ensureCapacity();
		buffers[currentBuffer].set(currentBufferPos++, val);
		size++;
	}

	@Override
	public void addVector(CdComparableArray values)
	{
		for (int ii = 0; ii < values.size(); ii++)
			add((Integer) values.get(ii));
	}

	@Override
	public IOlapDoubleValueIterable getVector(final int from, final int to)
	{
		// A live view over rows from (inclusive) to to (exclusive), not a copy; each value call
		// reads through getQuick, so later setQuick writes show through.
		return new IOlapDoubleValueIterable()
		{
			@Override
			public int size()
			{
				return to - from;
			}

			@Override
			public double value(int pos)
			{
				return getQuick(from + pos);
			}
		};
	}

	@Override
	public Comparable getComparable(int from, int to)
	{
		// Rows from..to-1 are boxed, e.g. from 4 to 7 gives three values, then wrapped as a
		// comparable array.
		Integer[] values = new Integer[to - from];
		for (int ii = 0; ii < values.length; ii++)
			values[ii] = getQuick(from + ii);
		return new CdComparableArray(values);
	}

	private void ensureCapacity()
	{
		CdPackedBitList buffer = buffers[currentBuffer];
		if (currentBufferPos < buffer.size())
			return;

		// When the page is exactly full, a new empty page with the same packing is appended and
		// the cursor moves to its slot 0; a page whose slot count differs from bufferItemCount is
		// rejected.
		if (buffer.size() == bufferItemCount)
		{
			CdPackedBitList[] newBuffers = new CdPackedBitList[buffers.length + 1];
			System.arraycopy(buffers, 0, newBuffers, 0, buffers.length);
			newBuffers[buffers.length] = buffers[0].newEmpty();
			buffers = newBuffers;

			currentBuffer = buffers.length - 1;
			currentBufferPos = 0;
		}
		else
			throw new CdShouldNotBeHereProgrammingException();
	}

	@Override
	public void trimToSize()
	{
		// An empty last page (cursor at slot 0) after the first is dropped and the cursor moves to
		// the end of the previous page; the first page is always kept.
		if (currentBufferPos == 0)
		{
			if (currentBuffer == 0)
				return;

			CdPackedBitList[] newPages = new CdPackedBitList[buffers.length - 1];
			System.arraycopy(buffers, 0, newPages, 0, newPages.length);
			buffers = newPages;

			currentBuffer = buffers.length - 1;
			currentBufferPos = buffers[currentBuffer].size();
			return;
		}

		if (currentBufferPos < bufferItemCount)
		{}
	}

	@Override
	public void setQuick(int offset, int val)
	{
		// Overwrites an existing slot; unlike add it neither grows the page array nor changes
		// size.
		buffers[offset >> bufferItemCountBits].set(offset & bufferItemCountMask, val);
	}

	@Override
	public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId, int nullMarker)
	{
		int value = getQuick(rowId);
		// Values equal to nullMarker are skipped rather than aggregated.
		if (value != nullMarker)
			aggregator.aggregate(value);
	}

	@Override
	public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId, int nullMarker)
	{
		// Half-open range: rows startRowId through endRowId - 1.
		for (int i = startRowId; i < endRowId; i++)
			aggregatePoint(aggregator, i, nullMarker);
	}

	@Override
	public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len, int nullMarker)
	{
		for (int ii = 0; ii < len; ii++)
			aggregatePoint(aggregator, rowIds[ii], nullMarker);
	}

	@Override
	public void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId)
	{
		// Aggregation here goes only through the overloads taking a nullMarker; this overload and
		// the page-level hooks below throw.
		throw new CdShouldNotBeHereProgrammingException();
	}

	@Override
	protected void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int buffer, int[] rowIds, int len)
	{
		throw new CdShouldNotBeHereProgrammingException();
	}

	@Override
	protected void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int pageNumber, int startOffset, int endOffset)
	{
		throw new CdShouldNotBeHereProgrammingException();
	}

	public void copy(OlapFactDoublePaginatedList to)
	{
		if (isEmpty())
			return;

		// Values are passed to the target's add in row order; the row counter stops at size, so
		// unused slots of the last page are not copied.
		for (int bb = 0, row = 0; bb < buffers.length; bb++)
		{
			CdPackedBitList buffer = buffers[bb];
			for (int ii = 0; row < size && ii < buffer.size(); row++, ii++)
				to.add(buffer.getInt(ii));
		}
	}

	public void copy(OlapFactFloatPaginatedList to)
	{
		if (isEmpty())
			return;

		for (int bb = 0, row = 0; bb < buffers.length; bb++)
		{
			CdPackedBitList buffer = buffers[bb];
			for (int ii = 0; row < size && ii < buffer.size(); row++, ii++)
				to.add(buffer.getInt(ii));
		}
	}

	@Override
	public int lookup(int lookupValue, int start)
	{
		// A start outside 0..size-1, including any start on an empty list, finds nothing.
		if (start < 0 || start >= size)
			return -1;

		int startIdx = start >> bufferItemCountBits;
		int startPageIdx = start & bufferItemCountMask;
		int rowId = start;
		for (int idx = startIdx; idx < buffers.length; idx++)
		{
			CdPackedBitList page = buffers[idx];
			// rowId tracks the absolute row, e.g. start 5 matching on the third slot scanned
			// returns 7; the in-page start applies only to the first page, then resets to 0.
			for (int pageIdx = startPageIdx; rowId < size && pageIdx < page.size(); rowId++, pageIdx++)
			{
				int value = page.getInt(pageIdx);
				if (lookupValue == value)
					return rowId;
			}

			startPageIdx = 0;
		}
		return -1;
	}

	@Override
	@CdThreadSupport(value = CdThreadSupportLevel.THREAD_SAFE)
	public void setNew(int offset, int val)
	{
		// These locals shadow the cursor fields; setNew never moves the append cursor or changes
		// size.
		int currentBuffer = offset >> bufferItemCountBits;
		int currentBufferPos = offset & bufferItemCountMask;

		ensureCapacityMT(currentBuffer).set(currentBufferPos, val);
	}

	private CdPackedBitList ensureCapacityMT(int currentBuffer)
	{
		if (currentBuffer >= buffers.length)
			expandBuffersMT(currentBuffer);

		CdPackedBitList buffer = buffers[currentBuffer];
		// A page with the full slot count is returned at once, without taking LOCK.
		if (buffer.size() == bufferItemCount)
			return buffer;

		return expandBufferMT(currentBuffer);
	}

	private CdPackedBitList expandBufferMT(int currentBuffer)
	{
		CdPackedBitList buffer;

		synchronized (LOCK)
		{
			// Rereads the page under LOCK and accepts it only if it has bufferItemCount slots.
			buffer = buffers[currentBuffer];
			if (buffer.size() != bufferItemCount)
				throw new CdShouldNotBeHereProgrammingException();
		}
		return buffer;
	}

	private CdPackedBitList expandBuffersMT(int currentBuffer)
	{
		CdPackedBitList list;

		// -> expand
		synchronized (LOCK)
		{
			// Rechecked inside the lock, so when two threads ask for the same missing page, only
			// the first grows the array.
			if (currentBuffer >= buffers.length)
			{
				// Grows straight to currentBuffer + 1 pages, filling every gap from the first
				// page's settings; e.g. 2 pages and a request for page 4 gives 5 pages.
				CdPackedBitList[] newBuffers = new CdPackedBitList[currentBuffer + 1];
				System.arraycopy(buffers, 0, newBuffers, 0, buffers.length);
				for (int i = buffers.length; i < newBuffers.length; i++)
					newBuffers[i] = buffers[0].newEmpty();
				buffers = newBuffers;
			}

			list = buffers[currentBuffer];
		}
		return list;
	}

	@Override
	public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException
	{
		// Header order must match restore: position, offset in page, size, then page count; each
		// page follows as its unpacked values.
		out.writeInt(currentBuffer);
		out.writeInt(currentBufferPos);
		out.writeInt(size);

		out.writeInt(buffers.length);
		for (CdPackedBitList buffer : buffers)
		{
			// Once the context reports cancelling, no further pages are written.
			if (context.isCancelling())
				return;

			// Each page is written unpacked, one int per slot, unused slots included.
			int[] values = new int[buffer.size()];
			for (int ii = 0; ii < values.length; ii++)
				values[ii] = buffer.getInt(ii);
			out.writeInts(values);
		}
	}

	@Override
	public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException
	{
		currentBuffer = in.readInt();
		currentBufferPos = in.readInt();
		size = in.readInt();

		// Pages are rebuilt like the first one, so they keep its packing settings.
		CdPackedBitList[] newBuffers = new CdPackedBitList[in.readInt()];
		for (int bb = 0; bb < newBuffers.length; bb++)
		{
			if (context.isCancelling())
				return;

			// Needs buffers[0] from the constructor as template; reading the template's slot count
			// per page matches what save wrote per page.
			newBuffers[bb] = buffers[0].newEmpty();
			int[] values = new int[newBuffers[bb].size()];
			in.readInts(values);
			for (int ii = 0; ii < values.length; ii++)
				newBuffers[bb].set(ii, values[ii]);
		}
		buffers = newBuffers;
	}
}
