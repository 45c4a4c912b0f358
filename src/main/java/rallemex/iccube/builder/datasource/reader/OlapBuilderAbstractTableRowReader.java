/*
 * Base class for row readers. nextRow enforces a row limit and keeps a counter, while subclasses
 * supply doInit and doNextRow. extractStringToDateConverter configures text-to-date parsing from a
 * format spec. Depending on the context's format kind, it sets either the legacy Function pair or
 * the NG reader pair. parseStringToDate then uses whichever pair is set to convert DATE and
 * DATETIME values. initConnection takes a pooled connection, and done returns it to the pool.
 */
package rallemex.iccube.builder.datasource.reader;

import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.errors.OlapBuilderInputTypeConversionErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderDataSourceDateTimeFormatKind;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public abstract class OlapBuilderAbstractTableRowReader<TABLE extends IOlapBuilderDataTableDef<CONNECTION>,
  CONNECTION extends IOlapBuilderConnection>
  implements IOlapBuilderTableRowReader<CONNECTION> {

  /**
   * Context.
   */
  protected final OlapBuilderContext context;

  /**
   * Provides a jdbc connection.
   */
  protected final OlapBuilderConnectionPool connectionPool;


  /**
   * Maximum number of rows (data) to be read.
   */
  protected final int maxRowCount;

  /**
   * This tread table.
   */
  protected final TABLE table;

  /**
   * Full table name for end-user
   */
  protected final String fullNameForEndUser;

  /**
   * SQL connection
   */
  protected CONNECTION connection;

  /**
   * Row limit shifted by the header row count, because rowNumber starts at that count; -1 means no
   * limit.
   */
  private int maxRowCountWithH;
  private int rowNumber;

  /**
   * Legacy converters. extractStringToDateConverter sets at most one of this pair and the NG pair.
   */
  private Function dateFormatter;
  private Function dateTimeFormatter;

  private OlapBuilderLocalDateReader dateFormatterNG;
  private OlapBuilderLocalDateTimeReader dateTimeFormatterNG;

  /**
   * Constructor.
   *
   * @param context        Build context.
   * @param connectionPool Caches database connection.
   * @param maxRowCount    Maximum number of rows (data) to be read. -1 for the table's row limit.
   * @param table          This tread table.
   */
  protected OlapBuilderAbstractTableRowReader(OlapBuilderContext context,
                                              OlapBuilderConnectionPool connectionPool,
                                              int maxRowCount,
                                              TABLE table,
                                              String fullNameForEndUser) {
    this.context = context;
    this.connectionPool = connectionPool;
    // -1 is replaced by the table's own limit only when a table is given, e.g. -1 with a table
    // limit of 1000 becomes 1000.
    this.maxRowCount = maxRowCount == -1 && table != null
      ? table.getRowLimit() : maxRowCount;
    this.table = table;
    this.fullNameForEndUser = fullNameForEndUser;
  }

  /**
   * Copies only the configuration; a null source gives null fields and a limit of -1. The
   * connection, counters and converters start unset.
   */
  public OlapBuilderAbstractTableRowReader(OlapBuilderAbstractTableRowReader<TABLE, CONNECTION> reader) {
    this.context = reader == null ? null : reader.context;
    this.connectionPool = reader == null ? null : reader.connectionPool;
    this.maxRowCount = reader == null ? -1 : reader.maxRowCount;
    this.table = reader == null ? null : reader.table;
    this.fullNameForEndUser = reader == null ? null : reader.fullNameForEndUser;
  }

  protected void extractStringToDateConverter(Locale stringConverterLocale, String stringDateConverter) {
    // All four converters are cleared first, so an earlier configuration cannot linger; a null or
    // empty spec leaves none, and hasStringToDate then returns false.
    dateFormatter = null;
    dateTimeFormatter = null;
    dateFormatterNG = null;
    dateTimeFormatterNG = null;
    if (!StringUtils.isEmpty(stringDateConverter)) {
      OlapBuilderDataSourceDateTimeFormatKind kind = context.getDataSourceDateTimeFormatKind();
      if (kind == OlapBuilderDataSourceDateTimeFormatKind.SimpleDateFormat) {
        doExtractStringToDateConverterDeprecated(stringConverterLocale, stringDateConverter);
      } else {
        doExtractStringToDateConverterNG(stringConverterLocale, stringDateConverter);
      }
    }
  }

  protected void doExtractStringToDateConverterDeprecated(Locale stringConverterLocale, String stringDateConverter) {
    // The spec is "date_&_datetime", e.g. "yyyy-MM-dd_&_yyyy-MM-dd HH:mm" gives one pattern for
    // DATE and one for DATETIME. Each part is trimmed.
    String[] converters = stringDateConverter.split("_&_");
    String dateFormat = converters[0].trim();
    Locale locale = stringConverterLocale == null ? Locale.getDefault() : stringConverterLocale;
    Function function;
    // "epoch" (any case) reads seconds, with decimals allowed, and converts them to milliseconds
    // in UTC, e.g. "86400" becomes 86,400,000 ms, which is 1970-01-02.
    if (dateFormat.equalsIgnoreCase("epoch")) {
      function = fromEpoch();
    } else {
      // A single SimpleDateFormat instance is created here and reused for every value this
      // converter parses.
      SimpleDateFormat format = new SimpleDateFormat(dateFormat, locale);
      function = value -> format.parse(value);
    }
    dateFormatter = function;
    if (converters.length > 1) {
      String dateTimeFormat = converters[1].trim();
      Function function1;
      if (dateTimeFormat.equalsIgnoreCase("epoch")) {
        // "1.5" becomes 1500 ms, which is 1970-01-01T00:00:01.500 in UTC.
        function1 = text -> new LocalDateTime((long) (Double.parseDouble(text) * 1000), DateTimeZone.UTC);
      } else {
        // A datetime part that is empty after trimming falls back to the date pattern.
        SimpleDateFormat format = new SimpleDateFormat(
          StringUtils.isEmpty(dateTimeFormat) ? dateFormat : dateTimeFormat, locale);
        function1 = value -> format.parse(value);
      }
      dateTimeFormatter = function1;
    } else {
      // Without a second part, DATETIME columns use the same function as DATE and get whatever it
      // returns.
      dateTimeFormatter = dateFormatter;
    }
  }

  /**
   * Same spec layout as the legacy variant, but parsing goes through the NG readers, which also
   * accept "epoch_ms".
   */
  protected void doExtractStringToDateConverterNG(Locale stringConverterLocale, String stringDateConverter) {
    String[] converters = stringDateConverter.split("_&_");
    String dateFormat = converters[0].trim();
    Locale locale = stringConverterLocale == null ? Locale.getDefault() : stringConverterLocale;
    dateFormatterNG = OlapBuilderLocalDateReader.of(locale, dateFormat);
    if (converters.length > 1) {
      String dateTimeFormat = converters[1].trim();
      dateTimeFormatterNG = OlapBuilderLocalDateTimeReader.of(locale, StringUtils.isEmpty(dateTimeFormat) ? dateFormat : dateTimeFormat);
    } else {
      // Without a datetime part, the date is parsed and then placed at midnight, e.g. 1970-01-02
      // becomes 1970-01-02T00:00.
      dateTimeFormatterNG = (value) -> {
        LocalDate date = dateFormatterNG.parse(value);
        return new LocalDateTime(date.getYear(),
          date.getMonthOfYear(), date.getDayOfMonth(), 0, 0, 0, 0);
      };
    }
  }

  protected boolean hasStringToDate() {
    // True only after a non-empty spec was configured.
    return (dateFormatter != null || dateFormatterNG != null);
  }

  /**
   * Any failure is wrapped in a conversion error carrying the column name and the value. This
   * includes a parse error and the missing-formatter error thrown inside this try. Columns that
   * are not DATE or DATETIME get the text back unchanged.
   */
  protected Object parseStringToDate(IOlapBuilderDataColumnDef column, String value) {
    try {
      // DATE Types
      if (column.getType() == OlapBuilderInputType.DATE) {
        if (dateFormatter != null) {
          return dateFormatter.parse(value);
        }
        if (dateFormatterNG != null) {
          return dateFormatterNG.parse(value);
        }
        throw new RuntimeException("internal error : missing date formatter");
      }
      // DATETIME Types
      else if (column.getType() == OlapBuilderInputType.DATETIME) {
        if (dateTimeFormatter != null) {
          return dateTimeFormatter.parse(value);
        }
        if (dateTimeFormatterNG != null) {
          return dateTimeFormatterNG.parse(value);
        }
        throw new RuntimeException("internal error : missing date/time formatter");
      }
      // any other the value is returned as a string
      else {
        return value;
      }
    } catch (Exception ex) {
      throw new OlapBuilderInputTypeConversionErrorException(column.getName(), value, ex);
    }
  }


  @NotNull
  private Function fromEpoch() {
    return text -> new LocalDate((long) (Double.parseDouble(text) * 1000), DateTimeZone.UTC);
  }

  @Override
  public IOlapBuilderDataTableDef<CONNECTION> getTable() {
    return table;
  }

  @Override
  public String getName() {
    // A fixed name; this base reader reports no partition key.
    return "full";
  }

  @Override
  public String getTableName() {
    return table.getName();
  }

  @Override
  public String getFullTableNameForEndUser() {
    return fullNameForEndUser;
  }

  @Nullable
  @Override
  public IOlapBuilderTablePartitionKey getPartitionKey() {
    return null;
  }

  /**
   * Returns the number of starting rows to be ignored. Returns zero per default.
   */
  protected int numberOfHeaderRows() {
    return 0;
  }

  @Override
  public void init() {
    // Counting starts after the header rows, e.g. one header row with a limit of 100 gives 101, so
    // 100 data rows are returned. doInit runs after the counters are set.
    this.rowNumber = numberOfHeaderRows();
    this.maxRowCountWithH = this.maxRowCount == -1 ? -1 : this.maxRowCount + rowNumber;
    doInit();
  }

  public abstract void doInit();

  public abstract boolean isRowSafe();

  @Override
  @Nullable
  public IOlapBuilderTableRow nextRow() {
    // Without init both counters stay 0, so nextRow returns null. After the limit is reached,
    // doNextRow is no longer called.
    if (maxRowCountWithH == -1 || rowNumber < maxRowCountWithH) {
      IOlapBuilderTableRow row = doNextRow();
      // A null row ends the read without advancing the counter.
      if (row == null) {
        return null;
      }
      rowNumber++;
      return row;
    } else {
      return null;
    }
  }

  @Nullable
  public abstract IOlapBuilderTableRow doNextRow();

  public int rowNb() {
    // The value includes the header row count set in init.
    return rowNumber;
  }

  public void done() {
    connectionPool.releaseOpenedConnection(connection);
  }

  protected void initConnection() {
    // Any connection already held goes back to the pool before a new one is taken, so repeated
    // calls hold only one connection.
    if (connection != null) {
      connectionPool.releaseOpenedConnection(connection);
    }
    connection = connectionPool.getOrCreateOpenedConnection(context.asRuntimeContext(), table.getDataSource());
  }

  @FunctionalInterface
  public interface Function {
    Comparable parse(String text) throws ParseException;
  }

}
