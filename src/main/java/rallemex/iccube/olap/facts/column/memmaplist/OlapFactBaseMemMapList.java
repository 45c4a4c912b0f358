/*
 * Stores a column of fixed-width values in memory-mapped pages of bufferItemCount values each,
 * backed by .icc-data files in the configured data directory. Pages are appended through
 * ensureCapacity and addBuffer. That path creates the first file lazily, starts a new file when
 * the next page would pass the file size limit, and maps the next page-sized region of the last
 * file. A row id splits into a page number (its high bits) and an offset (its low bits); the
 * range, point, save and restore paths all use that split. Subclasses supply the value width, the
 * typed page views and the per-page aggregation.
 */
package rallemex.iccube.olap.facts.column.memmaplist;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.fs.CdVFileSystem;
import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.common.utils.CdSizeUtils;
import rallemex.common.utils.CdSystemUtils;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.OlapFactListException;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * @param <BUFFER> buffer type
 */
public abstract class OlapFactBaseMemMapList<BUFFER extends Buffer> extends OlapFactMemMapList {

  /**
   * Seeded with the clock and incremented once per created file, so two files made in one run
   * never get the same counter suffix, even for columns with equal names.
   */
  private static final AtomicLong uniqueRunId = new AtomicLong(System.currentTimeMillis());
  /**
   * Serializes the existence probe in ensureUniqueness across all instances in this JVM.
   */
  private static final Object ensureUniquenessLOCK = new Object();

  protected final OlapFactMemMapListConfiguration configuration;

  protected final int bufferItemCount;
  /**
   * log2 of bufferItemCount: rowId >> bufferItemCountBits gives the page and rowId &
   * bufferItemCountMask the offset within it.
   */
  protected final int bufferItemCountBits;
  protected final int bufferItemCountMask;

  /**
   * Files in creation order; new pages are only ever mapped from the last one.
   */
  private final List<FileInfo> files = new ArrayList<>();

  /**
   * Upper bound in bytes for one file, or -1 to keep a single file that grows without limit.
   */
  private final long maxFileSizeB;

  protected BUFFER currentBuffer;
  /**
   * Index of the next free slot in currentBuffer; -1 until the first page exists.
   */
  protected int currentBufferPos;

  /**
   * Element count; in this class it is only assigned by restore, so subclasses must keep it
   * current when they append.
   */
  protected int size;

  /**
   * Typed views of the pages; bBuffers holds the mapped buffer at the same index, and the two
   * arrays always grow together and keep equal lengths.
   */
  protected BUFFER[] buffers;
  private ByteBuffer[] bBuffers;

  // relative to file
  private int currentBufferInFile;

  public OlapFactBaseMemMapList(OlapFactMemMapListConfiguration configuration) {
    this.configuration = configuration;
    maxFileSizeB = configuration.getFileBits() == -1
        // never split
        ? -1
        // will split rotate
        : 1L << configuration.getFileBits();

    int bits = configuration.getBufferBits();
    // Trailing zeros give log2 of the width for power-of-two widths (1, 2, 4 or 8 bytes).
    // getValueByteCount is called from this constructor, so it must not depend on subclass fields.
    int valueBits = Integer.numberOfTrailingZeros(getValueByteCount());

    // Example: bufferBits 16 with 8-byte values gives 16 - 3 = 13 bits, so pages of 8192 values
    // (64 KiB). If bufferBits does not exceed valueBits, pages fall back to 2^20 bytes, e.g. 2^17
    // values of 8 bytes.
    if (bits - valueBits <= 0) {
      bufferItemCountBits = 20 - valueBits;
    } else {
      bufferItemCountBits = bits - valueBits;
    }

    bufferItemCountMask = (1 << bufferItemCountBits) - 1;

    bufferItemCount = 1 << bufferItemCountBits;

    if (OlapLoggers.FACTS.isDebugEnabled()) {
      OlapLoggers.FACTS.debug("MDX facts : mmap file configuration [" + configuration.getColumnName()
          + "] [fileSize:"
          + (maxFileSizeB == -1 ? "unlimited" : CdSizeUtils.format(maxFileSizeB))
          + "] [bufferSizeB:" + CdSizeUtils.format(bufferItemCount * getValueByteCount())
          + "]");
    }

    // -1 marks that no page exists yet, so the first ensureCapacity maps one.
    currentBufferPos = -1;
  }

