/*
 * Turns the lines of a line-based table into table rows. `doInit` reads the table's settings:
 * column-size checking, the date and number converters and the array separator. It then builds a
 * scanner over the table's line reader and skips one line when the table has a header. Each
 * `doNextRow` call takes the next split line from the scanner, and `createTableRow` maps its
 * fields into a value array sized to the table's columns, after optional row-number, file-name and
 * partition values. `doInit` must run before `doNextRow`, because it creates the scanner, and
 * `done` closes that scanner.
 */
package rallemex.iccube.builder.datasource.file;

import rallemex.common.utils.CdLineReader;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.common.IOlapBuilderLineReaderTable;
import rallemex.iccube.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.iccube.builder.datasource.common.OlapBuilderTableRow;
import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderError;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.type.OlapBuilderColumnDecorationType;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderLineDataTableRowReader<CONNECTION extends OlapBuilderAbstractConnection>
      extends OlapBuilderAbstractTableRowReader<IOlapBuilderBaseLineDataTable<CONNECTION>, CONNECTION> {
    public static final String ROW_NUM_COLUMN_NAME = "ic3-RowNum";
    public static final String ROW_FILENAME_COLUMN_NAME = "ic3-FileName";
    public static final String ROW_PARTITION_COLUMN_NAME = "ic3-Partition";
    /**
     * Locale-aware parser for number columns, set only when the table gives a converter locale;
     * when it is null, number columns keep their raw strings.
     */
    private NumberFormat numberFormatter;
    private OlapBuilderLineScanner scanner;
    /**
     * Passed to `String.split`, so it is read as a regular expression, not as literal text.
     */
    private String arraySeparator;
    /**
     * When true, a line with more fields than the remaining columns raises an error; when false,
     * the extra fields are dropped.
     */
    private boolean checkColumnSize;


    public OlapBuilderLineDataTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount,
          IOlapBuilderBaseLineDataTable<CONNECTION> table, String fullNameForEndUser) {
        super(context, connectionPool, maxRowCount, table, fullNameForEndUser);
    }

    @Override
    protected int numberOfHeaderRows() {
        return table.isWithHeader() ? 1 : 0;
    }

    @Override
    public String getFullTableNameForEndUser() {
        // For tables that read several files, the current file name is appended so messages point
        // to the file being read; the scanner is null until `doInit` assigns it.
        if (scanner != null && table instanceof OlapBuilderBaseFileDataTable && !((OlapBuilderBaseFileDataTable)table).isSingleFile()) {
            return super.getFullTableNameForEndUser() + "::" + scanner.getCurrentFileName();
        } else {
            return super.getFullTableNameForEndUser();
        }
    }

    @Override
    public void doInit() {
        initConnection();

        if (table instanceof IOlapBuilderLineReaderTable) {
            checkColumnSize = ((IOlapBuilderLineReaderTable)table).checkColumnSize();
        } else {
            checkColumnSize = false;
        }

        String stringDateConverter = table.getStringDateConverter();
        Locale stringConverterLocale = table.getStringConverterLocale();

        extractStringToDateConverter(stringConverterLocale, stringDateConverter);

        if (stringConverterLocale != null) {
            numberFormatter = NumberFormat.getInstance(stringConverterLocale);
        } else {
            numberFormatter = null;
        }

        arraySeparator = table.getArrayValueSeparator();

        // Scanner creation failures are logged and rethrown as `LINE_TABLE_READER_ERROR`, carrying
        // the table name and the cause's message.
        try {
            scanner = table.createLineScanner(connection, createLineReader());
        } catch (RuntimeException ex) {
            OlapLoggers.BUILDER_TABLE.error("Table scanner error", ex);

            String tableFullName = getFullTableNameForEndUser();
            OlapBuilderError error = new OlapBuilderError(OlapBuilderErrorCode.LINE_TABLE_READER_ERROR, tableFullName, ex.getMessage());
            throw new OlapBuilderErrorException(ex, error);
        }

        // Skip table header
        try {
            if (table.isWithHeader()) {
                scanner.nextLine();
            }
        } catch (RuntimeException ex) {
            // The scanner already exists here, so it is closed before the header error is thrown.
            scanner.closeQuietly();

            OlapLoggers.BUILDER_TABLE.error("Table scanner (header) error", ex);

            String tableFullName = getFullTableNameForEndUser();
            OlapBuilderError error = new OlapBuilderError(OlapBuilderErrorCode.LINE_TABLE_HEADER_ERROR, tableFullName, ex.getMessage());
            throw new OlapBuilderErrorException(ex, error);
        }
    }

    /**
     * Package-private hook that the partitioned reader overrides to narrow which files are read.
     */
    CdLineReader createLineReader() {
        return table.createLineReader(context.asRuntimeContext(), connection);
    }

    @Override
    public boolean isRowSafe() {
        return true;
    }

    @Override
    @Nullable
    public IOlapBuilderTableRow doNextRow() {
        // A null line means the input is exhausted, and returning null ends the read; for the
        // reader-based scanner the line number counts every physical line, including the header,
        // comments and blank lines.
        String[] line = scanner.nextLine();
        if (line == null) {
            return null;
        }

        return createTableRow(line, scanner.getLineNumber());
    }

    @Override
    public void done() {
        // The scanner is null if `doInit` failed before creating it.
        if (scanner != null) {
            scanner.closeQuietly();
        }

        super.done();
    }

    /**
     * Leading synthetic columns are filled only when their flag is set and the column at the next
     * position has the expected name, and `hasRowNumColumn` counts the slots filled. For example,
     * with both row-number and file-name columns it becomes 2, and field 0 of the line goes to
     * column 2.
     */
    protected OlapBuilderTableRow createTableRow(String[] row, int lineNumber) {
        List<IOlapBuilderDataColumnDef> columns = getTable().getAllColumns();
        Object[] values = new Object[columns.size()];
        int count = 0;
        int hasRowNumColumn = 0;

        if (table.addRowNumberColumn() && columns.get(hasRowNumColumn).getName().equals(ROW_NUM_COLUMN_NAME)) {
            values[hasRowNumColumn++] = lineNumber;
        }

        if (table.addRowFileNameColumn() && columns.get(hasRowNumColumn).getName().equals(ROW_FILENAME_COLUMN_NAME)) {
            values[hasRowNumColumn++] = scanner.getCurrentFileName();
        }

        if (table.hasTablePartitioning() && columns.get(hasRowNumColumn).getName().equals(ROW_PARTITION_COLUMN_NAME)) {
            values[hasRowNumColumn++] = getPartitioningValue(scanner.getCurrentFileName());
        }

        // Example: 5 columns, 1 synthetic slot and a 6-field line give 1 + 6 > 5, which throws.
        // Without the check, `rowLength` = min(6, 4) = 4 and the last two fields are dropped; a
        // shorter line leaves the trailing values null.
        if (checkColumnSize && hasRowNumColumn + row.length > values.length) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.HEADER_NOT_CORRECT_NUMBER_OF_COLUMNS, values.length,
                  (hasRowNumColumn + row.length));
        }

        int rowLength = Math.min(row.length, values.length - hasRowNumColumn);

        for (; count < rowLength; count++) {
            // Values are stored at `column.getIndex()`, not at `count`, and unselected columns are
            // skipped, so their slots stay null.
            IOlapBuilderDataColumnDef column = columns.get(count + hasRowNumColumn);
            if (!column.isSelected()) {
                continue;
            }

            String rowRawValue = row[count];

            String value = table.isTrimStrings() ? StringUtils.trim(rowRawValue) : rowRawValue;
            if (table.removeQuotesInRowReader()) {
                value = CdStringUtils.removeQuotes(value);
            }

            // For arrays, a blank value or "[]" gives a null cell. Otherwise, when the value
            // starts with '[', every bracket in it becomes a space before the split, so "[1;2]"
            // with separator ";" yields "1" and "2".
            if (column.getDecorationType() == OlapBuilderColumnDecorationType.ARRAY) {
                value = value.trim();
                if (value.length() == 0 || "[]".equals(value)) {
                    values[column.getIndex()] = null;
                } else {
                    if (value.charAt(0) == '[') {
                        value = value.replace('[', ' ').replace(']', ' ');
                    }

                    String[] arrayValues = value.split(arraySeparator);
                    Object[] processed = new Object[arrayValues.length];
                    boolean hasNull = false;

                    for (int i = 0; i < arrayValues.length; i++) {
                        Object arrayValue = preProcessColumnValue(column, arrayValues[i].trim());
                        hasNull |= (arrayValue == null);
                        processed[i] = arrayValue;
                    }

                    // Elements whose conversion returned null are dropped, and if none remain, the
                    // whole cell is null.
                    if (hasNull) {
                        Object[] trimmed = Arrays.stream(processed).filter(Objects::nonNull).toArray(Object[]::new);
                        values[column.getIndex()] = (trimmed.length == 0) ? null : trimmed;
                    } else {
                        values[column.getIndex()] = processed;
                    }
                }
            } else {
                values[column.getIndex()] = preProcessColumnValue(column, value);
            }
        }

        OlapBuilderTableRow tableRow = new OlapBuilderTableRow(values);
        return tableRow;
    }

    /**
     * Empty strings pass through unchanged. Date columns go through the string-to-date converter
     * when one is configured, and number columns through the locale formatter. For example,
     * "1.234,5" under a German locale gives 1234.5. `NumberFormat.parse` reads only a leading
     * number, so "12abc" gives 12, while text with no leading number is kept as the string.
     */
    private Object preProcessColumnValue(IOlapBuilderDataColumnDef column, String value) {
        Object colValue;
        if (StringUtils.isEmpty(value)) {
            colValue = value;
        } else if (hasStringToDate() && column.getType().isDateType()) {
            colValue = parseStringToDate(column, value);
        } else {
            if (numberFormatter != null && column.getType().isNumber()) {
                Object number;
                try {
                    number = numberFormatter.parse(value);
                } catch (ParseException ex) {
                    number = value;
                }
                colValue = number;
            } else {
                colValue = value;
            }
        }
        return colValue;
    }

    /**
     * Package-private so the partitioned reader can replace the per-file computation with its
     * key's value.
     */
    Object getPartitioningValue(String currentFileName) {
        return table.calculatePartition(currentFileName);
    }
}
