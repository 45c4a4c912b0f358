/*
 * Keeps a non-nullable boolean column on top of one memory-mapped long list, with the static
 * methods of OlapFactBooleanPaginatedListHelper turning row ids into reads and writes in that
 * list. The row count is kept here and written ahead of the long list's own backup, while
 * emptiness is answered by the long list. Aggregation goes row by row through getQuick, wrapping
 * each value as a boolean entity.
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
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactBoolList;
import rallemex.iccube.olap.facts.column.list.IOlapFactLongList;
import rallemex.iccube.olap.facts.column.memlist.OlapFactBoolPaginatedList;
import rallemex.iccube.olap.facts.column.memlist.bool.OlapFactBooleanPaginatedListHelper;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.IOException;

public class OlapFactBoolMemMapList extends OlapFactMemMapList implements IOlapFactBoolList {
  private final IOlapFactLongList underlying;
  /**
   * Highest written row plus one; advanced by add and setNew, and read back first in restore.
   */
  private int size;

  public OlapFactBoolMemMapList(OlapFactMemMapListConfiguration configuration) {

    // A null configuration is passed on as null; otherwise the long list uses the boolean-values
    // copy of it.
    underlying = OlapFactLongMemMapList
        .create(configuration != null ? configuration.copyForBooleanValues() : null);

    if (configuration != null) {
      if (OlapLoggers.FACTS.isDebugEnabled()) {
        OlapLoggers.FACTS.debug("MDX facts : mmap file configuration ["
            + configuration.getColumnName() + "]"
            + " [boolean]");
      }
    }
  }

  @Override
  public void cleanupResources(OlapFileCleaner cleaner) {
    underlying.cleanupResources(cleaner);
  }

  @Override
  public int getBufferItemCount() {
    return 0;
  }

  @Override
  public int getBufferCount() {
    return underlying.getBufferCount();
  }

  @Override
  public long sizeOf() {
    return 0;
  }

  @Override
  public long sizeOfFiles() {
    return underlying.sizeOfFiles();
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public boolean isEmpty() {
    // empty test does not use this size
    return underlying.isEmpty();
  }

  @Override
  public boolean getQuick(int rowId) {
    return OlapFactBooleanPaginatedListHelper.get(underlying, rowId);
  }

  /**
   * Extends size to cover rowId, e.g. size 5 and rowId 9 give 10, while a lower rowId leaves it
   * unchanged. The long list is grown to hold that row before the write.
   */
  public void setNew(int rowId, Boolean val) {
    this.size = Math.max(rowId + 1, size);
    ensureCapacity(rowId);
    OlapFactBooleanPaginatedListHelper
        .set(underlying, rowId, val);
  }

  @Override
  public void add(boolean val) {
    // The current size is the index of the new value, so size is incremented only after the write.
    OlapFactBooleanPaginatedListHelper
        .add(underlying, val, size);
    size++;
  }

  @Override
  public void setQuick(int rowId, boolean val) {
    OlapFactBooleanPaginatedListHelper
        .set(underlying, rowId, val);
  }

  private void ensureCapacity(int rowId) {
    underlying.ensureCapacity(
        OlapFactBooleanPaginatedListHelper.sizeForLong(rowId));
  }

  /**
   * Only the boxed setNew is supported by this list; this primitive form always throws.
   */
  @Override
  @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
  public void setNew(int rowId, boolean fact) {
    throw new CdShouldNotBeHereProgrammingException();
  }

  @Override
  public void trimToSize() {
    underlying.trimToSize();
  }

  @Override
  public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
    for (int row = 0; row < len; row++) {
      aggregatePoint(aggregator, rowIds[row]);
    }
  }

  @Override
  public final void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
    aggregator.aggregate(OlapBooleanEntity.value(getQuick(rowId)));
  }

  /**
   * endRowId is exclusive.
   */
  @Override
  public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
    for (int ii = startRowId; ii < endRowId; ii++) {
      aggregatePoint(aggregator, ii);
    }
  }


  @Override
  public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
    out.writeInt(size);
    underlying.save(context, out);
  }

  /**
   * Reads the count written by save first. Version 0 backups are read through a temporary nulls
   * list whose resources are released in finally, even when reading fails.
   */
  @Override
  public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
    size = in.readInt();
    if (context.isVersion0()) {
      IOlapFactLongList nulls = underlying.createForBooleanNulls();
      try {
        OlapFactBoolPaginatedList.restoreForVersion0(context, in, nulls, underlying);
      } finally {
        nulls.cleanupResources(context.getFileCleaner());
      }
      return;
    }
    underlying.restore(context, in);
  }
}
