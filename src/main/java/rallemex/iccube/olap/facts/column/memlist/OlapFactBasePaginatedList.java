/*
 * Splits a column of facts into fixed-size pages whose length is a power of two, so a row id maps
 * to a page number by a right shift and to an offset in that page by a mask. Subclasses choose the
 * page size from the requested bits and supply the per-page aggregation. aggregateRange and
 * aggregatePoints here only break a row range or a row set into per-page calls.
 */
package rallemex.iccube.olap.facts.column.memlist;

import rallemex.common.exception.CdRuntimeException;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactList;

import java.nio.Buffer;

public abstract class OlapFactBasePaginatedList<ARRAY, BUFFER extends Buffer> extends OlapFactPaginatedList implements IOlapFactList {

  protected final int             bits;
  protected final int             bufferItemCount;
  protected final int             bufferItemCountBits;
  protected final int             bufferItemCountMask;

  public OlapFactBasePaginatedList(int bits) {
    int _bufferItemCountBits = this.getBufferItemCountBits(bits);
    if (_bufferItemCountBits <= 0) {
      // fall back to a default of 15 bits when the requested size is unusable
      bits = 15;
    }
    this.bits = bits;
    bufferItemCountBits = this.getBufferItemCountBits(this.bits);
    // Even the fallback of 15 can be rejected by the subclass; construction then fails rather than
    // building pages of zero or negative size.
    if (bufferItemCountBits <= 0) {
      throw new CdRuntimeException("internal error: buffer size error [" + this.getClass().getSimpleName() + "][" + bits + "][" + bufferItemCountBits + "]");
    }
    // With 10 page bits the mask is 1023 and each page holds 1024 items, so row 2100 sits on page
    // 2 at offset 52.
    bufferItemCountMask = (1 << bufferItemCountBits) - 1;
    bufferItemCount = (1 << bufferItemCountBits);
  }

  /**
   * Maps the requested bits to the number of bits per page; a result of zero or less marks the
   * request as unusable.
   */
  protected abstract int getBufferItemCountBits(int bits);

  @Override

  public int getBufferItemCount() {
    return this.bufferItemCount;
  }

  @Override

  public abstract int getBufferCount();

  @Override
  public void cleanupResources(OlapFileCleaner cleaner) {
  }

  @Override

  public abstract int size();

  /**
   * endRowId is exclusive. With 1024-item pages, rows 1000 to 2100 give page 0 from offset 1000 to
   * 1024, page 1 in full, then page 2 from 0 to 52. When the end falls exactly on a page start,
   * such as 2048, that last page is skipped because its offset is 0.
   */
  @Override

  public void aggregateRange(final OlapScalarEntityFactColumn.Aggregator aggregator, final int startRowId, final int endRowId) {
    final int startPageNb = startRowId >> this.bufferItemCountBits;
    final int startPageOffset = startRowId & this.bufferItemCountMask;

    final int endPageNb = endRowId >> this.bufferItemCountBits;
    final int endPageOffset = endRowId & this.bufferItemCountMask;

    // When start and end share a page, this single call covers the whole range and the later steps
    // do nothing.
    doAggregateRange(aggregator, startPageNb, startPageOffset, startPageNb == endPageNb ? endPageOffset : this.bufferItemCount);

    for (int pageNb = startPageNb + 1; pageNb < endPageNb; pageNb++) {
      doAggregateRange(aggregator, pageNb, 0, this.bufferItemCount);
    }

    if (endPageNb > startPageNb) {
      if (endPageOffset != 0) {
        doAggregateRange(aggregator, endPageNb, 0, endPageOffset);
      }
    }
  }

  protected abstract void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int pageNb, int startOffset, int endOffset);

  /**
   * Only the first and last row ids decide the path, so rowIds must be in ascending order for a
   * shared page to mean that every row lies on it; len must be at least one, since rowIds[len - 1]
   * is read.
   */
  @Override

  public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
    final int b1 = rowIds[0] >> this.bufferItemCountBits;
    final int b2 = rowIds[len - 1] >> this.bufferItemCountBits;

    if (b1 == b2) {
      this.aggregateSingleBufferPoints(aggregator, b1, rowIds, len);
    }
    else {
      this.aggregateMultiBufferPoints(aggregator, rowIds, len);
    }
  }

  protected abstract void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int pageNb, int[] rowIds, int len);

  /**
   * Used when the rows span pages: each row is aggregated on its own through aggregatePoint.
   */
  protected void aggregateMultiBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
    for (int row = 0; row < len; row++) {
      this.aggregatePoint(aggregator, rowIds[row]);
    }
  }

  public abstract void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId);
}
