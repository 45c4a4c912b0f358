/*
 * Holds the fixed settings a memory-mapped fact list is built from: file system, data directory,
 * column name, an optional extra name, a distinct-count flag, a write-back id and two bit counts.
 * The public constructor leaves the extra name null and the write-back id at -1. Each copy method
 * keeps every other setting but gives the copy its own extra name and a write-back id from
 * columnId. OlapFactLongMemMapList.createForBooleanNulls uses such a copy to build a separate list
 * beside the main one.
 */
package rallemex.iccube.olap.facts.column.memmaplist;

import rallemex.common.fs.CdVFileSystem;
import rallemex.iccube.olap.facts.column.columns.OlapFactMeasureColumnWithMeasureGroup;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class OlapFactMemMapListConfiguration {
  private final CdVFileSystem vfs;
  /**
   * No getter exposes columnId; within this class it only supplies the write-back ids handed to
   * copies.
   */
  private final OlapFactMeasureColumnWithMeasureGroup columnId;
  private final File dataDirectory;
  private final String columnName;
  @Nullable
  private final String extraColumnName;
  private final boolean distinctCount;
  /**
   * This is -1 for configurations built through the public constructor; copies carry the value
   * returned by columnId.
   */
  private final int writeBackId;
  /**
   * Both bit counts are stored exactly as given, and nothing here checks their range.
   */
  private final int fileBits;
  private final int bufferBits;

  public OlapFactMemMapListConfiguration(
          final CdVFileSystem vfs,
          final OlapFactMeasureColumnWithMeasureGroup columnId,
          final File dataDirectory,
          final String columnName,
          final boolean distinctCount,
          final int fileBits,
          final int bufferBits) {
    this(vfs, columnId, dataDirectory, columnName, null, distinctCount, -1, fileBits, bufferBits);
  }

  protected OlapFactMemMapListConfiguration(
          final CdVFileSystem vfs,
          final OlapFactMeasureColumnWithMeasureGroup columnId,
          final File dataDirectory,
          final String columnName,
          final @Nullable String extraColumnName,
          final boolean distinctCount,
          final int writeBackId,
          final int fileBits,
          final int bufferBits) {
    this.vfs = vfs;
    this.columnId = columnId;
    this.dataDirectory = dataDirectory;
    this.columnName = columnName;
    this.extraColumnName = extraColumnName;
    this.distinctCount = distinctCount;
    this.writeBackId = writeBackId;
    this.fileBits = fileBits;
    this.bufferBits = bufferBits;
  }

  public OlapFactMemMapListConfiguration copyForBooleanNulls() {
    // Every copy method calls incrementAndGetWriteBackId on the shared columnId, so making a copy
    // is not free of side effects on that object.
    final int writeBackId = columnId.incrementAndGetWriteBackId();
    return new OlapFactMemMapListConfiguration(vfs, columnId, dataDirectory, columnName, "boolean-nulls", distinctCount, writeBackId, fileBits, bufferBits);
  }

  public OlapFactMemMapListConfiguration copyForBooleanValues() {
    final int writeBackId = columnId.incrementAndGetWriteBackId();
    return new OlapFactMemMapListConfiguration(vfs, columnId, dataDirectory, columnName, "boolean-values", distinctCount, writeBackId, fileBits, bufferBits);
  }

  public OlapFactMemMapListConfiguration copyForModifiedUtf8Positions() {
    final int writeBackId = columnId.incrementAndGetWriteBackId();
    return new OlapFactMemMapListConfiguration(vfs, columnId, dataDirectory, columnName, "utf8-positions", distinctCount, writeBackId, fileBits, bufferBits);
  }

  public OlapFactMemMapListConfiguration copyForModifiedUtf8Values() {
    final int writeBackId = columnId.incrementAndGetWriteBackId();
    return new OlapFactMemMapListConfiguration(vfs, columnId, dataDirectory, columnName, "utf8-values", distinctCount, writeBackId, fileBits, bufferBits);
  }

  /**
   * This works like the named copies but takes a caller-chosen extra name; a null argument gives a
   * null extra name while still requesting a new write-back id.
   */
  public OlapFactMemMapListConfiguration copyForExtra(final String extra) {
    final int writeBackId = columnId.incrementAndGetWriteBackId();
    return new OlapFactMemMapListConfiguration(vfs, columnId, dataDirectory, columnName, extra, distinctCount, writeBackId, fileBits, bufferBits);
  }

  public CdVFileSystem getVfs() {
    return vfs;
  }

  public File getDataDirectory() {
    return dataDirectory;
  }

  public String getColumnName() {
    return columnName;
  }

  /**
   * This is null for configurations made through the public constructor, so callers must handle a
   * null result.
   */
  public @Nullable String getExtraColumnName() {
    return extraColumnName;
  }

  public boolean isDistinctCount() {
    return distinctCount;
  }

  public int getWriteBackId() {
    return writeBackId;
  }

  public int getFileBits() {
    return fileBits;
  }

  public int getBufferBits() {
    return bufferBits;
  }
}