  public int getBufferItemCount() {
    return bufferItemCount;
  }

  protected abstract String getFriendlyTypeName();

  public abstract int getValueByteCount();

  /**
   * Unmaps every page before closing and deleting the files, since a file that is still mapped may
   * not be deletable on some platforms. A close failure is only logged and deletion is still
   * tried; files that cannot be deleted now are registered with the cleaner.
   */
  public void cleanupResources(OlapFileCleaner cleaner) {
    destroyAllBuffers();

    for (FileInfo file : files) {
      try {
        file.raFile.close();
      } catch (IOException exception) {
        OlapLoggers.FACTS.warn("MDX Facts : could not close the file ["
            + file.file.getAbsolutePath() + "]");
      }
      boolean deleted = CdVFileSystemUtils.deleteQuietly(file.file);
      if (!deleted) {
        cleaner.register(file.file);
      }
    }
  }

  private void destroyAllBuffers() {
    if (buffers == null) {
      return;
    }

    // Both arrays keep their length; only the entries are cleared so the mappings can be released.
    for (int ii = 0; ii < buffers.length; ii++) {
      ByteBuffer buffer = bBuffers[ii];
      CdSystemUtils.unmap(OlapLoggers.SERVER, buffer);
      bBuffers[ii] = null;
      buffers[ii] = null;
    }
  }

  public void trimToSize() {
  }

  private void addFile() {
    String columnName_ = configuration.getColumnName();
    String columnName = CdVFileSystem.toFileName(columnName_);
    String extraColumnName = configuration.getExtraColumnName() != null
        ? ("_" + CdVFileSystem.toFileName(configuration.getExtraColumnName()))
        : "";
    // Name is the column, the optional extra column and the run counter, each made file-name safe.
    String filename = columnName + extraColumnName + "_" + uniqueRunId.getAndIncrement();
    File dataDirectory = configuration.getDataDirectory();
    configuration.getVfs();

    File uniqueFile = ensureUniqueness(new File(dataDirectory, filename));

    File file = new File(uniqueFile.getParent(), uniqueFile.getName() + ".icc-data");

    // ensureUniqueness probes the name without the extension, so this check on the final .icc-data
    // name is the one that rejects an existing data file.
    if (file.exists()) {
      throw new CdRuntimeException("internal error : existing file for column ["
          + columnName_ + "]"
          + " [" + file.getAbsolutePath() + "]");
    }

    try {
      // Mode rw creates the file when absent; its pages are then mapped starting at offset 0.
      RandomAccessFile raFile = new RandomAccessFile(file, "rw");
      FileChannel raFileChannel = raFile.getChannel();
      files.add(new FileInfo(file, raFile, raFileChannel));
      // Resets the page index so the first page of the new file maps at byte 0.
      currentBufferInFile = 0;
      if (OlapLoggers.FACTS.isDebugEnabled()) {
        OlapLoggers.FACTS.debug("MDX facts : mmap file ["
            + getFriendlyTypeName() + "]"
            + " created for [" + columnName_ + "]"
            + " [" + file.getAbsolutePath() + "]");
      }
    } catch (FileNotFoundException ex) {
      String message = "could not create the facts ["
          + columnName_ + "]"
          + "[" + (file.getAbsolutePath()) + "]";
      OlapLoggers.FACTS.error("MDX Facts : " + message, ex);
      throw new OlapFactListException(message + " - " + ex.getMessage(), ex);
    }
  }

