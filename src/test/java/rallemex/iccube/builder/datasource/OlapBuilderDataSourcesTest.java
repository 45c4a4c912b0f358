/*
 * Each test writes a data source fragment and, where needed, its data, then calls load, which
 * wraps the fragment in a schema S with one Country dimension and one summed Amount measure. The
 * schema is run through IcCubeTestServer with one MDX statement while the builder's logger also
 * writes into log. load returns the JSON names and values of the result, or the line printed when
 * the schema fails. Tests needing a database or other licensed source reassign lix before calling
 * load. JUnit makes a new instance per test method by default, so lix and log start empty for each
 * test.
 */
package rallemex.iccube.builder.datasource;

import rallemex.iccube.IcCubeTestServer;
import rallemex.iccube.info.OlapLixContent;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each kind of data source read into a cube as the program loads a schema (the amounts by country
 * of a tiny table), then the errors the builder reports when a source can't be read.
 */
class OlapBuilderDataSourcesTest {

  /**
   * Shared by every table below, so each source must deliver a string country and a double amount
   * column under these exact names.
   */
  private static final String COLUMNS = "<column name=\"country\" type=\"STRING\"/><column name=\"amount\" type=\"DOUBLE\"/>";

  /**
   * The data of every successful test has France at 10 and 5 and Spain at 7, so France sums to
   * 15.0 and Spain to 7.0.
   */
  private static final String AMOUNTS = "[\"France\",\"Spain\"][15.0,7.0]";

  /**
   * The single line load returns when the schema fails to build, in place of the JSON result.
   */
  private static final String NOT_LOADED = "schema [S] not loaded [LOAD_ERROR]";

  @TempDir
  Path cubes;

  @TempDir
  Path work;

  /**
   * Files and in-memory tables need no licence attribute; the other sources that of all data sources.
   */
  private OlapLixContent lix = IcCubeTestServer.licence();

  /**
   * What the builder logged while the schema was loaded.
   */
  private final StringWriter log = new StringWriter();

  /**
   * The first line of dataAsString names the columns and the comma separator splits each line.
   */
  @Test
  void inMemory() throws Exception {
    assertEquals(AMOUNTS, load("""
        <inMemoryDS name="ds">
          <memoryDataTable id="t" tableName="t">%s<columnSeparator>,</columnSeparator>
            <dataAsString>country,amount
        France,10
        Spain,7
        France,5</dataAsString>
          </memoryDataTable>
        </inMemoryDS>""".formatted(COLUMNS)));
  }

  /**
   * The quoted "France" of the first row must read the same as the unquoted one later, or France
   * would split into two members and the totals would differ.
   */
  @Test
  void csv() throws Exception {
    Files.writeString(cubes.resolve("t.csv"), "country;amount\n\"France\";10\nSpain;7\nFrance;5\n");
    assertEquals(AMOUNTS, load(csvSource()));
  }

  /**
   * The "# sales" line is dropped by the comment marker, leaving the header and three rows split
   * on the pipe.
   */
  @Test
  void textFile() throws Exception {
    Files.writeString(cubes.resolve("t.txt"), "# sales\ncountry|amount\nFrance|10\nSpain|7\nFrance|5\n");
    assertEquals(AMOUNTS, load("""
        <fileDS name="ds" directory="%s">
          <fileDataTable id="t" tableName="t.txt">%s<commentMarker>#</commentMarker><columnSeparator>|</columnSeparator></fileDataTable>
        </fileDS>""".formatted(cubes, COLUMNS)));
  }

  /**
   * jsonRoot selects the rows array, and each object's keys are matched to the columns by name.
   */
  @Test
  void json() throws Exception {
    Files.writeString(cubes.resolve("t.json"), """
        {"rows": [{"country": "France", "amount": 10}, {"country": "Spain", "amount": 7}, {"country": "France", "amount": 5}]}""");
    assertEquals(AMOUNTS, load("""
        <jsonDS name="ds" directory="%s">
          <jsonFileDT id="t" tableName="t" urlPath="t.json" jsonRoot="rows">%s</jsonFileDT>
        </jsonDS>""".formatted(cubes, COLUMNS)));
  }

