/*
 * Exposes a column of nullable strings held in modified UTF-8 form by passing every call to an
 * OlapFactModifiedUtf8StringPaginatedListHelper. The constructor gives the helper a factory for
 * int and byte paginated lists that use this list's bits setting. Size, storage, aggregation,
 * lookup, comparison, search and backup all come from the helper; only sizeOf adds this wrapper's
 * own shallow size, and setNew is refused.
 */
package rallemex.iccube.olap.facts.column.memlist;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.facts.column.columns.IOlapFactExtraComparator;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactByteList;
import rallemex.iccube.olap.facts.column.list.IOlapFactIntList;
import rallemex.iccube.olap.facts.column.list.IOlapFactModifiedUtf8StringList;
import rallemex.iccube.olap.facts.column.memlist.utf8.OlapFactModifiedUtf8StringPaginatedListHelper;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class OlapFactModifiedUtf8StringPaginatedList extends OlapFactPaginatedList implements IOlapFactModifiedUtf8StringList {

  /**
   * Static cache of the shallow size, shared by all instances; -1 until the first sizeOf call.
   */
  private static long SHALLOW_SIZE_OF = -1;

  private final OlapFactModifiedUtf8StringPaginatedListHelper underlying;

  public OlapFactModifiedUtf8StringPaginatedList(final int bits) {
    // The helper gets a factory rather than ready lists, and each list it asks for uses the same
    // bits value given here.
    underlying = new OlapFactModifiedUtf8StringPaginatedListHelper(new OlapFactModifiedUtf8StringPaginatedListHelper.Factory() {
      @Override
      public IOlapFactIntList createInt() {
        return new OlapFactIntPaginatedList(bits);
      }

      @Override
      public IOlapFactByteList createBytes() {
        return new OlapFactBytePaginatedList(bits);
      }
    });
  }

  @Override
  public void cleanupResources(OlapFileCleaner cleaner) {
    underlying.cleanupResources(cleaner);
  }

  @Override
  public int getBufferItemCount() {
    // Always 0: this list does not report a page size of its own, though getBufferCount still
    // comes from the helper.
    return 0;
  }

  @Override
  public int getBufferCount() {
    return underlying.getBufferCount();
  }

  @Override
  public long sizeOf() {
    // Only this wrapper's shallow size is cached; the helper's size is measured on each call.
    long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    size += underlying.sizeOf();
    return size;
  }

  @Override
  public long sizeOfFiles() {
    return underlying.sizeOfFiles();
  }

  @Override
  public int size() {
    return underlying.size();
  }

  @Override
  public boolean isEmpty() {
    // Goes through size(), so it reflects the helper's count.
    return size() == 0;
  }

  @Override
  @Nullable
  public String getQuick(int rowId) {
    // Null may come back, as the @Nullable mark allows.
    return underlying.getValueAsObject(rowId);
  }

  @Override
  public void setQuick(int rowId, @Nullable String value) {
    underlying.setValueAsObject(rowId, value);
  }

  @Override
  @CdThreadSupport(value = CdThreadSupportLevel.THREAD_SAFE)
  public void setNew(int rowId, @Nullable String value) {
    // Always throws CdShouldNotBeHereProgrammingException, so parallel writes through setNew
    // cannot be used with this list.
    throw new CdShouldNotBeHereProgrammingException();
  }

  @Override
  public void add(@Nullable String val) {
    underlying.addNewValue(val);
  }

  @Override
  public void trimToSize() {
    underlying.trimToSize();
  }

  @Override
  public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
    // Aggregation of single rows, point sets and ranges is done entirely by the helper.
    underlying.aggregatePoints(aggregator, rowIds, len);
  }

  @Override
  public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
    underlying.aggregatePoint(aggregator, rowId);
  }

  @Override
  public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
    underlying.aggregateRange(aggregator, startRowId, endRowId);
  }

  @Override
  public int lookup(Comparable lookupValue, int start) {
    return underlying.lookup(lookupValue, start);
  }

  //
  // Extra useful methods for modified UTF-8 encoding
  //

  /**
   * Returns the modified utf8 encoding of the string
   */
  @Override
  public byte[] getModifiedUtf8(String value) {
    return underlying.getModifiedUtf8(value);
  }

  /**
   * Compares the given value to the one in the list at the given rowId
   */
  @Override
  public int compareToModifiedUtf8(String value, int rowId) {
    return underlying.compareToModifiedUtf8(value, rowId);
  }

  @Override
  public int hashCode(int rowId) {
    return underlying.hashCode(rowId);
  }

  @Override
  public byte[] getUnderlyingHackValue(int rowId) {
    return underlying.getUnderlyingHackValue(rowId);
  }

  @Override
  public int binarySearch(CdPaginatedIntList sortList, String value, @Nullable IOlapFactExtraComparator extraComparator) {
    // The search runs over the row order given by sortList; extraComparator may be null.
    return underlying.binarySearch(sortList, value, extraComparator);
  }

  @Override
  public int binarySearchIgnoreCase(CdPaginatedIntList sortList, String value) {
    return underlying.binarySearchIgnoreCase(sortList, value);
  }

  @Override
  public boolean equalsIgnoreCase(int rowId, String name) {
    return underlying.equalsIgnoreCase(rowId, name);
  }

  //
  // BACKUP & RESTORE
  //

  @Override
  public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
    // The stream layout is defined by the helper, so save and restore must both go through it to
    // match.
    underlying.save(context, out);
  }

  @Override
  public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
    underlying.restore(context, in);
  }

}
