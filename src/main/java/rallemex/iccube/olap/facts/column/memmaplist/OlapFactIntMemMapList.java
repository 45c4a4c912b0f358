/*
 * Holds a growing column of int fact values in memory-mapped buffers, each viewed as an IntBuffer.
 * The buffer array, write cursor, size and row-id shift and mask are all inherited from
 * OlapFactBaseMemMapList. Values enter one at a time through add or in bulk through addValues.
 * They are read back by row id, either singly, as a live double view, or as a copied Comparable,
 * and are scanned by lookup. Aggregation walks single rows, row lists or buffer ranges and never
 * passes Integer.MIN_VALUE to the aggregator.
 */
package rallemex.iccube.olap.facts.column.memmaplist;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactIntList;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;

public class OlapFactIntMemMapList extends OlapFactBaseMemMapList<IntBuffer>
                                   implements IOlapFactIntList {

  private OlapFactIntMemMapList(final OlapFactMemMapListConfiguration configuration) {
    super(configuration);
  }

  public static IOlapFactIntList create(final OlapFactMemMapListConfiguration configuration) {
    return new OlapFactIntMemMapList(configuration);
  }

  @Override
  protected String getFriendlyTypeName() {
    return "int";
  }

  @Override
  public int getValueByteCount() {
    // Four bytes per value, the width of an int element in the IntBuffer view.
    return 4;
  }

  @Override
  protected IntBuffer[] createBuffers(final int count) {
    return new IntBuffer[count];
  }

  @Override
  protected IntBuffer createBuffer(final MappedByteBuffer buffer) {
    // The int view covers the mapped bytes from their current position and uses the mapped
    // buffer's byte order, so reads and writes go straight to the mapped region.
    return buffer.asIntBuffer();
  }

  //-----------------------------------------------------------------------------------------------
  // IOlapFactList implementation
  //-----------------------------------------------------------------------------------------------

  @Override
  public void add(final int val) {
    ensureCapacity();
    // The slot is written at the position inside the current buffer, not at the global row id;
    // size is what counts rows across all buffers.
    currentBuffer.put(currentBufferPos++, val);
    size++;
  }

  @Override
  public void addVector(final CdComparableArray values) {
    for (int ii = 0; ii < values.size(); ii++) {
      // The cast unboxes each element, so a null element throws NullPointerException and a
      // non-Integer element throws ClassCastException.
      add((Integer)values.get(ii));
    }
  }

  @Override
  public IOlapDoubleValueIterable getVector(final int from, final int to) {
    return new IOlapDoubleValueIterable() {
      @Override
      public int size() {
        return to - from;
      }

      @Override
      public double value(final int pos) {
        // The int is widened to double exactly, since every int fits in a double's mantissa; reads
        // go through getQuick at call time, not when the view is created.
        return getQuick(from + pos);
      }
    };
  }

  @Override
  public Comparable getComparable(final int from, final int to) {
    // The rows are copied into boxed Integers, so the result does not follow later writes.
    final Integer[] values = new Integer[to - from];
    for (int ii = 0; ii < values.length; ii++) {
      values[ii] = getQuick(from + ii);
    }
    return new CdComparableArray(values);
  }

  @Override
  public void setQuick(final int offset, final int val) {
    // Buffer index is offset shifted right by the bit count, and the slot is offset masked. For
    // example, with 10 bits and mask 1023, offset 1500 goes to buffer 1, slot 476.
    buffers[offset >> bufferItemCountBits].put(offset & bufferItemCountMask, val);
  }

  @Override
  public int getQuick(final int rowId) {
    return buffers[rowId >> bufferItemCountBits].get(rowId & bufferItemCountMask);
  }

  @Override
  public int lookup(final int lookupValue, final int start) {
    if (start < 0 || start >= size) {
      // This covers negative starts and starts at or past size, including every start on an empty
      // list.
      return -1;
    }

    final int startIdx = start >> bufferItemCountBits;
    int startBufferIdx = start & bufferItemCountMask;

    int rowId = start;
    for (int idx = startIdx; idx < buffers.length; idx++) {
      final IntBuffer buffer = buffers[idx];
      // Scanning stops at size even if the buffer's limit extends further, so slots past the last
      // added row are never matched.
      for (int limit = buffer.limit(), pageIdx = startBufferIdx; rowId < size && pageIdx < limit; rowId++, pageIdx++) {
        final int value = buffer.get(pageIdx);
        if (lookupValue == value) {
          return rowId;
        }
      }
      // After the first buffer, scanning restarts at slot 0 of each following buffer.
      startBufferIdx = 0;
    }

    return -1;
  }

  @CdThreadSupport(value = CdThreadSupportLevel.THREAD_SAFE)
  @Override
  public void setNew(final int rowId, final int val) {
    // Always throws, whatever the arguments.
    throw new CdShouldNotBeHereProgrammingException();
  }

  @Override
  protected void aggregateSingleBufferPoints(final OlapScalarEntityFactColumn.Aggregator aggregator, final int buffer, final int[] rowIds, final int len) {
    final IntBuffer values = buffers[buffer];
    for (int row = 0; row < len; row++) {
      final int rowId = rowIds[row];
      // The row id is masked to a slot in the chosen buffer, which is why the rows handed in must
      // all lie in that buffer.
      final int value = values.get(rowId & bufferItemCountMask);
      // Integer.MIN_VALUE rows are never aggregated, in all three aggregate methods.
      if (value != Integer.MIN_VALUE) {
        aggregator.aggregate(value);
      }
    }
  }

  @Override
  public final void aggregatePoint(final OlapScalarEntityFactColumn.Aggregator aggregator, final int rowId) {
    final int value = getQuick(rowId);
    if (value != Integer.MIN_VALUE) {
      aggregator.aggregate(value);
    }
  }

  @Override
  protected void doAggregateRange(final OlapScalarEntityFactColumn.Aggregator aggregator, final int bufferNumber, final int startOffset, final int endOffset) {
    final IntBuffer buffer = buffers[bufferNumber];
    // The offsets index directly into one buffer; the loop covers startOffset up to, but not
    // including, endOffset.
    for (int offset = startOffset; offset < endOffset; offset++) {
      final int value = buffer.get(offset);
      if (value != Integer.MIN_VALUE) {
        aggregator.aggregate(value);
      }
    }
  }

  @Override
  protected void addValues(final ByteBuffer buffer) {
    final IntBuffer typedBuffer = buffers[buffers.length - 1];
    // The last buffer is rewound to position 0 before the bulk copy, so the incoming ints start at
    // its first slot. The copy takes every int in the source's remaining bytes, and put throws
    // BufferOverflowException if they do not fit.
    typedBuffer.rewind();
    typedBuffer.put(buffer.asIntBuffer());
  }
}