  /**
   * This source only loads when the licence grants allDataSources.
   */
  @Test
  void jdbc() throws Exception {
    lix = IcCubeTestServer.licence("allDataSources", true);
    // With shutdown=true the named in-memory database lives only while a connection is open, so
    // the table created here stays visible to the builder's own connection to the same name until
    // this try block closes.
    try (Connection db = DriverManager.getConnection("jdbc:hsqldb:mem:sales;shutdown=true", "SA", "")) {
      // Quoted identifiers keep their lower case in HSQLDB, matching the column names in COLUMNS
      // and tableName t.
      db.createStatement().execute("CREATE TABLE \"t\" (\"country\" VARCHAR(20), \"amount\" DOUBLE)");
      PreparedStatement insert = db.prepareStatement("INSERT INTO \"t\" VALUES (?, ?)");
      for (Object[] row : new Object[][] {{"France", 10.0}, {"Spain", 7.0}, {"France", 5.0}}) {
        insert.setObject(1, row[0]);
        insert.setObject(2, row[1]);
        insert.executeUpdate();
      }
      // The table is read while the test's connection still keeps the database alive.
      assertEquals(AMOUNTS, load(jdbcSource("sales", "<jdbcDatatable id=\"t\" tableName=\"t\" fetchSize=\"10\">" + COLUMNS + "</jdbcDatatable>")));
    }
  }

  /**
   * Partitioned tables need the tablePartitioning attribute as well as allDataSources.
   */
  @Test
  void aNullPartitionNameOfAUnionIsSkipped() throws Exception {
    lix = IcCubeTestServer.licence("allDataSources", true, "tablePartitioning", true);
    try (Connection db = DriverManager.getConnection("jdbc:hsqldb:mem:union;shutdown=true", "SA", "")) {
      db.createStatement().execute("CREATE TABLE \"p\" (\"id\" INT, \"name\" VARCHAR(20))");
      // Ordered by id, the partition query yields NULL, t1 and t2; the NULL name must be skipped
      // while t1 and t2 are unioned, giving France 10 + 5 = 15 and Spain 7.
      db.createStatement().execute("INSERT INTO \"p\" VALUES (1, NULL), (2, 't1'), (3, 't2')");
      for (String table : new String[] {"t1", "t2"}) {
        db.createStatement().execute("CREATE TABLE \"" + table + "\" (\"country\" VARCHAR(20), \"amount\" DOUBLE)");
      }
      db.createStatement().execute("INSERT INTO \"t1\" VALUES ('France', 10.0), ('Spain', 7.0)");
      db.createStatement().execute("INSERT INTO \"t2\" VALUES ('France', 5.0)");
      // The union's rows come from the tables the partition query names, not from a table called
      // t.
      assertEquals(AMOUNTS, load(jdbcSource("union", "<jdbcUnion id=\"t\" tableName=\"t\" fetchSize=\"10\">" + COLUMNS
                                                      + "<partitionsSql>SELECT \"name\" FROM \"p\" ORDER BY \"id\"</partitionsSql></jdbcUnion>")));
    }
  }

  @Test
  void spss() throws Exception {
    lix = IcCubeTestServer.licence("allDataSources", true);
    // country is coded (its value labels make a table of their own), amount is a value
    Path sav = cubes.resolve("t.sav");
    // Each case is a country code and an amount: codes 1 and 2 carry the labels France and Spain,
    // so code 1 sums 10 + 5 = 15.
    Files.write(sav, sav(new double[][] {{1, 10}, {2, 7}, {1, 5}}));
    // Here the level reads Key and Description from the labels table and joins on Key, and the
    // amounts come from the V:amount column of the data table.
    assertEquals(AMOUNTS, load("""
        <spssDS name="ds" fileName="%s" encoding="UTF-8" questionGroupVariableSeparator="_" questionGroupLabelSeparator=" - "
                useVariableAsDimensionName="true" createStats="false" clearSchemaOnNew="false">
          <spssDataTable id="t" tableName="# SPSS_DATA">
            <column name="country" type="DOUBLE" tableType="Spss-Dim"/><column name="V:amount" type="DOUBLE" tableType="Spss-Value"/>
          </spssDataTable>
          <spssDataTable id="labels" tableName="country">
            <column name="Key" type="DOUBLE" tableType="Spss-Double"/><column name="Description" type="STRING" tableType="Spss-String"/>
          </spssDataTable>
        </spssDS>""".formatted(sav), "labels", "<columnRef name=\"Key\"/><nameCol name=\"Description\"/>", "Key", "V:amount"));
  }

