/*
 * Holds a growing column of long fact values in memory-mapped buffers, each viewed as a
 * LongBuffer, on top of the buffers, write cursor, size and row-id bit split inherited from
 * OlapFactBaseMemMapList. Rows are appended with add or addValues, addressed by row id with
 * getQuick and setQuick, and searched forward with lookup. The aggregate methods skip rows holding
 * Long.MIN_VALUE. createForBooleanNulls builds a second, separate list of the same kind from a
 * derived configuration.
 */
package rallemex.iccube.olap.facts.column.memmaplist;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactLongList;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.MappedByteBuffer;

public final class OlapFactLongMemMapList extends OlapFactBaseMemMapList<LongBuffer>
                                          implements IOlapFactLongList {

  private OlapFactLongMemMapList(final OlapFactMemMapListConfiguration configuration) {
    super(configuration);
  }

  public static IOlapFactLongList create(final OlapFactMemMapListConfiguration configuration) {
    return new OlapFactLongMemMapList(configuration);
  }

  @Override
  public IOlapFactLongList createForBooleanNulls() {
    // The derived configuration keeps every setting but the extra column name, which becomes
    // "boolean-nulls", and the write-back id, which comes from the column. The new list therefore
    // gets its own configuration rather than sharing this one.
    return new OlapFactLongMemMapList(configuration.copyForBooleanNulls());
  }

  @Override
  protected String getFriendlyTypeName() {
    return "long";
  }

  @Override
  public int getValueByteCount() {
    // Eight bytes per value, the width of a long in the LongBuffer view.
    return 8;
  }

  @Override
  protected LongBuffer[] createBuffers(final int count) {
    return new LongBuffer[count];
  }

  @Override
  protected LongBuffer createBuffer(final MappedByteBuffer buffer) {
    // The long view starts at the mapped buffer's position, uses its byte order and shares its
    // bytes.
    return buffer.asLongBuffer();
  }

  //-----------------------------------------------------------------------------------------------
  // IOlapFactList implementation
  //-----------------------------------------------------------------------------------------------

  @Override
  public void add(final long val) {
    ensureCapacity();
    // This writes at the slot inside the current buffer after the capacity call, then advances
    // both the slot position and the overall size by one.
    currentBuffer.put(currentBufferPos++, val);
    size++;
  }

  @Override
  public void addVector(final CdComparableArray values) {
    for (int ii = 0; ii < values.size(); ii++) {
      // Each element is cast to Long and unboxed, so null throws NullPointerException and any
      // other boxed type throws ClassCastException.
      add((Long)values.get(ii));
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
        // Widening long to double loses precision above 2^53. For example, a stored value of 2^53
        // + 1 is returned as 2^53.
        return getQuick(from + pos);
      }
    };
  }

  @Override
  public Comparable getComparable(final int from, final int to) {
    // The rows are copied into boxed Longs, so the Comparable is a snapshot and ignores later
    // setQuick calls.
    final Long[] values = new Long[to - from];
    for (int ii = 0; ii < values.length; ii++) {
      values[ii] = getQuick(from + ii);
    }
    return new CdComparableArray(values);
  }

  @Override
  public void setQuick(final int offset, final long val) {
    // The high bits of the offset select the buffer and the low bits select the slot. For example,
    // with 12 bits and mask 4095, offset 8200 goes to buffer 2, slot 8.
    buffers[offset >> bufferItemCountBits].put(offset & bufferItemCountMask, val);
  }

  @Override
  public long getQuick(final int rowId) {
    return buffers[rowId >> bufferItemCountBits].get(rowId & bufferItemCountMask);
  }

  @Override
  public int lookup(final long lookupValue, final int start) {
    // Out-of-range starts return -1 before any buffer is touched, so an empty list always returns
    // -1.
    if (start < 0 || start >= size) {
      return -1;
    }

    final int startIdx = start >> bufferItemCountBits;
    int startBufferIdx = start & bufferItemCountMask;

    int rowId = start;
    for (int idx = startIdx; idx < buffers.length; idx++) {
      final LongBuffer buffer = buffers[idx];
      // The loop ends at size or at the buffer's limit, whichever comes first, and rowId carries
      // on across buffer boundaries so the returned value is a global row.
      for (int limit = buffer.limit(), pageIdx = startBufferIdx; rowId < size && pageIdx < limit; rowId++, pageIdx++) {
        final long value = buffer.get(pageIdx);
        // Long equality is exact, so the first row holding exactly lookupValue at or after start
        // is returned.
        if (lookupValue == value) {
          return rowId;
        }
      }
      // Only the buffer containing start is entered partway; later buffers are scanned from slot
      // 0.
      startBufferIdx = 0;
    }

    return -1;
  }

  @Override
  public void setNew(final int rowId, final long val) {
    // Always throws, so callers must not route writes for this list through setNew.
    throw new CdShouldNotBeHereProgrammingException();
  }

  @Override
  public long[] ensureCapacity(final int offset) {
    return null;
  }

  @Override
  protected void aggregateSingleBufferPoints(final OlapScalarEntityFactColumn.Aggregator aggregator, final int buffer, final int[] rowIds, final int len) {
    final LongBuffer values = buffers[buffer];
    for (int row = 0; row < len; row++) {
      final int rowId = rowIds[row];
      // Masking keeps only the slot bits, so every row id in rowIds must fall in the given buffer.
      final long value = values.get(rowId & bufferItemCountMask);
      // Long.MIN_VALUE rows are never passed on, consistent with aggregatePoint and
      // doAggregateRange.
      if (value != Long.MIN_VALUE) {
        aggregator.aggregate(value);
      }
    }
  }

  @Override
  public final void aggregatePoint(final OlapScalarEntityFactColumn.Aggregator aggregator, final int rowId) {
    final long value = getQuick(rowId);
    if (value != Long.MIN_VALUE) {
      aggregator.aggregate(value);
    }
  }

  @Override
  protected void doAggregateRange(final OlapScalarEntityFactColumn.Aggregator aggregator, final int bufferNumber, final int startOffset, final int endOffset) {
    final LongBuffer buffer = buffers[bufferNumber];
    // The offsets are buffer slots, not row ids, and the loop stops before endOffset.
    for (int offset = startOffset; offset < endOffset; offset++) {
      final long value = buffer.get(offset);
      if (value != Long.MIN_VALUE) {
        aggregator.aggregate(value);
      }
    }
  }

  @Override
  protected void addValues(final ByteBuffer buffer) {
    final LongBuffer typedBuffer = buffers[buffers.length - 1];
    // Rewinding puts the last buffer's position at 0, so the copied longs fill it from the start.
    // The long view of the source covers its remaining bytes, and put throws
    // BufferOverflowException if it holds more longs than the last buffer has room for.
    typedBuffer.rewind();
    typedBuffer.put(buffer.asLongBuffer());
  }
}
