/*
 * Stores a growing column of float fact values in a series of memory-mapped buffers, each viewed
 * as a FloatBuffer. The buffers array, the current write buffer and its position, the size, and
 * the shift and mask that split a row id are all inherited from OlapFactBaseMemMapList. add
 * appends one value at a time, getQuick and setQuick read and overwrite by row id, lookup scans
 * forward for a value, and the aggregate methods feed ranges or chosen rows to an aggregator.
 * Values equal to Float.NEGATIVE_INFINITY are never passed to the aggregator. addValues fills the
 * last buffer from raw bytes, and setNew is not supported.
 */
package rallemex.iccube.olap.facts.column.memmaplist;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactFloatList;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.MappedByteBuffer;

public class OlapFactFloatMemMapList extends OlapFactBaseMemMapList<FloatBuffer>
                                     implements IOlapFactFloatList {

  private OlapFactFloatMemMapList(final OlapFactMemMapListConfiguration configuration) {
    super(configuration);
  }

  public static IOlapFactFloatList create(final OlapFactMemMapListConfiguration configuration) {
    return new OlapFactFloatMemMapList(configuration);
  }

  @Override
  protected String getFriendlyTypeName() {
    return "float";
  }

  @Override
  public int getValueByteCount() {
    // Four bytes per value, which matches the element width of the FloatBuffer view returned by
    // createBuffer.
    return 4;
  }

  @Override
  protected FloatBuffer[] createBuffers(final int count) {
    return new FloatBuffer[count];
  }

  @Override
  protected FloatBuffer createBuffer(final MappedByteBuffer buffer) {
    // The float view shares the mapped bytes, so writes through it reach the mapped region; the
    // view begins at the mapped buffer's current position and keeps its byte order.
    return buffer.asFloatBuffer();
  }

  //-----------------------------------------------------------------------------------------------
  // IOlapFactList implementation
  //-----------------------------------------------------------------------------------------------

  @Override
  public void add(final float val) {
    // The capacity check runs before the write, which lands at currentBufferPos of currentBuffer;
    // the position and size then each advance by one for every appended value.
    ensureCapacity();
    currentBuffer.put(currentBufferPos++, val);
    size++;
  }

  @Override
  public void addVector(final CdComparableArray values) {
    for (int ii = 0; ii < values.size(); ii++) {
      // Each element is cast to Float and unboxed, so a null element throws NullPointerException
      // and an element of any other type throws ClassCastException.
      add((Float)values.get(ii));
    }
  }

  @Override
  public IOlapDoubleValueIterable getVector(final int from, final int to) {
    // The view does not copy anything: each value(pos) call reads the live row from + pos through
    // getQuick, so later setQuick calls show through, and size is to minus from.
    return new IOlapDoubleValueIterable() {
      @Override
      public int size() {
        return to - from;
      }

      @Override
      public double value(final int pos) {
        return getQuick(from + pos);
      }
    };
  }

  @Override
  public Comparable getComparable(final int from, final int to) {
    // Unlike getVector, this copies the rows into a boxed array, so it is a snapshot; to less than
    // from gives a NegativeArraySizeException.
    final Float[] values = new Float[to - from];
    for (int ii = 0; ii < values.length; ii++) {
      values[ii] = getQuick(from + ii);
    }
    return new CdComparableArray(values);
  }

  @Override
  public void setQuick(final int offset, final float val) {
    // The high bits of the offset pick the buffer and the low bits pick the slot. For example,
    // with bufferItemCountBits 10 and mask 1023, offset 2050 goes to buffer 2, slot 2.
    buffers[offset >> bufferItemCountBits].put(offset & bufferItemCountMask, val);
  }

  @Override
  public float getQuick(final int rowId) {
    // The row id is not checked against size; only the buffer index and the buffer's own bounds
    // limit the read.
    return buffers[rowId >> bufferItemCountBits].get(rowId & bufferItemCountMask);
  }

  @Override
  public int lookup(final float lookupValue, final int start) {
    // A start outside the filled rows yields -1, the same result as a value that is not found.
    if (start < 0 || start >= size) {
      return -1;
    }

    final int startIdx = start >> bufferItemCountBits;
    int startBufferIdx = start & bufferItemCountMask;

    int rowId = start;
    for (int idx = startIdx; idx < buffers.length; idx++) {
      final FloatBuffer buffer = buffers[idx];
      // The scan stops at whichever comes first, the list size or the end of the current buffer.
      // rowId keeps counting across buffers, so the returned index is a global row id.
      for (int limit = buffer.limit(), pageIdx = startBufferIdx; rowId < size && pageIdx < limit; rowId++, pageIdx++) {
        final float value = buffer.get(pageIdx);
        // Plain float equality is used, so searching for NaN never matches, and 0.0f and -0.0f
        // match each other.
        if (lookupValue == value) {
          return rowId;
        }
      }
      // Only the first buffer starts partway through; every later buffer is scanned from slot 0.
      startBufferIdx = 0;
    }

    return -1;
  }

  @CdThreadSupport(value = CdThreadSupportLevel.THREAD_SAFE)
  @Override
  public void setNew(final int rowId, final float val) {
    // Always throws; this list offers no setNew behaviour.
    throw new CdShouldNotBeHereProgrammingException();
  }

  @Override
  protected void aggregateSingleBufferPoints(final OlapScalarEntityFactColumn.Aggregator aggregator, final int buffer, final int[] rowIds, final int len) {
    final FloatBuffer values = buffers[buffer];
    for (int row = 0; row < len; row++) {
      final int rowId = rowIds[row];
      // Only the low bits of each row id are used, so every row id passed in must belong to the
      // given buffer.
      final float value = values.get(rowId & bufferItemCountMask);
      // Negative infinity is skipped here, as it is in aggregatePoint and doAggregateRange.
      if (value != Float.NEGATIVE_INFINITY) {
        aggregator.aggregate(value);
      }
    }
  }

  @Override
  public final void aggregatePoint(final OlapScalarEntityFactColumn.Aggregator aggregator, final int rowId) {
    final float value = getQuick(rowId);
    if (value != Float.NEGATIVE_INFINITY) {
      aggregator.aggregate(value);
    }
  }

  @Override
  protected void doAggregateRange(final OlapScalarEntityFactColumn.Aggregator aggregator, final int bufferNumber, final int startOffset, final int endOffset) {
    final FloatBuffer buffer = buffers[bufferNumber];
    // startOffset and endOffset are slots inside one buffer, not row ids, and endOffset is
    // exclusive.
    for (int offset = startOffset; offset < endOffset; offset++) {
      final float value = buffer.get(offset);
      if (value != Float.NEGATIVE_INFINITY) {
        aggregator.aggregate(value);
      }
    }
  }

  @Override
  protected void addValues(final ByteBuffer buffer) {
    final FloatBuffer typedBuffer = buffers[buffers.length - 1];
    // rewind moves the last buffer's position to 0, so the copied floats overwrite it from its
    // first slot. The source is read through a float view of its remaining bytes, and put throws
    // BufferOverflowException if there are more floats than the last buffer can take.
    typedBuffer.rewind();
    typedBuffer.put(buffer.asFloatBuffer());
  }
}