  @Test
  void http() throws Exception {
    // Port 0 lets the system choose a free port, read back below through getAddress; the backlog
    // of 0 leaves it to the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // The length is sent before the body is written, and close ends the exchange so the reader
    // sees the whole file.
    server.createContext("/data/t.csv", exchange -> {
      byte[] body = "country,amount\nFrance,10\nSpain,7\nFrance,5\n".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      // The data source's directory is the URL up to /data, and the table's urlPath t.csv is
      // appended to it, reaching the context registered above; the body is comma-separated and the
      // table names no separator.
      assertEquals(AMOUNTS, load(httpCsvSource("http://127.0.0.1:" + server.getAddress().getPort() + "/data")));
    } finally {
      // Stopped in finally so the listener is released even when the assertion fails.
      server.stop(0);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // errors

  @Test
  void aValueThatIsNoNumberStopsTheLoadAtItsLine() throws Exception {
    Files.writeString(cubes.resolve("t.csv"), "country;amount\nFrance;10\nSpain;7x\n");
    assertEquals(NOT_LOADED, load(csvSource()));
    // The expected text stops inside the bracket because the message goes on with the conversion's
    // cause.
    assertTrue(log.toString().contains("BUILDER_LINE_TABLE_ON_PROCESS_LINE [" + cubes.resolve("t.csv") + ", 3] : "
                                       + "BUILDER_TYPE_CONVERSION_GENERAL_ERROR_WITH_CAUSE [amount, 7x, String, Double"), log::toString);
  }

  @Test
  void aColumnTheFileDoesNotHaveIsReported() throws Exception {
    // The header has price where the table declares amount, so amount is reported missing for
    // t.csv.
    Files.writeString(cubes.resolve("t.csv"), "country;price\nFrance;10\n");
    assertEquals(NOT_LOADED, load(csvSource()));
    assertTrue(log.toString().contains("BUILDER_MISSED_COLUMN_IN_DATASOURCE [amount, t.csv]"), log::toString);
  }

  @Test
  void aMalformedJsonFileIsClosed() throws Exception {
    // The value 7x makes the file invalid JSON, so the read fails partway through the rows.
    Path json = cubes.resolve("t.json");
    Files.writeString(json, """
        {"rows": [{"country": "France", "amount": 10}, {"country": "Spain", "amount": 7x}]}""");
    assertEquals(NOT_LOADED, load("""
        <jsonDS name="ds" directory="%s">
          <jsonFileDT id="t" tableName="t" urlPath="t.json" jsonRoot="rows">%s</jsonFileDT>
        </jsonDS>""".formatted(cubes, COLUMNS)));
    // the descriptors this process has open, as Linux lists them
    for (File fd : new File("/proc/self/fd").listFiles()) {
      // toRealPath resolves any links in the temporary directory's path, so it can equal the
      // canonical target of a descriptor link that still points at the file.
      assertNotEquals(json.toRealPath().toString(), fd.getCanonicalPath());
    }
  }

  @Test
  void theErrorOfTheDatabaseIsReportedWithTheStatement() throws Exception {
    lix = IcCubeTestServer.licence("allDataSources", true);
    // Nothing creates the database named empty before the builder connects, so it has no tables.
    assertEquals(NOT_LOADED, load(jdbcSource("empty", "<jdbcStatement id=\"t\" tableName=\"t\" fetchSize=\"10\">" + COLUMNS
                                                       + "<sqlStatement>SELECT country, amount FROM sales</sqlStatement></jdbcStatement>")));
    // HSQLDB upper-cases unquoted identifiers, so the statement's sales is reported as SALES.
    assertTrue(log.toString().contains("BUILDER_DATA_PROCESSING_FAILED [t, user lacks privilege or object not found: SALES"), log::toString);
  }

  @Test
  void aDatabaseNeedsTheLicenceOfAllDataSources() throws Exception {
    // lix is still the field's licence with no attributes, so the builder refuses the source named
    // ds before reading it.
    assertEquals(NOT_LOADED, load(jdbcSource("unlicensed", "<jdbcDatatable id=\"t\" tableName=\"t\" fetchSize=\"10\">" + COLUMNS + "</jdbcDatatable>")));
    assertTrue(log.toString().contains("BUILDER_DATASOURCE_NOT_AUTH [ds]"), log::toString);
  }

  @Test
  void anHttpStatusOtherThanOkIsReported() throws Exception {
    // No context is registered, so the server answers every request with 404.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data";
      assertEquals(NOT_LOADED, load(httpCsvSource(url)));
      // The reported URI is the directory URL with the table's urlPath appended.
      assertTrue(log.toString().contains("BUILDER_HTTP_URI_WRONG_STATUS_CODE [" + url + "/t.csv, 404, Not Found]"), log::toString);
    } finally {
      server.stop(0);
    }
  }

  // ---------------------------------------------------------------------------------------------

  private String csvSource() {
    // Semicolon-separated, as the csv test and both file error tests write their files.
    return """
        <fileCSV name="ds" directory="%s">
          <csvDataTable id="t" tableName="t.csv" fileEncoding="UTF-8" csvseparator=";">%s</csvDataTable>
        </fileCSV>""".formatted(cubes, COLUMNS);
  }

  private static String httpCsvSource(String url) {
    return """
        <fileCSV name="ds" directory="%s">
          <httpCsvDataTable id="t" tableName="t" urlPath="t.csv" fileEncoding="UTF-8">%s</httpCsvDataTable>
        </fileCSV>""".formatted(url, COLUMNS);
  }

  /**
   * The in-memory HSQLDB database of that name (created on connection) through its JDBC driver,
   * with auto-commit kept: HSQLDB aborts the next statement of a transaction whose statement was
   * cancelled after its rows were read, as the builder's readers do.
   */
  private static String jdbcSource(String database, String table) {
    return """
        <jdbcDS name="ds" driverType="SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL" serverName="org.hsqldb.jdbc.JDBCDriver"
                dbName="jdbc:hsqldb:mem:%s" user="SA" disableAutoCommitFalse="true">%s</jdbcDS>""".formatted(database, table);
  }

  /**
   * An uncompressed little-endian SPSS system file of the numeric variables country (with the value
   * labels France and Spain) and amount, with its record of the missing values.
   */
  private static byte[] sav(double[][] cases) {
    // The fixed records take 340 bytes and each case 16, so the 512-byte buffer holds at most 10
    // cases before put throws a BufferOverflowException; three cases end at byte 388.
    ByteBuffer buffer = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
    buffer.put(text("$FL2", 64)).putInt(2).putInt(2).putInt(0).putInt(0).putInt(cases.length).putDouble(100)
        .put(text("01 Jan 2600:00:00", 84));
    for (String name : new String[] {"country", "amount"}) {
      buffer.putInt(2).putInt(0).putInt(0).putInt(0).putInt(0x050802).putInt(0x050802).put(text(name, 8));
    }
    buffer.putInt(3).putInt(2)
        .putDouble(1).put((byte) 6).put(text("France", 7))
        .putDouble(2).put((byte) 5).put(text("Spain", 7))
        .putInt(4).putInt(1).putInt(1)
        .putInt(7).putInt(4).putInt(8).putInt(3).putDouble(-Double.MAX_VALUE).putDouble(Double.MAX_VALUE).putDouble(-Math.nextDown(Double.MAX_VALUE))
        .putInt(999).putInt(0);
    for (double[] values : cases) {
      buffer.putDouble(values[0]).putDouble(values[1]);
    }
    // Only the bytes written up to the position make the file; the rest of the buffer is dropped.
    return Arrays.copyOf(buffer.array(), buffer.position());
  }

  /**
   * Pads with spaces to the given length; a value longer than length makes repeat throw
   * IllegalArgumentException, and any non-ASCII character is encoded as a question mark.
   */
  private static byte[] text(String value, int length) {
    return (value + " ".repeat(length - value.length())).getBytes(StandardCharsets.US_ASCII);
  }

  private String load(String dataSource) throws Exception {
    // Both the level members and the amounts come from table t, joined on its own country column.
    return load(dataSource, "t", "<nameCol name=\"country\"/>", "country", "amount");
  }

  /**
   * Loads a schema over the data source, whose country level is read from the columns of the level
   * table, joined to the column country of the table "t" by the join column, and whose amounts are
   * read from the amount column of "t". Returns the countries and the amounts of the cube, or the
   * line printed in their place.
   */
  private String load(String dataSource, String levelTable, String levelColumns, String joinColumn, String amountColumn) throws Exception {
    // The schema is named S and written into the cubes directory, so the run loads it by that name
    // from there.
    Files.writeString(cubes.resolve("S.icc-schema"), """
        <?xml version="1.0" encoding="UTF-8"?>
        <schemaFactory revisionNumber="0">
          <schemaDefinition name="S" group="Test">
            %s
            <dimension id="d" name="Country" dataTableId="%s">
              <multiLevelHierarchy uuid="h" name="Country" isDefault="true" hasAllLevel="true" allLevelName="All-L" allMemberName="All">
                <level uuid="l" name="Country">%s<orderType>NONE</orderType></level>
              </multiLevelHierarchy>
            </dimension>
            <cube id="c" name="C">
              <defaultFacts uuid="f" measureGroupName="F" dataTableId="t">
                <links dimensionId="d"><viewLinks type="LAST_LEVEL"><fromColumns name="%s"/><toColumns name="country"/></viewLinks></links>
                <measure uuid="m" name="Amount" aggregationType="SUM"><dataColumn name="%s"/></measure>
              </defaultFacts>
            </cube>
          </schemaDefinition>
        </schemaFactory>
        """.formatted(dataSource, levelTable, levelColumns, joinColumn, amountColumn));
    // The appender is added to the builder's logger only for this run and removed in finally, so
    // no later load writes into another instance's log.
    Logger builderLogger = (Logger) LogManager.getLogger(OlapLoggers.BUILDER.getName());
    // The %m%n layout keeps just each message and a line break, so the tests' contains checks
    // match the message text alone.
    WriterAppender appender = WriterAppender.newBuilder().setName("test").setTarget(log).setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
    appender.start();
    builderLogger.addAppender(appender);
    List<String> lines;
    try {
      lines = IcCubeTestServer.run(lix, cubes, work, "S", "SELECT [Measures].[Amount] ON 0, [Country].[Country].[Country].Members ON 1 FROM [C]");
    } finally {
      builderLogger.removeAppender(appender);
    }
    // The single statement prints one line, either its JSON result or the line of the schema that
    // failed to load.
    assertEquals(1, lines.size(), lines::toString);
    if (!lines.get(0).startsWith("{")) {
      return lines.get(0);
    }
    // The names array of the row axis and the values of the measure's column are joined as their
    // JSON texts, which yields the form of AMOUNTS, for example ["France","Spain"][15.0,7.0].
    JsonObject table = JsonParser.parseString(lines.get(0)).getAsJsonObject();
    return table.getAsJsonArray("infos").get(1).getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("names").toString()
        + table.getAsJsonArray("columns").get(1).getAsJsonObject().getAsJsonArray("values");
  }

  @Test
  void aNullRowOfJsonIsSkipped() throws Exception {
    // The null element sits between the rows and must be skipped without ending the read, so the
    // totals stay those of AMOUNTS.
    Files.writeString(cubes.resolve("t.json"), """
        {"rows": [{"country": "France", "amount": 10}, null, {"country": "Spain", "amount": 7}, {"country": "France", "amount": 5}]}""");
    assertEquals(AMOUNTS, load("""
        <jsonDS name="ds" directory="%s">
          <jsonFileDT id="t" tableName="t" urlPath="t.json" jsonRoot="rows">%s</jsonFileDT>
        </jsonDS>""".formatted(cubes, COLUMNS)));
  }
}
