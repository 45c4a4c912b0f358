/*
 * Stores a column of double facts in memory-mapped pages, each exposed as a DoubleBuffer view over
 * the mapped bytes, with a row id split into page index by shift and offset by mask. Values are
 * appended one by one, read and overwritten by absolute index, searched linearly, and handed out
 * as lazy or copied ranges. Every aggregation path skips Double.NEGATIVE_INFINITY, so such rows
 * never reach the aggregator. addValues fills the last page from a raw byte buffer.
 */
package rallemex.iccube.olap.facts.column.memmaplist;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.olap.entity.scalar.IOlapDoubleValueIterable;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactDoubleList;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.MappedByteBuffer;

public final class OlapFactDoubleMemMapList extends OlapFactBaseMemMapList<DoubleBuffer>
        implements IOlapFactDoubleList {

  // -------------------
  // Constructors
  // -------------------

  private OlapFactDoubleMemMapList(OlapFactMemMapListConfiguration configuration) {
    super(configuration);
  }

  public static IOlapFactDoubleList create(OlapFactMemMapListConfiguration configuration) {
    return new OlapFactDoubleMemMapList(configuration);
  }

  // -------------------
  // Internals
  // -------------------

  @Override
  protected String getFriendlyTypeName() {
    return "double";
  }

  @Override
  public int getValueByteCount() {
    return 8;
  }

  @Override
  protected DoubleBuffer[] createBuffers(int count) {
    return new DoubleBuffer[ count ];
  }

  @Override
  protected DoubleBuffer createBuffer(MappedByteBuffer buffer) {
    // Positions in the page count doubles rather than bytes, matching the 8 bytes reported per
    // value.
    return buffer.asDoubleBuffer();
  }

  // -------------------
  // Set
  // -------------------

  @Override
  public void add(double val) {
    ensureCapacity();
    currentBuffer.put(currentBufferPos++, val);
    size++;
  }

  @Override
  public void addVector(CdComparableArray values) {
    for (int ii = 0; ii < values.size(); ii++) {
      // Each element is cast to Double and unboxed, so a non-Double element throws
      // ClassCastException and a null throws NullPointerException.
      add((double)((Double)values.get(ii)));
    }
  }

  @Override
  public IOlapDoubleValueIterable getVector(int from, int to) {
    // The returned view copies nothing: each value call reads the mapped page at from+pos, so
    // later setQuick writes show through.
    return new IOlapDoubleValueIterable() {
      @Override
      public int size() {
        return to-from;
      }
      @Override
      public double value(int pos) {
        return OlapFactDoubleMemMapList.this.getQuick(from+pos);
      }
    };
  }

  @Override
  public Comparable getComparable(int from, int to) {
    // Unlike getVector, this copies rows [from, to) into boxed Doubles at call time.
    Double[] values = new Double[to-from];
    for (int ii = 0; ii < values.length; ii++) {
      values[ii] = getQuick(from+ii);
    }
    return new CdComparableArray(values);
  }

  @Override
  public void setQuick(int offset, double val) {
    // Absolute write; size is unchanged and only the page's own bounds are checked.
    buffers[offset >> bufferItemCountBits].put(offset & bufferItemCountMask, val);
  }

  // -------------------
  // Get
  // -------------------

  @Override
  public double getQuick(int rowId) {
    return buffers[rowId >> bufferItemCountBits].get(rowId & bufferItemCountMask);
  }

  @Override
  public int lookup(double lookupValue, int start) {
    if (start < 0 || start >= size) return -1;
    int startIdx = start >> bufferItemCountBits;
    int startBufferIdx = start & bufferItemCountMask;
    int rowId = start;
    for (int idx = startIdx; idx < buffers.length; idx++) {
      DoubleBuffer buffer = buffers[ idx ];
      int limit = buffer.limit();
      for (int pageIdx = startBufferIdx; rowId < size && pageIdx < limit; rowId++, pageIdx++) {
        double value = buffer.get(pageIdx);
        // Matching uses ==, so a NaN lookup never matches, while 0.0 and -0.0 match each other.
        if (lookupValue == value) {
          return rowId;
        }
      }
      startBufferIdx = 0;
    }
    // not found
    return -1;
  }

  // -------------------
  // TODO: to optimize
  // -------------------

  @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
  @Override
  public void setNew(int rowId, double val) {
    // Always throws, regardless of the thread-safety annotation.
    throw new CdShouldNotBeHereProgrammingException();
  }

  @Override
  protected void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int buffer, int[] rowIds, int len) {
    DoubleBuffer values = buffers[buffer];
    for (int row = 0; row < len; row++) {
      int rowId = rowIds[row];
      double value = values.get(rowId & bufferItemCountMask);
      // NEGATIVE_INFINITY is left out here, as in the point and range aggregations below.
      if (value!=Double.NEGATIVE_INFINITY) {
        aggregator.aggregate(value);
      }
    }
  }

  @Override
  public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
    double value = getQuick(rowId);
    if (value!=Double.NEGATIVE_INFINITY) {
      aggregator.aggregate(value);
    }
  }

  @Override
  protected void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int bufferNumber, int startOffset, int endOffset) {
    DoubleBuffer buffer = buffers[bufferNumber];
    for (int offset = startOffset; offset < endOffset; offset++) {
      double value = buffer.get(offset);
      if (value != Double.NEGATIVE_INFINITY) {
        aggregator.aggregate(value);
      }
    }
  }

  @Override
  protected void addValues(ByteBuffer buffer) {
    // NOTE: optimize
    DoubleBuffer typedBuffer = buffers[buffers.length - 1];
    // The incoming bytes, viewed as doubles from their current position, are written into the last
    // page from index 0; rewind resets that page's position so earlier relative writes do not
    // shift the start.
    typedBuffer.rewind();
    typedBuffer.put(buffer.asDoubleBuffer());
  }

}
