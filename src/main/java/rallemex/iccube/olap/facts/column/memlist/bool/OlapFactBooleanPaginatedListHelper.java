/*
 * Stores a boolean fact column as two parallel bitsets packed into long words, 64 rows per word:
 * one marks null rows, the other holds the value bits. add and addNull extend both word lists
 * together and advance the row count kept here, because the lists count words rather than rows.
 * Lookup and aggregation skip rows whose null bit is set and read the value bit for the rest. save
 * writes the row count before both lists, and restore reads them back in that same order.
 */
package rallemex.iccube.olap.facts.column.memlist.bool;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactDoubleList;
import rallemex.iccube.olap.facts.column.list.IOlapFactFloatList;
import rallemex.iccube.olap.facts.column.list.IOlapFactLongList;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class OlapFactBooleanPaginatedListHelper {

  /**
   * Shallow size of an instance, computed on the first sizeOf call and then reused by every
   * instance; -1 means not yet computed.
   */
  private static      long SHALLOW_SIZE_OF = -1;
  /**
   * A row's word index is rowId >> BITS and its bit is the low six bits of rowId, so row 70 sits
   * in word 1 at bit 6.
   */
  private static final int  BITS           = 6;
  /**
   * Equals 63; rowId & MASK gives the bit position inside its word, as aggregateRange uses it.
   */
  private static final int  MASK           = (1 << BITS) - 1;

  private final IOlapFactLongList nullsBuffers;
  private final IOlapFactLongList factsBuffers;
  /**
   * Number of rows appended, kept here because the lists hold one entry per 64 rows; changed only
   * by add, addNull and restore.
   */
  private       int               size;

  public OlapFactBooleanPaginatedListHelper(@NotNull IOlapFactLongList nullsBuffers,
                                            @NotNull IOlapFactLongList factsBuffers) {
    this.nullsBuffers = nullsBuffers;
    this.factsBuffers = factsBuffers;
  }

  @NotNull
  public IOlapFactLongList getNullsBuffers() {
    return this.nullsBuffers;
  }

  @NotNull
  public IOlapFactLongList getFactsBuffers() {
    return this.factsBuffers;
  }

  public void cleanupResources(@NotNull OlapFileCleaner cleaner) {
    this.nullsBuffers.cleanupResources(cleaner);
    this.factsBuffers.cleanupResources(cleaner);
  }

  public long sizeOf() {
    // The cached shallow size is added to the sizes of both word lists.
    long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    size += this.nullsBuffers.sizeOf();
    size += this.factsBuffers.sizeOf();

    return size;
  }

  public long sizeOfFiles() {
    return this.nullsBuffers.sizeOfFiles() + this.factsBuffers.sizeOfFiles();
  }

  public int size() {
    return this.size;
  }

  public boolean isEmpty() {
    return this.size == 0;
  }

  /**
   * Returns the value bit without checking the null bit; lookup and aggregatePoint call isNull
   * first.
   */
  public boolean getQuick(int rowId) {
    //
    //  nulls | facts | result
    //  ---------------------
    //   true |  true | null
    //   true | false | null
    //  false |  true | true
    //  false | false | false
    //
    //  nulls facts | result
    //    false true |    T
    //    false false |    F
    //
    // so result = facts
    //
    return get(this.factsBuffers, rowId);
  }

  public boolean isNull(int rowId) {
    return get(this.nullsBuffers, rowId);
  }

  /**
   * Reads word rowId >> 6 and tests bit rowId; Java's long shift uses only the low six bits of
   * rowId, so 1L << 70 equals 1L << 6 and no mask is needed.
   */
  public static boolean get(@NotNull IOlapFactLongList where, int rowId) {
    final long buffer = where.getQuick(rowId >> BITS);
    return (buffer & (1L << rowId)) != 0L;
  }

  public void add(boolean val) {
    // Both lists get a bit for the same row so their word counts stay aligned; size is incremented
    // only after both writes because it is the bit position being written.
    add(this.factsBuffers, val, this.size);
    add(this.nullsBuffers, false, this.size);
    this.size++;
  }

  public void addNull() {
    add(this.factsBuffers, false, this.size);
    add(this.nullsBuffers, true, this.size);
    this.size++;
  }

  /**
   * The value bit is cleared so a null row reads back false from getQuick, matching addNull.
   */
  public void setNewNull(int rowId) {
    ensureCapacity(rowId);
    // These write at rowId; as in the other lists' setNew, size does not change.
    set(this.factsBuffers, rowId, false);
    set(this.nullsBuffers, rowId, true);
  }

  public void setNew(int rowId, @NotNull Boolean val) {
    ensureCapacity(rowId);
    set(this.factsBuffers, rowId, val);
    set(this.nullsBuffers, rowId, false);
  }

  /**
   * Sets only the null bit; the value bit keeps whatever was stored, and getQuick still returns
   * it.
   */
  public void setQuickNull(int rowId) {
    set(this.nullsBuffers, rowId, true);
  }

  /**
   * Appends the bit for row size. When size is the first row of a new word (offset equals the
   * list's word count, e.g. size 64 with one word), a fresh word is appended; otherwise the
   * existing word is touched only for true, relying on bits past the last row being zero.
   */
  public static void add(@NotNull IOlapFactLongList where, boolean val, int size) {
    final int offset = size >> BITS;
    if (offset >= where.size()) {
      long buffer = 0;
      if (val) {
        buffer |= 1L << size;
      }
      where.add(buffer);
    } else if (val) {
      long buffer = where.getQuick(offset);
      buffer |= (1L << size);
      where.setQuick(offset, buffer);
    }
  }

  public void setQuick(int rowId, boolean val) {
    set(this.factsBuffers, rowId, val);
    set(this.nullsBuffers, rowId, false);
  }

  private void ensureCapacity(int rowId) {
    this.factsBuffers.ensureCapacity(sizeForLong(rowId));
    this.nullsBuffers.ensureCapacity(sizeForLong(rowId));
  }

  /**
   * Word index holding rowId, e.g. 130 >> 6 = 2.
   */
  public static int sizeForLong(int rowId) {
    return rowId >> BITS;
  }

  /**
   * Read-modify-write of one bit: the word holding rowId is read with getQuick, so it must already
   * exist, then written back with that bit set or cleared.
   */
  public static void set(@NotNull IOlapFactLongList where, int rowId, boolean val) {
    long buffer = where.getQuick(rowId >> BITS);
    if (val) {
      buffer |= (1L << rowId);
    } else {
      buffer &= ~(1L << rowId);
    }
    where.setQuick(rowId >> BITS, buffer);
  }

  public void trimToSize() {
    this.nullsBuffers.trimToSize();
    this.factsBuffers.trimToSize();
  }

  /**
   * Aggregates the first len entries of rowIds one row at a time; null rows contribute nothing.
   */
  public final void aggregatePoints(@NotNull OlapScalarEntityFactColumn.Aggregator aggregator,
                                    @NotNull int[] rowIds,
                                    int len) {
    for (int row = 0; row < len; row++) {
      aggregatePoint(aggregator, rowIds[row]);
    }
  }

  public final void aggregatePoint(@NotNull OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
    if (!isNull(rowId)) {
      final boolean value = getQuick(rowId);
      aggregator.aggregate(OlapBooleanEntity.value(value));
    }
  }

  /**
   * Aggregates rows from startRowId inclusive to endRowId exclusive: a partial first word, full
   * middle words, then a partial last word. For 10 to 140, word 0 covers bits 10 to 63, word 1 all
   * 64 bits and word 2 bits 0 to 11.
   */
  public void aggregateRange(@NotNull OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
    final int wordStart = (startRowId >> BITS);
    final int wordStartOffset = (startRowId & MASK);
    final int wordEnd = (endRowId >> BITS);
    final int wordEndOffset = (endRowId & MASK);

    // When both ends fall in one word, this single call covers the whole range, e.g. 10 to 50
    // reads bits 10 to 49 of word 0.
    doAggregateRange(aggregator, wordStart, wordStartOffset, wordStart == wordEnd ? wordEndOffset : 64);

    for (int word = wordStart + 1; word < wordEnd; word++) {
      doAggregateRange(aggregator, word, 0, 64);
    }

    // Skipped when endRowId is a multiple of 64, e.g. 128, so the word after the range is never
    // read.
    if (wordEnd > wordStart && wordEndOffset != 0) {
      doAggregateRange(aggregator, wordEnd, 0, wordEndOffset);
    }
  }

  /**
   * Loads both words once and walks bit positions from wordStartOffset up to wordEndOffset
   * exclusive, aggregating the value of each row whose null bit is clear.
   */
  private void doAggregateRange(@NotNull OlapScalarEntityFactColumn.Aggregator aggregator, int word, int wordStartOffset, int wordEndOffset) {
    final long nulls = this.nullsBuffers.getQuick(word);
    final long facts = this.factsBuffers.getQuick(word);
    for (int offset = wordStartOffset; offset < wordEndOffset; offset++) {
      if ((nulls & (1L << offset)) == 0) {
        boolean val = (facts & (1L << offset)) != 0;
        aggregator.aggregate(OlapBooleanEntity.value(val));
      }
    }
  }

  public IOlapFactFloatList copyAsFloat() {
    throw new CdProgrammingException("internal error: boolean cannot be converted to float");
  }

  public IOlapFactDoubleList copyAsDouble() {
    throw new CdProgrammingException("internal error: boolean cannot be converted to double");
  }

  /**
   * Linear scan from start for the first non-null row whose value equals lookupValue after
   * unboxing; returns -1 when start is outside 0 to size-1 or no row matches.
   */
  public int lookup(@NotNull Boolean lookupValue, int start) {
    int size = size();
    if (start >= 0 && start < size) {
      for (int rowId = start; rowId < size; rowId++) {
        if (!isNull(rowId)) {
          if (lookupValue == getQuick(rowId)) {
            return rowId;
          }
        }
      }
      return -1;
    } else {
      return -1;
    }
  }

  /**
   * Writes the row count, then nulls, then facts; restore reads in exactly this order, so the two
   * must change together.
   */
  public void save(@NotNull N_BackupContext context, @NotNull S_BackupOutputStream out) throws IOException {
    out.writeInt(this.size);
    this.nullsBuffers.save(context, out);
    this.factsBuffers.save(context, out);
  }

  public void restore(@NotNull N_RestoreContext context, @NotNull S_BackupInputStream in) throws IOException {
    this.size = in.readInt();
    this.nullsBuffers.restore(context, in);
    this.factsBuffers.restore(context, in);
  }
}
