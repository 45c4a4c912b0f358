/*
 * Declares the contract that every typed fact list extends. It covers size and memory accounting,
 * buffer layout queries, trimming, and file cleanup. It also covers feeding one point, several
 * points or a range into an Aggregator, and saving to or restoring from the cluster backup
 * streams.
 */
package rallemex.iccube.olap.facts.column.list;

import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

import java.io.IOException;

public interface IOlapFactList {

  void cleanupResources(OlapFileCleaner fileCleaner);

  int getBufferItemCount();

  int getBufferCount();

  void trimToSize();

  long sizeOf();

  long sizeOfFiles();

  int size();

  boolean isEmpty();

  void aggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int from, int to);

  void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int index);

  void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] indexes, int indexCount);

  /**
   * Errors from the backup output stream surface as IOException, as they do for restore from the
   * input stream.
   */
  void save(N_BackupContext backupContext, S_BackupOutputStream backupOutputStream) throws IOException;

  void restore(N_RestoreContext restoreContext, S_BackupInputStream backupInputStream) throws IOException;

}