  /**
   * Appends _1, _2 and so on until no file of that name exists; e.g. if col_17 exists and col_17_1
   * does not, col_17_1 is returned.
   */
  private File ensureUniqueness(File file) {
    synchronized (ensureUniquenessLOCK) {
      File parent = file.getParentFile();
      String name = file.getName();
      int count = 1;

      while (file.exists()) {
        file = new File(parent, name + "_" + count);
        count++;
      }

      return file;
    }
  }

  /**
   * Maps the next page-sized region of the last file; mapping READ_WRITE past the current end
   * grows the file, which is why file.length() tracks the pages mapped. Example: for 8192 values
   * of 8 bytes, the third page of a file maps at 2 * 65536 = 131072.
   */
  protected MappedByteBuffer addByteBuffer() {
    FileInfo currentFile = lastFile();
    try {
      long sizeB = bufferItemCount * getValueByteCount();
      long positionB = (currentBufferInFile++) * sizeB;
      FileChannel raFileChannel = currentFile.raFileChannel;
      MappedByteBuffer buffer = raFileChannel.map(FileChannel.MapMode.READ_WRITE, positionB, sizeB);
      // Native order makes the typed views and the raw bytes share the platform layout, which save
      // and restore rely on when copying bytes directly.
      buffer.order(ByteOrder.nativeOrder());
      return buffer;
    } catch (IOException ex) {
      String message = "could not create the facts buffer [" + configuration.getColumnName() + "]"
          + "[" + currentFile.file.getAbsolutePath() + "]";
      OlapLoggers.FACTS.error("MDX Facts : " + message, ex);
      throw new OlapFactListException(message + " - " + ex.getMessage(), ex);
    }
  }

  /**
   * Grows both arrays by one slot per page, copying the existing entries, then makes the new page
   * current with position 0.
   */
  private void addBuffer(MappedByteBuffer buffer) {
    if (buffers == null) {
      buffers = createBuffers(1);
      bBuffers = new ByteBuffer[1];
    } else {
      BUFFER[] newBuffers = createBuffers(buffers.length + 1);
      System.arraycopy(buffers, 0, newBuffers, 0, buffers.length);
      buffers = newBuffers;
      ByteBuffer[] newBuffers_ = new ByteBuffer[bBuffers.length + 1];
      System.arraycopy(bBuffers, 0, newBuffers_, 0, bBuffers.length);
      bBuffers = newBuffers_;
    }

    buffers[buffers.length - 1] = createBuffer(buffer);
    bBuffers[buffers.length - 1] = buffer;
    currentBuffer = buffers[buffers.length - 1];
    currentBufferPos = 0;
  }

  protected abstract BUFFER[] createBuffers(int bufferCount);

  protected abstract BUFFER createBuffer(MappedByteBuffer buffer);

  public int getCurrentBufferPos() {
    return currentBufferPos;
  }

  public int getBufferCount() {
    return buffers == null ? 0 : buffers.length;
  }

  public ByteBuffer getByteBuffer(int index) {
    return bBuffers[index];
  }

  /**
   * addBuffer runs addFile whenever the list is empty, so reaching this with no file means that
   * call order was broken.
   */
  private FileInfo lastFile() {
    if (files.isEmpty()) {
      throw new CdProgrammingException("internal error : no mmap file!");
    }
    return files.get(files.size() - 1);
  }

  /**
   * A new page is mapped when none exists yet or when currentBufferPos has reached
   * bufferItemCount, i.e. the current page is full.
   */
  protected void ensureCapacity() {
    if (currentBufferPos == -1) {
      addBuffer();
    } else if (currentBufferPos > bufferItemCount - 1) {
      addBuffer();
    }
  }

  /**
   * Rotation example: with a 1 GiB limit and 1 MiB pages, after 1024 pages the file is 1 GiB. One
   * more page would pass the limit, so a new file is started and that page maps at its offset 0.
   */
  protected void addBuffer() {
    // ensure we have a file
    if (files.isEmpty()) {
      addFile();
    } else if (maxFileSizeB != -1) {
      FileInfo currentFile = lastFile();
      long currentFileSizeB = currentFile.file.length();
      long nextFileSizeB = currentFileSizeB + bufferItemCount * getValueByteCount();
      if (nextFileSizeB > maxFileSizeB) {
        addFile();
      }
    }

    addBuffer(addByteBuffer());
  }

