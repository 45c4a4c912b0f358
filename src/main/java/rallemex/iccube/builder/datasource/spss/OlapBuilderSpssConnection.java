/*
 * Opens an SPSS data file through the runtime context's root file system and turns it into named
 * table mappers: variable tables, measure tables and one combined data table under a fixed name.
 * onOpen must run before any lookup, since it fills the reader and all three table fields in
 * order. onClose closes the stream and clears only the reader. Name lookups check the fixed data
 * table name first, then variable tables, and for getMapper also measure tables.
 */
package rallemex.iccube.builder.datasource.spss;

import rallemex.common.collection.CdPair;
import rallemex.iccube.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.fs.OlapFile;
import rallemex.iccube.fs.OlapFileSystem;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.bedatadriven.spss.SpssDataFileReader;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderSpssConnection extends OlapBuilderAbstractConnection<OlapBuilderSpssDataSource> {
  /**
   * Reserved name for the combined data table; lookups test it before searching any list, so it
   * shadows a variable or measure table of the same name.
   */
  public static final String DATA_TABLE_NAME = "# SPSS_DATA";

  private SpssDataFileReader reader;
  private InputStream stream;
  private OlapBuilderSpssMappers dataTable;
  private List<OlapBuilderSpssMappers> variableTables;
  private List<OlapBuilderSpssMappers> measureTables;

  public OlapBuilderSpssConnection(OlapBuilderSpssDataSource dataSource) {
    super(dataSource);
  }

  public SpssDataFileReader getReader() {
    return reader;
  }

  /**
   * The file name is resolved against the root file system, and an IOException becomes an
   * OlapBuilderErrorException carrying the IO_ERROR code, the message and the file name.
   */
  private SpssDataFileReader getSpssReader(OlapRuntimeContext context) {
    String fileName = dataSource.getFileName();

    try {
      final OlapFileSystem fs = context.getRootFileSystem();
      final OlapFile file = fs.create(fileName);
      // The stream is kept in a field so onClose can close it; the reader reads from it and does
      // not own it here. The reader takes the string encoding from the file itself.
      stream = file.createInputStream();
      return new SpssDataFileReader(stream);
    } catch (IOException ex) {
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, ex.getMessage(), fileName);
    }
  }

  @Override
  protected void onOpen(OlapRuntimeContext context) throws OlapBuilderErrorException {
    reader = getSpssReader(context);
    OlapBuilderSpssMappersOptions options = dataSource.getMapperOptions();
    // The first list of the pair holds the variable tables and the second the measure tables.
    CdPair<List<OlapBuilderSpssMappers>, List<OlapBuilderSpssMappers>> res = OlapBuilderSpssMappers.builder(reader, options);

    variableTables = res.fst;
    measureTables = res.snd;
    // Built from both lists just assigned, so it must follow them; its row count is the reader's
    // number of cases.
    dataTable = OlapBuilderSpssMappers.dataTable(variableTables, measureTables, DATA_TABLE_NAME, reader.getNumCases());
  }

  @Override
  protected void onClose() {
    // Close failures are swallowed; the table lists stay set, so getMapper still answers after
    // closing.
    IOUtils.closeQuietly(stream);
    reader = null;
  }

  public List<String> discoverAllTablesNames(String filter) {
    // A null reader means not yet opened or already closed, and then not even the data table name
    // is returned.
    if (reader == null) {
      return Collections.emptyList();
    }

    ArrayList<String> tableNames = new ArrayList<>();
    // The data table name is always listed first and never filtered; measure tables are never
    // listed.
    tableNames.add(DATA_TABLE_NAME);

    // Case-insensitive substring match, so filter "age" keeps "AGE_GROUP"; a null filter keeps
    // every variable table.
    String upperCaseFilter = filter == null ? null : filter.toUpperCase();

    variableTables.forEach(table -> {
      String tableName = table.getTableName();

      if (upperCaseFilter == null || tableName.toUpperCase().contains(upperCaseFilter)) {
        tableNames.add(tableName);
      }
    });
    return tableNames;
  }

  @Nullable
  public OlapBuilderSpssMappers getMapper(String tableName) {
    if (DATA_TABLE_NAME.equals(tableName)) {
      return dataTable;
    }

    OlapBuilderSpssMappers mapper;
    // Exact, case-sensitive names; variable tables win over measure tables sharing a name.
    mapper = get(variableTables, tableName);

    if (mapper == null) {
      mapper = get(measureTables, tableName);
    }
    return mapper;
  }

  @Nullable
  public OlapBuilderSpssMappers getRefTable(String tableName) {
    if (DATA_TABLE_NAME.equals(tableName)) {
      return dataTable;
    }
    // Measure tables are not searched here, so a measure table name yields null.
    return get(variableTables, tableName);
  }

  private OlapBuilderSpssMappers get(List<OlapBuilderSpssMappers> variableTables, String tableName) {
    // The parameter shadows the field, so this serves either list; the first exact match wins, and
    // null is returned when none matches.
    return variableTables.stream().filter(olapBuilderSpssTable -> olapBuilderSpssTable.getTableName().equals(tableName)).findFirst().orElse(null);
  }

  /**
   * Returns the list held by the connection, null before onOpen.
   */
  public List<OlapBuilderSpssMappers> getRefTables() {
    return variableTables;
  }

  public OlapBuilderSpssMappers getRefData() {
    return dataTable;
  }

  public List<OlapBuilderSpssMappers> getMeasures() {
    return measureTables;
  }
}
