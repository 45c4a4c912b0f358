/*
 * Stores a column of nullable strings through OlapFactModifiedUtf8StringPaginatedListHelper. The
 * helper encodes them as modified UTF-8 and keeps them in two mapped lists created from the column
 * configuration: an int list for positions and a byte list for the encoded values. Reads, writes,
 * comparisons, searches, aggregation, backup and cleanup are forwarded to that helper, so the
 * helper's rules decide ordering, case handling and nulls. A few size and buffer queries answer
 * with fixed values instead of asking the helper.
 */
package rallemex.iccube.olap.facts.column.memmaplist;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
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

public class OlapFactModifiedUtf8StringMemMapList extends OlapFactMemMapList
    implements IOlapFactModifiedUtf8StringList {
  /**
   * Sole holder of the string data; the delegating methods below all read or write through it.
   */
  private final OlapFactModifiedUtf8StringPaginatedListHelper underlying;

  public OlapFactModifiedUtf8StringMemMapList(OlapFactMemMapListConfiguration configuration) {
    // The anonymous factory lets the helper request its two lists. Each list gets its own
    // configuration copy, built from the same column configuration with
    // copyForModifiedUtf8Positions or copyForModifiedUtf8Values. A null configuration is passed on
    // to create as null.
    this.underlying =
        new OlapFactModifiedUtf8StringPaginatedListHelper(
            new OlapFactModifiedUtf8StringPaginatedListHelper.Factory() {
              @Override
              public IOlapFactIntList createInt() {
                return OlapFactIntMemMapList.create(
                    configuration != null ? configuration.copyForModifiedUtf8Positions() : null);
              }

              @Override
              public IOlapFactByteList createBytes() {
                return OlapFactByteMemMapList.create(
                    configuration != null ? configuration.copyForModifiedUtf8Values() : null);
              }
            });
  }

  @Override
  public void cleanupResources(OlapFileCleaner cleaner) {
    this.underlying.cleanupResources(cleaner);
  }

  @Override
  public int getBufferItemCount() {
    // Reports 0 rather than a per-buffer item count, while getBufferCount below comes from the
    // helper.
    return 0;
  }

  @Override
  public int getBufferCount() {
    return this.underlying.getBufferCount();
  }

  @Override
  public long sizeOf() {
    // Heap size is reported as 0; the size of the mapped data is given by sizeOfFiles.
    return 0;
  }

  @Override
  public long sizeOfFiles() {
    return this.underlying.sizeOfFiles();
  }

  @Override
  public int size() {
    return this.underlying.size();
  }

  @Override
  public boolean isEmpty() {
    // Empty exactly when the helper reports zero rows.
    return size() == 0;
  }

  @Override
  public @Nullable String getQuick(int i) {
    return this.underlying.getValueAsObject(i);
  }

  @Override
  public void setQuick(int i, @Nullable String val) {
    this.underlying.setValueAsObject(i, val);
  }

  @Override
  @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
  public void setNew(int i, @Nullable String val) {
    // Strings are written only through add or setQuick; setNew always throws.
    throw new CdShouldNotBeHereProgrammingException();
  }

  @Override
  public void add(@Nullable String val) {
    // Appends a new last row. Encoding the value and recording its position are left to the
    // helper.
    this.underlying.addNewValue(val);
  }

  @Override
  public void trimToSize() {
    this.underlying.trimToSize();
  }

  @Override
  public void aggregatePoints(
      OlapScalarEntityFactColumn.Aggregator aggregator, final int[] rowIds, int len) {
    this.underlying.aggregatePoints(aggregator, rowIds, len);
  }

  @Override
  public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
    this.underlying.aggregatePoint(aggregator, rowId);
  }

  @Override
  public void aggregateRange(
      OlapScalarEntityFactColumn.Aggregator aggregator, final int startRowId, final int endRowId) {
    this.underlying.aggregateRange(aggregator, startRowId, endRowId);
  }

  @Override
  public int lookup(Comparable key, int rowId) {
    return this.underlying.lookup(key, rowId);
  }

  @Override
  public byte[] getModifiedUtf8(String value) {
    return this.underlying.getModifiedUtf8(value);
  }

  @Override
  public int compareToModifiedUtf8(final String value, final int row) {
    return this.underlying.compareToModifiedUtf8(value, row);
  }

  @Override
  public int hashCode(int row) {
    return this.underlying.hashCode(row);
  }

  @Override
  public byte[] getUnderlyingHackValue(int rowId) {
    // Returns null for every row, so no raw encoded bytes are exposed through this method.
    return null;
  }

  @Override
  public int binarySearch(
      CdPaginatedIntList sortWise,
      final String valueAsString,
      @Nullable IOlapFactExtraComparator extra) {
    // The optional extra comparator is passed to the helper unchanged, and the meaning of the
    // returned int comes from the helper.
    return this.underlying.binarySearch(sortWise, valueAsString, extra);
  }

  @Override
  public int binarySearchIgnoreCase(CdPaginatedIntList sortWise, final String valueAsString) {
    return this.underlying.binarySearchIgnoreCase(sortWise, valueAsString);
  }

  @Override
  public boolean equalsIgnoreCase(int row, final String uc) {
    return this.underlying.equalsIgnoreCase(row, uc);
  }

  @Override
  public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
    // Backup and restore write and read only what the helper serializes; this wrapper adds no data
    // of its own.
    this.underlying.save(context, out);
  }

  @Override
  public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
    this.underlying.restore(context, in);
  }
}
