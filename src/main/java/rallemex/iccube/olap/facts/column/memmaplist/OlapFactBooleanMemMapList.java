/*
 * Keeps a nullable boolean column in two memory-mapped long lists, one built from the
 * boolean-nulls copy of the configuration and one from the boolean-values copy, both owned by an
 * OlapFactBooleanPaginatedListHelper. Reads, writes, null marks, aggregation, lookup, save and
 * restore are all forwarded to that helper. Apart from the helper the class holds no state of its
 * own, not even a row count. The setNew and setNewNull methods are not supported and throw.
 */
package rallemex.iccube.olap.facts.column.memmaplist;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactBooleanList;
import rallemex.iccube.olap.facts.column.memlist.bool.OlapFactBooleanPaginatedListHelper;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.IOException;

public class OlapFactBooleanMemMapList extends OlapFactMemMapList implements IOlapFactBooleanList {
  private final OlapFactBooleanPaginatedListHelper underlying;

  public OlapFactBooleanMemMapList(OlapFactMemMapListConfiguration configuration) {

    // Argument order is the nulls list first and the values list second; a null configuration
    // passes null to both.
    underlying = new OlapFactBooleanPaginatedListHelper(

        OlapFactLongMemMapList
            .create(configuration != null ? configuration.copyForBooleanNulls() : null),

        OlapFactLongMemMapList
            .create(configuration != null ? configuration.copyForBooleanValues() : null)
    );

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

  /**
   * Counts only the pages of the helper's facts list, not those of the other list.
   */
  @Override
  public int getBufferCount() {
    return underlying.getFactsBuffers().getBufferCount();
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
    // The row count comes from the helper, unlike the non-nullable list, which keeps its own.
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
  public void setQuick(int rowId, boolean val) {
    underlying.setQuick(rowId, val);
  }

  @Override
  public void setQuickNull(int rowId) {
    underlying.setQuickNull(rowId);
  }

  /**
   * Both setNew forms always throw; rows are written through add, addNull, setQuick and
   * setQuickNull instead.
   */
  @Override
  public void setNewNull(int rowId) {
    throw new CdShouldNotBeHereProgrammingException();
  }

  @Override
  public void setNew(int rowId, Boolean fact) {
    throw new CdShouldNotBeHereProgrammingException();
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

  @Override
  public void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
    underlying.aggregateRange(aggregator, startRowId, endRowId);
  }

  @Override
  public int lookup(Boolean lookupValue, int start) {
    return underlying.lookup(lookupValue, start);
  }

  /**
   * The backup format is entirely the helper's; this class writes nothing of its own to the
   * stream.
   */
  @Override
  public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
    underlying.save(context, out);
  }

  @Override
  public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
    underlying.restore(context, in);
  }
}
