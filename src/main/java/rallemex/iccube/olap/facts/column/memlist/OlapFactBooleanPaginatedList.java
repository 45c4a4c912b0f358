/*
 * Exposes a nullable boolean column by forwarding every call to
 * OlapFactBooleanPaginatedListHelper, which is built over two paginated long lists created with
 * the same bits. Reads, writes, null markers, lookups, aggregation and backup all go through that
 * helper, so this class holds no row data or row count of its own.
 */
package rallemex.iccube.olap.facts.column.memlist;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactBooleanList;
import rallemex.iccube.olap.facts.column.memlist.bool.OlapFactBooleanPaginatedListHelper;

import java.io.IOException;

public class OlapFactBooleanPaginatedList extends OlapFactPaginatedList implements IOlapFactBooleanList {
  /**
   * Lazily measured shallow size shared by all instances; -1 marks it as not yet measured.
   */
  private static long                      SHALLOW_SIZE_OF = -1L;

  private final OlapFactBooleanPaginatedListHelper underlying;

  public OlapFactBooleanPaginatedList(int bits) {
    // The helper receives two separate long lists and decides itself how values and null markers
    // are split between them.
    underlying = new OlapFactBooleanPaginatedListHelper(new OlapFactLongPaginatedList(bits), new OlapFactLongPaginatedList(bits));
  }

  @Override

  public void cleanupResources(final OlapFileCleaner aStorage) {
    underlying.cleanupResources(aStorage);
  }

  @Override

  public int getBufferItemCount() {
    // Reports 0 rather than the page size of either long list.
    return 0;
  }

  @Override

  public int getBufferCount() {
    // Counts only the pages of the facts list returned by the helper; the second list is not
    // included.
    return underlying.getFactsBuffers().getBufferCount();
  }

  @Override

  public long sizeOf() {
    // The first call measures this object and caches the result statically; the helper's own
    // estimate is added on every call.
    long size = SHALLOW_SIZE_OF != -1L ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(OlapFactBooleanPaginatedList.this));
    size += underlying.sizeOf();
    return size;
  }

  @Override

  public long sizeOfFiles() {
    // Always reports 0 bytes held in files.
    return 0L;
  }

  @Override

  public int size() {
    return underlying.size();
  }

  @Override
  public boolean isEmpty() {
    return underlying.isEmpty();
  }

  @Override

  public boolean getQuick(int rowId) {
    return underlying.getQuick(rowId);
  }

  @Override

  public boolean isNull(int rowId) {
    // Unlike the two-state boolean list, rows here can be marked null and tested for null apart
    // from their value.
    return underlying.isNull(rowId);
  }

  @Override

  public void add(boolean val) {
    underlying.add(val);
  }

  @Override
  public void addNull() {
    underlying.addNull();
  }

  @Override

  public void setQuick(int rowId, final boolean val) {
    underlying.setQuick(rowId, val);
  }

  @Override
  public void setQuickNull(final int rowId) {
    underlying.setQuickNull(rowId);
  }

  @Override
  public void setNewNull(int rowId) {
    underlying.setNewNull(rowId);
  }

  @Override
  public void setNew(final int rowId, final Boolean fact) {
    underlying.setNew(rowId, fact);
  }

  @Override
  public void trimToSize() {
    underlying.trimToSize();
  }

  @Override

  public void aggregatePoints(final OlapScalarEntityFactColumn.Aggregator aggregator, final int[] rowIds, final int len) {
    underlying.aggregatePoints(aggregator, rowIds, len);
  }

  @Override

  public final void aggregatePoint(final OlapScalarEntityFactColumn.Aggregator aggregator, final int rowId) {
    underlying.aggregatePoint(aggregator, rowId);
  }

  @Override

  public void aggregateRange(final OlapScalarEntityFactColumn.Aggregator aggregator, final int startRowId, final int endRowId) {
    underlying.aggregateRange(aggregator, startRowId, endRowId);
  }

  @Override

  public int lookup(final Boolean lookupValue, final int start) {
    // The search for a Boolean value from start is done entirely by the helper.
    return underlying.lookup(lookupValue, start);
  }

  @Override

  public void save(final N_BackupContext aContext, final S_BackupOutputStream out) throws IOException {
    // The backup layout is whatever the helper writes, and restore reads it back through the same
    // helper.
    underlying.save(aContext, out);
  }

  @Override

  public void restore(final N_RestoreContext aContext, final S_BackupInputStream in) throws IOException {
    underlying.restore(aContext, in);
  }
}