  public long sizeOf() {
    return 0;
  }

  /**
   * Sums on-disk lengths, which grow as pages are mapped, not as values are written.
   */
  public long sizeOfFiles() {
    long size = 0;
    for (FileInfo file : files) {
      size += file.file.length();
    }
    return size;
  }


  /**
   * Returns the number of elements currently stored.
   *
   * @return the number of elements currently stored.
   */
  public int size() {
    return size;
  }


  /**
   * Returns <tt>true</tt> if this list contains no elements.
   *
   * @return <tt>true</tt> if this list contains no elements
   */
  public boolean isEmpty() {
    return size == 0;
  }

  /**
   * endRowId is exclusive, and the last argument to doAggregateRange acts as an end offset within
   * the page. Example with 1024 values per page and rows 1000 to 3000: page 0 [1000,1024), page 1
   * [0,1024), page 2 [0,952), 2000 rows in all. When endRowId falls on a page boundary its offset
   * is 0 and the last call is skipped.
   */
  public void aggregateRange(
      OlapScalarEntityFactColumn.Aggregator aggregator,
      int startRowId, int endRowId) {
    /* split the row range into page numbers and page offsets. */
    int startPageNb = startRowId >> bufferItemCountBits;
    int startPageOffset = startRowId & bufferItemCountMask;
    int endPageNb = endRowId >> bufferItemCountBits;
    int endPageOffset = endRowId & bufferItemCountMask;

    /* first page, from the start offset. */
    doAggregateRange(aggregator, startPageNb, startPageOffset, startPageNb == endPageNb ? endPageOffset : bufferItemCount);

    /* full pages in between. */
    for (int pageNb = startPageNb + 1; pageNb < endPageNb; pageNb++) {
      doAggregateRange(aggregator, pageNb, 0, bufferItemCount);
    }

    /* last page, up to the end offset. */
    if (endPageNb > startPageNb && endPageOffset != 0) {
      doAggregateRange(aggregator, endPageNb, 0, endPageOffset);
    }
  }

  protected abstract void doAggregateRange(OlapScalarEntityFactColumn.Aggregator aggregator, int pageNb, int pageOffset, int len);

