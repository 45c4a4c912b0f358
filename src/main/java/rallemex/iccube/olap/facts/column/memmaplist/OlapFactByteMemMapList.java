/*
 * Stores a column of byte facts in a sequence of memory-mapped pages, splitting each row id into a
 * page index (high bits, by shift) and an offset in that page (low bits, by mask). Values are
 * appended one at a time or in bulk, and bulk writes fill the current page and call addBuffer when
 * it is full. Reads and absolute writes go straight to the computed page and offset. getQuick with
 * an end marker uses lookup to find where a run stops, then copies it across page borders. The two
 * bulk range methods move a page's shared position, so they lock on that page.
 */
package rallemex.iccube.olap.facts.column.memmaplist;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactByteList;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

public class OlapFactByteMemMapList extends OlapFactBaseMemMapList<ByteBuffer> implements IOlapFactByteList {

  // -------------------
  // Constructors
  // -------------------

  private OlapFactByteMemMapList(OlapFactMemMapListConfiguration configuration) {
    super(configuration);
  }

  public static IOlapFactByteList create(OlapFactMemMapListConfiguration configuration) {
    return new OlapFactByteMemMapList(configuration);
  }

  // -------------------
  // Internals
  // -------------------

  @Override
  protected String getFriendlyTypeName() {
    return "byte";
  }

  @Override
  public int getValueByteCount() {
    return 1;
  }

  @Override
  protected ByteBuffer[] createBuffers(int count) {
    return new ByteBuffer[ count ];
  }

  @Override
  protected ByteBuffer createBuffer(MappedByteBuffer buffer) {
    // Bytes need no typed view, so the mapped buffer itself serves as the page.
    return buffer;
  }

  // -------------------
  // Get / Set
  // -------------------

  @Override
  public void add(byte val) {
    // ensureCapacity runs first, then the absolute put writes at currentBufferPos, and both that
    // position and size advance by one.
    ensureCapacity();
    currentBuffer.put(currentBufferPos++, val);
    size++;
  }

  @Override
  public void setQuick(int offset, byte val) {
    // Absolute write that neither checks nor changes size; with a shift of 10 and a mask of 1023,
    // offset 2050 writes page 2 at index 2.
    buffers[offset >> bufferItemCountBits].put(offset & bufferItemCountMask, val);
  }

  @Override
  public void add(byte[] values) {
    // Returning here keeps an empty array from touching the pages or size.
    if (values.length==0) return;
    int offset = 0;
    while (offset < values.length) {
      int written = write(values, offset);
      // A zero return means no page is open or the current one is full, so a new page is added and
      // the loop retries; size is bumped only once all values are in.
      if (written>0) offset += written; else addBuffer();
    }
    size += values.length;
  }

  private int write(byte[] values, int offset) {
    if (offset >= values.length) return 0;
    // find the space available
    final int availableWriteLen = currentBufferPos!=-1 ? bufferItemCount - currentBufferPos : 0;
    if (availableWriteLen<=0) return 0;
    // find how many entries we can write
    final int toWriteLen = values.length - offset;
    final int canWriteLen;
    // Writes the smaller of remaining values and free slots: with 1024 slots, position 1000 and
    // 100 values, 24 go here and the caller adds a page for the other 76.
    if (toWriteLen>=availableWriteLen) {
      canWriteLen = availableWriteLen;
    } else {
      canWriteLen = toWriteLen;
    }
    if (currentBuffer==null) {
      throw new CdProgrammingException("internal error: missing current buffer!");
    }
    // write values
    currentBuffer.position(currentBufferPos);
    currentBuffer.put(values, offset, canWriteLen);
    currentBufferPos+=canWriteLen;
    return canWriteLen;
  }

  @Override
  public byte getQuick(int rowId) {
    return buffers[rowId >> bufferItemCountBits].get(rowId & bufferItemCountMask);
  }

  @Override
  public byte[] getQuick(int startRowId, byte eos) {
    // The marker row itself is excluded from the result; when lookup finds none it returns -1,
    // which is below any valid start and raises the error.
    int endRowId = lookup(eos, startRowId);
    if (endRowId<startRowId) {
      throw new CdProgrammingException("internal error: missing EOS marker");
    }
    byte[] bytes = new byte[endRowId - startRowId];
    int startPageNb =  startRowId >> bufferItemCountBits;
    int startPageOffset = startRowId & bufferItemCountMask;
    int endPageNb = endRowId >> bufferItemCountBits;
    int endPageOffset = endRowId & bufferItemCountMask;
    // Copies the first page from its offset to the end offset or page end, then whole middle
    // pages, then the head of the last page; with 1024 per page and rows 1020 to 2050 that is 4 +
    // 1024 + 2 = 1030 bytes.
    int bytesOffset = doGetQuick(bytes, 0,
            startPageNb, startPageOffset,
            startPageNb==endPageNb ? endPageOffset : bufferItemCount);
    for (int pageNb=startPageNb+1;pageNb< endPageNb;pageNb++) {
      bytesOffset += doGetQuick(bytes, bytesOffset, pageNb, 0, bufferItemCount);
    }
    // An end offset of 0 means the marker opens the last page, so nothing from it is copied.
    if (endPageNb>startPageNb && endPageOffset!=0) {
      doGetQuick(bytes, bytesOffset, endPageNb, 0, endPageOffset);
    }
    return bytes;
  }

