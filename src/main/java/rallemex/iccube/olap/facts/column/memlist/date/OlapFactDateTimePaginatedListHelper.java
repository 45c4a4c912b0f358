/*
 * Stores a date-time fact column as one long list of local millisecond values, with Long.MIN_VALUE
 * as the null marker. LocalDateTime values go in and out through CdJodaTimeUtil default-chronology
 * conversions, and the row count is the list's own size. Aggregation passes raw millis or
 * date-time entities depending on the aggregator's useLongInDates flag. Range work is delegated to
 * the long list through adapters built on the nested Aggregator, which the date helper also uses.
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
import rallemex.iccube.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactDoubleList;
import rallemex.iccube.olap.facts.column.list.IOlapFactFloatList;
import rallemex.iccube.olap.facts.column.list.IOlapFactLongList;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.CdJodaTimeUtil;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapFactDateTimePaginatedListHelper {

  /**
   * Shallow size cached on the first sizeOf call and shared by all instances; -1 means not yet
   * computed.
   */
  private static long SHALLOW_SIZE_OF = -1;

  /**
   * One long per row: default-chronology millis, or Long.MIN_VALUE for a null date-time.
   */
  private final IOlapFactLongList iLocalMillis;

  public OlapFactDateTimePaginatedListHelper(@NotNull IOlapFactLongList iLocalMillis) {
    this.iLocalMillis = iLocalMillis;
  }

  @NotNull
  public IOlapFactLongList getLocalMillis() {
    return this.iLocalMillis;
  }

  public void cleanupResources(@NotNull OlapFileCleaner cleaner) {
    this.iLocalMillis.cleanupResources(cleaner);
  }

  public long sizeOf() {
    long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    size += this.iLocalMillis.sizeOf();

    return size;
  }

  public long sizeOfFiles() {
    return this.iLocalMillis.sizeOfFiles();
  }

  public int size() {
    return this.iLocalMillis.size();
  }

  public boolean isEmpty() {
    return this.iLocalMillis.isEmpty();
  }

  @Nullable
  public LocalDateTime getQuick(int rowId) {
    return asLocalDateTime(this.iLocalMillis.getQuick(rowId));
  }

  /**
   * Raw stored value, Long.MIN_VALUE for null rows, with no conversion.
   */
  public long getQuickMillis(int rowId) {
    return this.iLocalMillis.getQuick(rowId);
  }

  @Nullable
  private static LocalDateTime asLocalDateTime(long millis) {
    if (isNotNull(millis)) {
      return CdJodaTimeUtil.toDefaultChronologyDateTime(millis);
    }
    return null;
  }

  private static boolean isNotNull(long millis) {
    return millis != Long.MIN_VALUE;
  }

  public void setQuick(int rowId,
                       @Nullable LocalDateTime dateTime) {
    // A null date-time is stored as Long.MIN_VALUE so that asLocalDateTime reads it back as null.
    this.iLocalMillis.setQuick(rowId, dateTime == null ? Long.MIN_VALUE : CdJodaTimeUtil.toDefaultChronologyMillis(dateTime));
  }

  public void add(@Nullable LocalDateTime val) {
    if (val == null) {
      this.iLocalMillis.add(Long.MIN_VALUE);
    } else {
      this.iLocalMillis.add(CdJodaTimeUtil.toDefaultChronologyMillis(val));
    }
  }

  public void trimToSize() {
    this.iLocalMillis.trimToSize();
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
   * With useLongInDates, the raw millis are passed and null rows are skipped; otherwise every row
   * is passed, and a null date-time becomes OlapEmptyEntity.
   */
  public final void aggregatePoint(@NotNull OlapScalarEntityFactColumn.Aggregator aggregator, int rowId) {
    if (aggregator.useLongInDates()) {
      long millis = this.iLocalMillis.getQuick(rowId);
      if (isNotNull(millis)) {
        aggregator.aggregate(millis);
      }
    } else {
      LocalDateTime dateTime = getQuick(rowId);
      OlapScalarEntity entity = createScalarEntity(dateTime);
      aggregator.aggregate(entity);
    }
  }

  /**
   * Both branches wrap the caller's aggregator in an Aggregator adapter that receives the list's
   * longs; the first forwards them unchanged, the second converts each to LocalDateTime, so a
   * Long.MIN_VALUE it receives becomes OlapEmptyEntity.
   */
  public void aggregateRange(@NotNull OlapScalarEntityFactColumn.Aggregator aggregator, int startRowId, int endRowId) {
    if (aggregator.useLongInDates()) {
      this.iLocalMillis.aggregateRange(new Aggregator() {
        @Override
        public void aggregate(long value) {
          aggregator.aggregate(value);
        }
      }, startRowId, endRowId);
    } else {
      this.iLocalMillis.aggregateRange(new Aggregator() {
        @Override
        public void aggregate(long value) {
          LocalDateTime dateTime = asLocalDateTime(value);
          OlapScalarEntity entity = createScalarEntity(dateTime);
          aggregator.aggregate(entity);
        }
      }, startRowId, endRowId);
    }
  }

  @NotNull
  private static OlapScalarEntity createScalarEntity(@Nullable LocalDateTime dateTime) {
    if (dateTime != null) {
      return new OlapDateTimeEntity(dateTime);
    }
    return OlapEmptyEntity.INSTANCE;
  }

  /**
   * Accepts LocalDateTime or LocalDate, each converted to millis with CdJodaTimeUtil.localMillis
   * and searched by the long list from start; other types, or a start outside 0 to size-1, give
   * -1.
   */
  public int lookup(@NotNull Comparable lookupValue, int start) {
    if (start >= 0 && start < size()) {
      if (lookupValue instanceof LocalDateTime) {
        return this.iLocalMillis.lookup(CdJodaTimeUtil.localMillis((LocalDateTime)lookupValue), start);
      } else if (lookupValue instanceof LocalDate) {
        return this.iLocalMillis.lookup(CdJodaTimeUtil.localMillis((LocalDate)lookupValue), start);
      }
      return -1;
    } else {
      return -1;
    }
  }

  /**
   * Only the list is saved, since its size is also the row count.
   */
  public void save(@NotNull N_BackupContext context, @NotNull S_BackupOutputStream out) throws IOException {
    this.iLocalMillis.save(context, out);
  }

  public void restore(@NotNull N_RestoreContext context, @NotNull S_BackupInputStream in) throws IOException {
    this.iLocalMillis.restore(context, in);
  }

  /**
   * Base for the adapters passed to the lists' aggregateRange in both date helpers; asScalarEntity
   * returns OlapEmptyEntity, and the adapters here override only aggregate(long).
   */
  protected static class Aggregator extends OlapScalarEntityFactColumn.Aggregator {

    @NotNull
    @Override
    public OlapScalarEntity asScalarEntity() {
      return OlapEmptyEntity.INSTANCE;
    }
  }
}
