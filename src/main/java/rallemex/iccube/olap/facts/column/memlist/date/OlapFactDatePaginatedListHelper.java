/*
 * Stores a date fact column as one int list of day counts, with Integer.MIN_VALUE as the null
 * marker. LocalDate values are converted to and from day counts through CdJodaTimeUtil on add,
 * setQuick and getQuick, and the row count is the list's own size. Aggregation hands the
 * aggregator either raw stored ints or date entities, depending on its useLongInDates flag. Range
 * aggregation and lookup are delegated to the int list, with adapters that convert its values
 * back.
 */
package rallemex.iccube.olap.facts.column.memlist.date;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.cleaner.OlapFileCleaner;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapDateEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactDoubleList;
import rallemex.iccube.olap.facts.column.list.IOlapFactFloatList;
import rallemex.iccube.olap.facts.column.list.IOlapFactIntList;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.CdJodaTimeUtil;
import org.joda.time.LocalDate;

public class OlapFactDatePaginatedListHelper {

  /**
   * Shallow size cached on the first sizeOf call and shared by all instances; -1 means not yet
   * computed.
   */
  private static long SHALLOW_SIZE_OF = -1;

  /**
   * One int per row: the default-chronology day count, or Integer.MIN_VALUE for a null date.
   */
  private final IOlapFactIntList iDays;

  public OlapFactDatePaginatedListHelper(@NotNull IOlapFactIntList iDays) {
    this.iDays = iDays;
  }

  @NotNull
  public IOlapFactIntList getLocalMillis() {
    return this.iDays;
  }

  public void cleanupResources(@NotNull OlapFileCleaner cleaner) {
    this.iDays.cleanupResources(cleaner);
  }

  public long sizeOf() {
    long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    size += this.iDays.sizeOf();

    return size;
  }

  public long sizeOfFiles() {
    return this.iDays.sizeOfFiles();
  }

  public int size() {
    return this.iDays.size();
  }

  public boolean isEmpty() {
    return this.iDays.isEmpty();
  }

  @Nullable
  public LocalDate getQuick(int rowId) {
    return asLocalDate(this.iDays.getQuick(rowId));
  }

  public void setQuick(int rowId, @Nullable LocalDate days) {
    // A null date is stored as Integer.MIN_VALUE so that asLocalDate reads it back as null.
    this.iDays.setQuick(rowId, days == null ? Integer.MIN_VALUE : CdJodaTimeUtil.toDefaultChronologyDays(days));
  }

  @Nullable
  private static LocalDate asLocalDate(int days) {
    if (isNotNull(days)) {
      return CdJodaTimeUtil.toDefaultChronologyDate(days);
    }
    return null;
  }

  private static boolean isNotNull(int days) {
    return days != Integer.MIN_VALUE;
  }

  public void add(@Nullable LocalDate val) {
    if (val == null) {
      this.iDays.add(Integer.MIN_VALUE);
    } else {
      this.iDays.add(CdJodaTimeUtil.toDefaultChronologyDays(val));
    }
  }

  public void trimToSize() {
    this.iDays.trimToSize();
  }

  public IOlapFactFloatList copyAsFloat() {
    throw new CdProgrammingException("internal error: date cannot be converted to float");
  }

  public IOlapFactDoubleList copyAsDouble() {
    throw new CdProgrammingException("internal error: date cannot be converted to double");
  }

  public void aggregatePoints(@NotNull OlapScalarEntityFactColumn.Aggregator aggregator,
                              @NotNull int[] rowIds,
                              int len) {
    for (int row = 0; row < len; row++) {
      aggregatePoint(aggregator, rowIds[row]);
    }
  }

  /**
   * With useLongInDates, the raw stored int is passed and null rows are skipped; otherwise every
   * row is passed, and a null date becomes OlapEmptyEntity.
   */
  public final void aggregatePoint(@NotNull OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
    if (aggregator.useLongInDates()) {
      int millis = this.iDays.getQuick(rowId);
      if (isNotNull(millis)) {
        aggregator.aggregate(millis);
      }
    } else {
      LocalDate dateTime = getQuick(rowId);
      OlapScalarEntity entity = createScalarEntity(dateTime);
      aggregator.aggregate(entity);
    }
  }

  /**
   * The int list reports values to the adapter as longs; the second adapter casts each back to int
   * so asLocalDate recognises the Integer.MIN_VALUE marker and a null date becomes
   * OlapEmptyEntity.
   */
  public void aggregateRange(@NotNull OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
    if (aggregator.useLongInDates()) {
      this.iDays.aggregateRange(new OlapFactDateTimePaginatedListHelper.Aggregator() {
        @Override
        public void aggregate(long value) {
          aggregator.aggregate(value);
        }
      }, startRowId, endRowId);
    } else {
      this.iDays.aggregateRange(new OlapFactDateTimePaginatedListHelper.Aggregator() {
        @Override
        public void aggregate(long value) {
          LocalDate dateTime = asLocalDate((int)value);
          OlapScalarEntity entity = createScalarEntity(dateTime);
          aggregator.aggregate(entity);
        }
      }, startRowId, endRowId);
    }
  }

  @NotNull
  private static OlapScalarEntity createScalarEntity(@Nullable LocalDate dateTime) {
    if (dateTime != null) {
      return new OlapDateEntity(dateTime);
    }
    return OlapEmptyEntity.INSTANCE;
  }

  /**
   * Only LocalDate lookup values can match: they are converted to a day count and searched by the
   * int list from start. Other types, or a start outside 0 to size-1, give -1.
   */
  public int lookup(@NotNull Comparable lookupValue, int start) {
    if (start >= 0 && start < size()) {
      if (lookupValue instanceof LocalDate) {
        return this.iDays.lookup(CdJodaTimeUtil.toDefaultChronologyDays((LocalDate)lookupValue), start);
      }
      return -1;
    } else {
      return -1;
    }
  }

  /**
   * Only the list is written; the row count is its size, so nothing else needs saving.
   */
  public void save(@NotNull N_BackupContext context, @NotNull S_BackupOutputStream out) throws IOException {
    this.iDays.save(context, out);
  }

  public void restore(@NotNull N_RestoreContext context, @NotNull S_BackupInputStream in) throws IOException {
    this.iDays.restore(context, in);
  }

  /**
   * Returns the raw stored int, a day count or Integer.MIN_VALUE for null, without conversion.
   */
  public int getQuickDateMillis(int rowId) {
    return this.iDays.getQuick(rowId);
  }
}
