/*
 * Defines a line-based data table whose rows come from a string held in the model instead of a
 * file or a remote source. Each read wraps dataAsString in a new buffered reader, so every scan
 * starts again at the first line. The __create factories build a table that parses its first line
 * as the column header. The __createWithColumns factories skip the header step and add the given
 * column definitions instead. Both kinds of factory then link the table to an in-memory data
 * source. The cache, backup, restore and offline hooks either return null or hand back the reader
 * they were given unchanged.
 */
package rallemex.iccube.builder.datasource.memory;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdBufferedLineReader;
import rallemex.common.utils.CdLineReader;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.common.IOlapBuilderLineReaderTable;
import rallemex.iccube.builder.datasource.file.OlapBuilderLineDataTable;
import rallemex.iccube.builder.datasource.file.OlapBuilderLineScanner;
import rallemex.iccube.builder.datasource.file.OlapBuilderReaderLineScanner;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderError;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.goodies.headerdef.column.OlapBuilderColumnsDefinitionParser;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "memoryDataTable")
public class OlapBuilderInMemoryLineDataTable extends OlapBuilderLineDataTable<OlapBuilderInMemoryConnection>
  implements IOlapBuilderLineReaderTable {

  /**
   * Property descriptor bound to this class under the name of the dataAsString field.
   */
  public static final CdProperty DATA_AS_STRING = new CdReadWriteProperty(OlapBuilderInMemoryLineDataTable.class, "dataAsString");
  /**
   * Tab separator used when a __create caller does not pass its own column separator.
   */
  public static final String DEFAULT_COLUMN_SEPARATOR = "\t";

  /**
   * Every factory passes this marker, so tables built through them use "#" as their comment
   * marker.
   */
  public static final String DEFAULT_COMMENT_MARKER = "#";


  /**
   * Holds the whole table content as text, including the header line when the table was built with
   * a header.
   */
  @XmlElement(required = true)
  private String dataAsString;

  /**
   * Leaves dataAsString null until it is set through unmarshalling or setDataAsString.
   */
  public OlapBuilderInMemoryLineDataTable() {
  }

  private OlapBuilderInMemoryLineDataTable(String tableName,
                                           String dataAsString,
                                           String columnSeparator,
                                           String commentMarker,
                                           boolean withHeader) {
    super(tableName, columnSeparator, commentMarker, withHeader);
    // This must be assigned before the header block below, because createLineReader reads
    // dataAsString.
    this.dataAsString = dataAsString;

    // Only the first line is consumed here, and the scanner is then discarded. Context and
    // connection are passed as null, and this class's createLineReader and createLineScanner never
    // use them.
    if (withHeader) {
      OlapRuntimeContext rContext = null;
      OlapBuilderLineScanner scanner = createLineScanner(null,
        createLineReader(rContext, null));
      String[] headerNames = scanner.nextLine();
      // A null first line means there is no header to build columns from, so construction fails
      // with EMPTY_HEADER naming the table.
      if (headerNames == null) {
        throw new OlapBuilderErrorException(new OlapBuilderError(OlapBuilderErrorCode.EMPTY_HEADER, getName()));
      }
      buildColumnFromHeaderLine(headerNames);
    }

  }

  public OlapBuilderInMemoryLineDataTable(String tableName) {
    super(tableName);
  }

  /**
   * The data source is named after the table, e.g. table "Sales" gets data source "Sales-DS"; the
   * tab separator and header parsing apply.
   */
  public static OlapBuilderInMemoryLineDataTable __create(String tableName, String data) {
    String dsName = tableName + "-DS";
    OlapBuilderInMemoryDataSource ds = new OlapBuilderInMemoryDataSource(dsName);
    return __create(ds, tableName, data);
  }

  public static OlapBuilderInMemoryLineDataTable __create(OlapBuilderInMemoryDataSource ds, String tableName, String data) {
    return __create(ds, tableName, data, DEFAULT_COLUMN_SEPARATOR);
  }


  /**
   * Columns are built from the header inside the constructor, before ds.link runs, so a missing
   * header fails before anything is linked.
   */
  public static OlapBuilderInMemoryLineDataTable __create(OlapBuilderInMemoryDataSource ds,
                                                          String tableName,
                                                          String data,
                                                          String colSep) {

    OlapBuilderInMemoryLineDataTable dt = new OlapBuilderInMemoryLineDataTable(tableName, data,
      colSep, DEFAULT_COMMENT_MARKER, true);
    ds.link(dt);

    return dt;
  }

  public static OlapBuilderInMemoryLineDataTable __createWithColumns(String dsName,
                                                                     String tableName,
                                                                     String data,
                                                                     String columnSeparator,
                                                                     List<IOlapBuilderDataColumnDef> columns) {
    OlapBuilderInMemoryDataSource ds = new OlapBuilderInMemoryDataSource(dsName);
    return __createWithColumns(ds, tableName, data, columnSeparator, columns);
  }

  /**
   * withHeader is false, so no line is taken as a header here; columns are added in list order
   * before the table is linked.
   */
  public static OlapBuilderInMemoryLineDataTable __createWithColumns(OlapBuilderInMemoryDataSource ds,
                                                                     String tableName,
                                                                     String data,
                                                                     String columnSeparator,
                                                                     List<IOlapBuilderDataColumnDef> columns) {

    OlapBuilderInMemoryLineDataTable table = new OlapBuilderInMemoryLineDataTable(tableName, data,
      columnSeparator, DEFAULT_COMMENT_MARKER, false);

    for (IOlapBuilderDataColumnDef column : columns) {
      table.addColumn(column);
    }

    ds.link(table);

    return table;
  }

  @Override
  public String getInternalFriendlyTypeName() {
    return "In Memory Table";
  }

  @Override
  public boolean isNameReadOnly() {
    return false;
  }

  /**
   * Replaces any existing columns with those parsed from the header names, using the inherited
   * addRowNumber flag.
   */
  protected void buildColumnFromHeaderLine(String[] headerNames) {
    resetColumns(OlapBuilderColumnsDefinitionParser.parse(headerNames, addRowNumber));
  }


  @Override
  protected String getFullNameForEndUser(OlapRuntimeContext context,
                                         OlapBuilderInMemoryConnection connection) {
    // The end-user name is just the table name; the connection is not consulted.
    return getName();
  }

  @Override
  public OlapBuilderLineScanner createLineScanner(OlapBuilderInMemoryConnection openedConnection,
                                                  CdLineReader lineReader) {
    // The connection argument is ignored; splitting uses this table's comment marker and
    // separator.
    return new OlapBuilderReaderLineScanner(getName(), lineReader, getCommentMarker(), getColumnSeparator());
  }

  @Override
  public CdLineReader createLineReader(OlapRuntimeContext context,
                                       OlapBuilderInMemoryConnection openedConnection) {
    // A new reader over the same string on each call lets any number of reads run independently,
    // each starting at the beginning.
    final BufferedReader stringReader = new BufferedReader(new StringReader(dataAsString));
    final CdLineReader lineReader = new CdBufferedLineReader(stringReader, getName());
    return lineReader;
  }

  public String getDataAsString() {
    return dataAsString;
  }

  public void setDataAsString(String dataAsString) {
    this.dataAsString = dataAsString;
  }


  @Override
  @Nullable
  protected IOlapBuilderTableRowReader createRowReaderForTableCacheRead(OlapBuilderContext context) {
    //don't cache tree for in memory table
    return null;
  }

  @Override
  protected IOlapBuilderTableRowReader decorateRowReaderForTableCache(OlapBuilderContext context,
                                                                      IOlapBuilderTableRowReader reader) {
    return reader;
  }

  @Override
  protected IOlapBuilderTableRowReader decorateRowReaderForBackup(OlapBuilderContext context,
                                                                  IOlapBuilderTableRowReader reader,
                                                                  boolean tablePartition) {
    return reader;
  }

  @Override
  @Nullable
  protected IOlapBuilderTableRowReader createRowReaderForRestore(OlapBuilderContext context, boolean tablePartition) {
    return null;
  }

  @Override
  protected IOlapBuilderTableRowReader decorateRowReaderForOfflineWrite(OlapBuilderContext context,
                                                                        IOlapBuilderTableRowReader reader) {
    return reader;
  }

  @Override
  protected IOlapBuilderTableRowReader createRowReaderForOfflineRead(OlapBuilderContext context,
                                                                     @Nullable IOlapBuilderTablePartitionKey partitionKey) {
    return null;
  }


  /**
   * Always returns true for this table.
   */
  @Override
  public boolean checkColumnSize() {
    return true;
  }

}