  /**
   * Copies [from, to) of one page with absolute gets, leaving the page position alone, and returns
   * the count for the caller's running offset.
   */
  private int doGetQuick(byte[] bytes, int bytesOffset, int pageNb, int from, int to) {
    int len = to - from;
    ByteBuffer buffer = buffers[pageNb];
    for (int ii=0;ii<len;ii++) {
      bytes[bytesOffset+ii] = buffer.get(from +ii);
    }
    return len;
  }

  @Override
  public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
    byte value = getQuick(rowId);
    aggregator.aggregate(value);
  }

  @Override
  protected void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int buffer, int[] rowIds, int len) {
    ByteBuffer values = buffers[buffer];
    for (int row = 0; row < len; row++) {
      int rowId = rowIds[row];
      byte value = values.get(rowId & bufferItemCountMask);
      aggregator.aggregate(value);
    }
  }

  @Override
  protected void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int bufferNumber, int startOffset, int endOffset) {
    ByteBuffer buffer = buffers[bufferNumber];
    for (int offset = startOffset; offset < endOffset; offset++) {
      byte value = buffer.get(offset);
      aggregator.aggregate(value);
    }
  }

  /**
   * Widens each stored byte to double and appends it to the target in row order; the row < size
   * guard stops at the last filled slot of the final page.
   */
  public void copy(OlapFactDoubleMemMapList to) {
    if (isEmpty()) return;
    int row = 0;
    for (int bb = 0; bb < buffers.length; bb++) {
      ByteBuffer buffer = buffers[ bb ];
      int limit = buffer.limit();
      for (int ii = 0; row < size && ii < limit; row++, ii++) {
        to.add(buffer.get(ii));
      }
    }
  }

  /**
   * Same walk as the double copy, with each byte widened to float.
   */
  public void copy(OlapFactFloatMemMapList to) {
    if (isEmpty()) return;
    int row = 0;
    for (int bb = 0; bb < buffers.length; bb++) {
      ByteBuffer buffer = buffers[ bb ];
      int limit = buffer.limit();
      for (int ii = 0; row < size && ii < limit; row++, ii++) {
        to.add(buffer.get(ii));
      }
    }
  }

  @Override
  public int lookup(byte lookupValue, int start) {
    // Linear scan from start; only the first page starts mid-page, later ones start at 0. Returns
    // the first matching row id, or -1 when start is out of range or nothing matches.
    if (start < 0 || start >= size) return -1;
    int bufferStart = start >> bufferItemCountBits;
    int bufferStartOffset = start & bufferItemCountMask;
    int rowId = start;
    for (int idx = bufferStart; idx < buffers.length; idx++) {
      ByteBuffer buffer = buffers[idx];
      int limit = buffer.limit();
      for (int pageIdx = bufferStartOffset; rowId < size && pageIdx < limit; rowId++, pageIdx++) {
        byte value = buffer.get(pageIdx);
        if (lookupValue == value) {
          return rowId;
        }
      }
      bufferStartOffset = 0;
    }
    // not found
    return -1;
  }

  // -------------------
  // To Optimize
  // -------------------

  @Override
  protected void addValues(ByteBuffer buffer) {
    // Bulk loading from a raw buffer is not supported for byte lists; any call throws.
    throw new RuntimeException("internal error: inconsistent usage of mmap. byte list");
  }

  @Override
  public void createZeroBuffers(int bufferCount) {
    // A new byte array is all zeros, so each add appends one full page of zeros before trimToSize
    // runs.
    byte[] values = new byte[ bufferItemCount ];
    for (int ii = 0; ii < bufferCount; ii++) {
      add(values);
    }
    trimToSize();
  }

  @Override
  public void getQuick(byte[] dest, int destPos, int startRowId, int len) {
    int endRowId = startRowId + len;
    int startPageNb = startRowId >> bufferItemCountBits;
    int endPageNb = endRowId >> bufferItemCountBits;
    // NOTE: optimize
    int startPageOffset = startRowId & bufferItemCountMask;
    int endPageOffset = endRowId & bufferItemCountMask;
    // The range must stay within one page or end exactly at the next page's start; with 1024 per
    // page, start 1000 and len 24 give end 1024, page 1 offset 0, which passes.
    if (startPageNb!=endPageNb && (endPageNb - startPageNb!=1 || endPageOffset!=0)) {
      throw new CdProgrammingException("internal error: unexpected len (crossing buffer boundary)");
    }
    ByteBuffer buffer = buffers[startPageNb];
    // the buffer position is shared state
    synchronized (buffer) {
      buffer.position(startPageOffset);
      buffer.get(dest, destPos, len);
    }
  }

  @Override
  public void setQuick(int startRowId, byte[] values, int valuesPos, int valuesLen) {
    int endRowId = startRowId + valuesLen;
    int startPageNb = startRowId >> bufferItemCountBits;
    int endPageNb = endRowId >> bufferItemCountBits;
    // NOTE: optimize
    int startPageOffset = startRowId & bufferItemCountMask;
    int endPageOffset = endRowId & bufferItemCountMask;
    // Same single-page rule as the bulk read, with the same locking reason for the relative put.
    if (startPageNb!=endPageNb && (endPageNb - startPageNb!=1 || endPageOffset!=0)) {
      throw new CdProgrammingException("internal error: unexpected len (crossing buffer boundary)");
    }
    ByteBuffer buffer = buffers[startPageNb];
    // the buffer position is shared state
    synchronized (buffer) {
      buffer.position(startPageOffset);
      buffer.put(values, valuesPos, valuesLen);
    }
  }

}
