/*
 * Stores a column of short values in memory-mapped buffers viewed as ShortBuffer, two bytes per
 * value; the base class supplies the buffer array, the size and the write cursor. A row id splits
 * into a buffer index (rowId >> bufferItemCountBits) and an offset (rowId & bufferItemCountMask).
 * With 10 bits, row 1500 lands in buffer 1 at offset 476. Aggregation skips values equal to
 * Short.MIN_VALUE. Rows are appended through add, addVector or whole-buffer copies, and setNew is
 * not supported.
 */
package rallemex.iccube.olap.facts.column.memmaplist;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactShortList;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;

public class OlapFactShortMemMapList extends OlapFactBaseMemMapList<ShortBuffer>
    implements IOlapFactShortList {

  private OlapFactShortMemMapList(OlapFactMemMapListConfiguration configuration) {
    super(configuration);
  }

  /**
   * Static factory behind the private constructor; each call makes a new list for the given
   * configuration.
   */
  public static IOlapFactShortList create(OlapFactMemMapListConfiguration configuration) {
    return new OlapFactShortMemMapList(configuration);
  }

  @Override
  protected String getFriendlyTypeName() {
    return "short";
  }

  @Override
  public int getValueByteCount() {
    return 2;
  }

  @Override
  protected ShortBuffer[] createBuffers(int count) {
    return new ShortBuffer[count];
  }

  @Override
  protected ShortBuffer createBuffer(MappedByteBuffer buffer) {
    // Views the mapped bytes as shorts in the mapped buffer's byte order, so a buffer of N bytes
    // holds N / 2 values.
    return buffer.asShortBuffer();
  }

  @Override
  public void add(short val) {
    // ensureCapacity is called before the write. The value is then stored at currentBufferPos,
    // which advances, and size grows by one row.
    ensureCapacity();
    currentBuffer.put(currentBufferPos++, val);
    size++;
  }

  @Override
  public void addVector(CdComparableArray values) {
    for (int ii = 0; ii < values.size(); ii++) {
      // Each element is cast to Short and unboxed, so a vector holding another type throws
      // ClassCastException.
      add((Short) values.get(ii));
    }
  }

  @Override
  public IOlapDoubleValueIterable getVector(final int from, final int to) {
    // Returns a live view: values are read from the buffers on each value call rather than copied,
    // and size is to - from.
    return new IOlapDoubleValueIterable() {
      @Override
      public int size() {
        return to - from;
      }

      @Override
      public double value(int pos) {
        return OlapFactShortMemMapList.this.getQuick(from + pos);
      }
    };
  }

  @Override
  public Comparable getComparable(final int from, final int to) {
    // Unlike getVector, this copies the range eagerly into a new Short array.
    Short[] values = new Short[to - from];
    for (int ii = 0; ii < values.length; ii++) {
      values[ii] = getQuick(from + ii);
    }
    return new CdComparableArray(values);
  }

  @Override
  public void setQuick(int offset, short val) {
    buffers[offset >> bufferItemCountBits].put(offset & bufferItemCountMask, val);
  }

  @Override
  public short getQuick(int rowId) {
    return buffers[rowId >> bufferItemCountBits].get(rowId & bufferItemCountMask);
  }

  @Override
  public int lookup(short lookupValue, int start) {
    // A start outside 0..size-1 returns -1 at once, as does a scan that reaches size without a
    // match.
    if (start < 0 || start >= size) {
      return -1;
    }

    int startIdx = start >> bufferItemCountBits;
    int startBufferIdx = start & bufferItemCountMask;
    int ii = start;
    // Scans buffer by buffer from start. Only the first buffer begins at the start offset, and
    // later ones begin at 0 once startBufferIdx is reset below. ii tracks the row id and stops at
    // size even when the last buffer's limit is larger.
    for (int idx = startIdx; idx < buffers.length; idx++) {
      ShortBuffer buffer = buffers[idx];
      int limit = buffer.limit();
      int pageIdx = startBufferIdx;
      for (; ii < size && pageIdx < limit; ii++, pageIdx++) {
        short value = buffer.get(pageIdx);
        if (lookupValue == value) {
          return ii;
        }
      }
      startBufferIdx = 0;
    }
    return -1;
  }

  @Override
  @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
  public void setNew(int rowId, short val) {
    throw new CdShouldNotBeHereProgrammingException();
  }

  @Override
  protected void aggregateSingleBufferPoints(
      OlapScalarEntityFactColumn.Aggregator aggregator, int buffer, final int[] rowIds, int len) {
    ShortBuffer values = buffers[buffer];
    for (int row = 0; row < len; row++) {
      int rowId = rowIds[row];
      short value = values.get(rowId & bufferItemCountMask);
      // Only the offset bits of each row id are used, so every rowId passed in must belong to this
      // buffer.
      if (value != Short.MIN_VALUE) {
        aggregator.aggregate(value);
      }
    }
  }

  @Override
  public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
    final short value = getQuick(rowId);
    if (value != Short.MIN_VALUE) {
      aggregator.aggregate(value);
    }
  }

  @Override
  protected void doAggregateRange(
      OlapScalarEntityFactColumn.Aggregator aggregator,
      int bufferNumber,
      int startOffset,
      int endOffset) {
    ShortBuffer buffer = buffers[bufferNumber];
    for (int offset = startOffset; offset < endOffset; offset++) {
      final short value = buffer.get(offset);
      if (value != Short.MIN_VALUE) {
        aggregator.aggregate(value);
      }
    }
  }

  @Override
  protected void addValues(ByteBuffer buffer) {
    // Copies a whole block of raw bytes into the last buffer, starting at position 0, reading them
    // as shorts in the source buffer's byte order. rewind resets the position from which the
    // relative put writes.
    ShortBuffer typedBuffer = buffers[buffers.length - 1];
    typedBuffer.rewind();
    typedBuffer.put(buffer.asShortBuffer());
  }
}
