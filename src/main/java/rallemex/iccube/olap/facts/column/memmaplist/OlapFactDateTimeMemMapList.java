/*
 * Exposes a date-time fact column on memory-mapped storage by delegating every operation to a
 * paginated date-time helper built over a long mem-map list made from the same configuration.
 * Values pass in and out as LocalDateTime while the helper sits between callers and the long list.
 * Page size and count come from the helper's getLocalMillis list, and setNew is the only operation
 * that throws instead of delegating.
 */
package rallemex.iccube.olap.facts.column.memmaplist;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactDateTimeList;
import rallemex.iccube.olap.facts.column.memlist.date.OlapFactDateTimePaginatedListHelper;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

public class OlapFactDateTimeMemMapList extends OlapFactMemMapList implements IOlapFactDateTimeList {

  /**
   * Holds the long list created in the constructor; cleanup, sizes, backup and restore all go
   * through it.
   */
  private final OlapFactDateTimePaginatedListHelper underlying;

  public OlapFactDateTimeMemMapList(OlapFactMemMapListConfiguration configuration) {
    this.underlying = new OlapFactDateTimePaginatedListHelper(OlapFactLongMemMapList.create(configuration));
    // Logging is skipped for a null configuration, which is still passed on to the long list
    // without a check.
    if (configuration != null && OlapLoggers.FACTS.isDebugEnabled()) {
      OlapLoggers.FACTS.debug("MDX facts : mmap file configuration [" + configuration.getColumnName() + "] [date]");
    }
  }

  @Override
  public void cleanupResources(OlapFileCleaner cleaner) {
    underlying.cleanupResources(cleaner);
  }

  @Override
  public int getBufferItemCount() {
    // Page size and page count are those of the wrapped long list, reached through getLocalMillis.
    return underlying.getLocalMillis().getBufferItemCount();
  }

  @Override
  public int getBufferCount() {
    return underlying.getLocalMillis().getBufferCount();
  }

  @Override
  public long sizeOf() {
    return 0;  // NOTE:  mmap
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
    return underlying.isEmpty();
  }

  @Override
  public LocalDateTime getQuick(int rowId) {
    return underlying.getQuick(rowId);
  }

  @Override
  public void setQuick(int rowId, @Nullable LocalDateTime value) {
    underlying.setQuick(rowId, value);
  }

  @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
  @Override
  public void setNew(int rowId, @Nullable LocalDateTime value) {
    // Always throws, despite the thread-safety annotation; rows are written through add or
    // setQuick instead.
    throw new CdShouldNotBeHereProgrammingException();
  }

  @Override
  public long getQuickDateTimeMillis(int rowId) {
    // Returns the helper's long for the row directly, without building a LocalDateTime.
    return underlying.getQuickMillis(rowId);
  }

  @Override
  public void add(@Nullable LocalDateTime val) {
    underlying.add(val);
  }

  @Override
  public void trimToSize() {
    underlying.trimToSize();
  }

  @Override
  public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
    underlying.aggregatePoints(aggregator, rowIds, len);
  }

  @Override
  public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
    underlying.aggregatePoint(aggregator, rowId);
  }

  /**
   * Range aggregation goes straight to the helper with no per-page handling here.
   */
  @Override
  public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
    // NOTE: no need to try to be smart with date
    underlying.aggregateRange(aggregator, startRowId, endRowId);
  }

  @Override
  public int lookup(Comparable lookupValue, int start) {
    return underlying.lookup(lookupValue, start);
  }

  @Override
  public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
    // Backup and restore use the helper's own stream layout; this class writes and reads nothing
    // extra.
    underlying.save(context, out);
  }

  @Override
  public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
    underlying.restore(context, in);
  }

}