  /**
   * Requires len >= 1. Equal pages for the first and last id are taken to mean that every id is on
   * one page, which holds when rowIds are ascending; otherwise each row is aggregated on its own.
   */
  public void aggregatePoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
    int b1 = rowIds[0] >> bufferItemCountBits;
    int b2 = rowIds[len - 1] >> bufferItemCountBits;
    if (b1 == b2) {
      aggregateSingleBufferPoints(aggregator, b1, rowIds, len);
    } else {
      aggregateMultiBufferPoints(aggregator, rowIds, len);
    }
  }

  protected abstract void aggregateSingleBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int bufferNb, int[] rowIds, int len);

  protected void aggregateMultiBufferPoints(OlapScalarEntityFactColumn.Aggregator aggregator, int[] rowIds, int len) {
    for (int row = 0; row < len; row++) {
      aggregatePoint(aggregator, rowIds[row]);
    }
  }

  protected abstract void aggregatePoint(OlapScalarEntityFactColumn.Aggregator aggregator, int rowId);

  /**
   * Layout: row count, then raw page bytes in row order (whole pages, then the partial last one),
   * then currentBufferPos; an empty list writes only the count. Example with 1024 values per page
   * and size 2500: pages 0 and 1 whole, then 452 values of page 2. Bytes are copied as stored, so
   * the stream must use native order.
   */
  public void save(N_BackupContext context, S_BackupOutputStream out) throws IOException {
    int endRowId = size();
    out.writeInt(endRowId);
    if (endRowId == 0) {
      return;
    }

    int endPageNb = endRowId >> bufferItemCountBits;
    int endPageOffset = endRowId & bufferItemCountMask;
    if (out.getByteOrder() != ByteOrder.nativeOrder()) {
      throw new RuntimeException("internal error: inconsistent backup byte order"
          + " [" + out.getByteOrder() + "]"
          + " [" + ByteOrder.nativeOrder() + "]");
    }

    saveBuffer(context, out, 0, 0 == endPageNb ? endPageOffset : bufferItemCount);

    for (int pageNb = 1; pageNb < endPageNb; pageNb++) {
      saveBuffer(context, out, pageNb, bufferItemCount);
    }

    if (endPageNb > 0 && endPageOffset != 0) {
      saveBuffer(context, out, endPageNb, endPageOffset);
    }

    out.writeInt(currentBufferPos);
  }

  private void saveBuffer(
      N_BackupContext context, S_BackupOutputStream out,
      int bufferNb, int len)
      throws IOException {
    // A cancelled backup writes no bytes for this page.
    if (context.isCancelling()) {
      return;
    }

    ByteBuffer bBuffer = bBuffers[bufferNb];
    int bLen = len * getValueByteCount();

    // Rewind sets the position to 0 so the copy starts at the page's first value.
    bBuffer.rewind();
    out.writeBytes(bBuffer, bLen);
  }

  /**
   * Reads the layout written by save, appending one freshly mapped page per stored page. size and
   * currentBufferPos are set from the stream at the end, because the direct byte copy leaves them
   * untouched.
   */
  public void restore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
    int endRowId = in.readInt();
    if (endRowId == 0) {
      return;
    }

    int endPageNb = endRowId >> bufferItemCountBits;
    int endPageOffset = endRowId & bufferItemCountMask;
    ByteOrder byteOrder = in.getByteOrder();
    restoreBuffer(context, in, byteOrder, 0 == endPageNb ? endPageOffset : bufferItemCount);

    for (int pageNb = 1; pageNb < endPageNb; pageNb++) {
      restoreBuffer(context, in, byteOrder, bufferItemCount);
    }

    if (endPageNb > 0 && endPageOffset != 0) {
      restoreBuffer(context, in, byteOrder, endPageOffset);
    }

    this.size = endRowId;
    currentBufferPos = in.readInt();
  }

  private void restoreBuffer(
      N_RestoreContext context, S_BackupInputStream in,
      ByteOrder byteOrder,
      int len) throws IOException {
    if (context.isCancelling()) {
      return;
    }
    // Each stored page gets a new mapped page, which starts a new file when the size limit
    // requires one.
    addBuffer();
    int bLen = len * getValueByteCount();

    // Type 1 buffers have byte order, but use 1 byte per value : the byte order does not matter.
    if (getValueByteCount() == 1 || byteOrder == ByteOrder.nativeOrder()) {
      // happy path : same byte order...
      ByteBuffer bBuffer = bBuffers[bBuffers.length - 1];

      bBuffer.rewind();
      in.readBytes(bBuffer, bLen);
      return;
    }

    // The stream order differs from native and values are wider than one byte: bytes are read into
    // a heap buffer with the stream's order and passed to addValues to decode.
    ByteBuffer bBuffer = ByteBuffer.allocate(bLen);
    bBuffer.order(byteOrder);

    bBuffer.rewind();
    in.readBytes(bBuffer, bLen);

    bBuffer.rewind();
    addValues(bBuffer);
  }

  protected abstract void addValues(ByteBuffer buffer);

  /**
   * One data file: its path for length and deletion, the open RandomAccessFile that cleanup
   * closes, and the channel that pages are mapped from.
   */
  static class FileInfo {
    final File file;
    final RandomAccessFile raFile;
    final FileChannel raFileChannel;

    FileInfo(File file, RandomAccessFile raFile, FileChannel raFileChannel) {
      super();
      this.file = file;
      this.raFile = raFile;
      this.raFileChannel = raFileChannel;
    }
  }
}
