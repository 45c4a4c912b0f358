/*
 * Stores a boolean column by packing values into a paginated list of longs, with the packing done
 * by OlapFactBooleanPaginatedListHelper. The row count is kept here in size, because the long list
 * only counts longs. Aggregation visits rows one at a time and hands each one on as an
 * OlapBooleanEntity. Backups write the row count followed by the long list, and older backups with
 * a separate null mask are merged into the values on restore.
 */
package rallemex.iccube.olap.facts.column.memlist;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactBoolList;
import rallemex.iccube.olap.facts.column.list.IOlapFactLongList;
import rallemex.iccube.olap.facts.column.memlist.bool.OlapFactBooleanPaginatedListHelper;

import java.io.IOException;

public class OlapFactBoolPaginatedList extends OlapFactPaginatedList implements IOlapFactBoolList {
  /**
   * Lazily computed shallow size shared by all instances; -1 means it has not been measured yet.
   */
  private static long               SHALLOW_SIZE_OF = -1L;

  private final OlapFactLongPaginatedList underlying;
  private int                       size;

  public OlapFactBoolPaginatedList(int bits) {
    underlying = new OlapFactLongPaginatedList(bits);
  }

  @Override

  public void cleanupResources(final OlapFileCleaner aCleaner) {
    underlying.cleanupResources(aCleaner);
  }

  @Override

  public int getBufferItemCount() {
    // Reports 0 instead of forwarding to the long list, whose pages hold longs rather than rows.
    return 0;
  }

  @Override

  public int getBufferCount() {
    return underlying.getBufferCount();
  }

  @Override

  public long sizeOf() {
    // The first call measures this object and stores the result in the static cache; later calls
    // reuse it, and the long list's own estimate is added each time.
    long size = SHALLOW_SIZE_OF != -1L ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(OlapFactBoolPaginatedList.this));
    size += underlying.sizeOf();
    return size;
  }

  @Override

  public long sizeOfFiles() {
    return 0L;
  }

  @Override

  public int size() {
    return size;
  }

  @Override
  public boolean isEmpty() {
    // Asks the long list, not the size field, whether anything is stored.
    return underlying.isEmpty();
  }

  @Override

  public boolean getQuick(int rowId) {
    return OlapFactBooleanPaginatedListHelper.get(underlying, rowId);
  }

  @SuppressWarnings("unused")
  public void setNew(int rowId, Boolean val) {
    // Grows size to cover rowId: writing row 9 into a list of size 4 makes size 10, while writing
    // below the current size leaves it unchanged.
    size = Math.max(rowId + 1, size);
    ensureCapacity(rowId);
    OlapFactBooleanPaginatedListHelper.set(underlying, rowId, val);
  }

  @Override
  public void add(final boolean val) {
    // The current size is the position of the new value, so size is bumped only after the helper
    // has stored it.
    OlapFactBooleanPaginatedListHelper.add(underlying, val, size);

    size++;
  }

  @Override



  public void setQuick(final int rowId, final boolean val) {
    set(rowId, val);
  }


  @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
  @Override




  public void setNew(final int rowId, final boolean fact) {
    // Leaves size as it is; only add and the Boolean overload of setNew change it.
    ensureCapacity(rowId);
    set(rowId, fact);
  }

  private void ensureCapacity(final int rowId) {
    // Converts the row id into the number of longs needed to hold it before growing the long list.
    underlying.ensureCapacity(OlapFactBooleanPaginatedListHelper.sizeForLong(rowId));
  }

  private void set(int rowId, boolean val) {
    OlapFactBooleanPaginatedListHelper.set(underlying, rowId, val);
  }

  @Override
  public void trimToSize() {
    underlying.trimToSize();
  }

  @Override

  public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
    for (int row = 0; row < len; row++) {
      this.aggregatePoint(aggregator, rowIds[row]);
    }
  }

  @Override

  public final void aggregatePoint(final OlapScalarEntityFactColumn.Aggregator aggregator, final int rowId) {
    final boolean aggregatedValue = this.getQuick(rowId);

    aggregator.aggregate(OlapBooleanEntity.value(aggregatedValue));
  }

  @Override

  public void aggregateRange(final OlapScalarEntityFactColumn.Aggregator aggregator, final int startRowId, final int endRowId) {
    // Visits rows from startRowId up to but not including endRowId.
    for (int ii = startRowId; ii < endRowId; ii++) {
      this.aggregatePoint(aggregator, ii);
    }
  }

  @Override

  public void save(final N_BackupContext aContext, final S_BackupOutputStream out) throws IOException {
    // The row count goes first so that restore can read it back before the packed longs.
    out.writeInt(size);

    underlying.save(aContext, out);
  }

  @Override

  public void restore(final N_RestoreContext aContext, final S_BackupInputStream in) throws IOException {
    size = in.readInt();

    // Version 0 backups hold a null mask list ahead of the values list; a temporary list with the
    // same bits receives the mask, which is then folded into underlying.
    if (aContext.isVersion0()) {
      IOlapFactLongList nullValues = new OlapFactLongPaginatedList(underlying.bits);
      restoreForVersion0(aContext, in, nullValues, underlying);
    }
    else {
      underlying.restore(aContext, in);
    }
  }

  /** Restore list which uses two underlying data holder for fact and nulls
   * <p>
   * Fact and nulls are now stored in the same buffer
   * <p>
   * @param aContext   N_RestoreContext
   * @param in         S_BackupInputStream
   * @param nullValues IOlapFactLongList
   * @param values     IOlapFactLongList
   * @throws IOException */
  public static void restoreForVersion0(final N_RestoreContext aContext, final S_BackupInputStream in, final IOlapFactLongList nullValues, final IOlapFactLongList values) throws IOException {
    // The order matches the backup layout, with the null mask read before the values.
    nullValues.restore(aContext, in);
    values.restore(aContext, in);

    int nullValuesS = nullValues.size();
    int valuesS = values.size();
    // Each mask word pairs with the value word at the same index, so differing counts mean the two
    // lists cannot be merged.
    if (nullValuesS != valuesS) {
      throw new RuntimeException("internal error: inconsistent backup [" + nullValuesS + "][" + valuesS + "]");
    }

    applyNulls(values, nullValues);
  }

  public static void applyNulls(final IOlapFactLongList values, final IOlapFactLongList nullValues) {
    int size = nullValues.size();

    for (int ii = 0; ii < size; ii++) {
      long nullValue = nullValues.getQuick(ii);
      // Clears every value bit whose mask bit is set, so null rows read as false; for example,
      // value 1011 with mask 0010 becomes 1001. Zero masks are skipped and their words are left
      // untouched.
      if (nullValue != 0) {
        long value = values.getQuick(ii);
        value &= ~nullValue;
        values.setQuick(ii, value);
      }
    }
  }

}
