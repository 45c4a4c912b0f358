/*
 * Checks that loading a schema rejects a time wizard dimension whose date column is declared as
 * text. The test writes a one-row sales CSV and the schema into a fresh temporary directory,
 * attaches a message-only appender to the builder logger and runs one query through the test
 * server. It then checks both the single line the server returns and the validation message in the
 * captured log. The appender is detached in a finally block so later logging on that shared logger
 * never lands in this test's writer.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.iccube.IcCubeTestServer;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A time dimension whose dates are read from a column of the sales table, checked as the program
 * loads the schema.
 */
class OlapBuilderTimeWizardDimensionValidatorTest {

  /**
   * The day column is typed STRING while both the time wizard and the cube's link read it; that
   * type mismatch is what the load must reject.
   */
  private static final String SCHEMA = """
      <?xml version="1.0" encoding="UTF-8"?>
      <schemaFactory revisionNumber="0">
        <schemaDefinition name="Shop" group="Test">
          <fileCSV name="csv" directory="${EXAMPLE}">
            <csvDataTable id="sales" tableName="sales.csv" fileEncoding="UTF-8" csvseparator="," csvquotechar="&quot;" csvescape="\\" csvstrictQuotes="false" csvignoreLeadingWhiteSpace="true">
              <column name="day" type="STRING"/>
              <column name="amount" type="DOUBLE"/>
              <columnSeparator>,</columnSeparator>
            </csvDataTable>
          </fileCSV>
          <timeWizardDimension id="time" name="Time" dataTableId="sales">
            <timeHierarchy uuid="time-h" name="Calendar" isDefault="true">
              <level uuid="year-l" name="Year" type="YEAR"/>
            </timeHierarchy>
            <timeWizardColumn name="day"/>
          </timeWizardDimension>
          <cube id="shop-cube" name="Shop">
            <defaultFacts uuid="shop-facts" measureGroupName="Sales" dataTableId="sales">
              <links dimensionId="time"><viewLinks type="LAST_LEVEL"><toColumns name="day"/></viewLinks></links>
              <measure uuid="amount" name="Amount" aggregationType="SUM"><dataColumn name="amount"/></measure>
            </defaultFacts>
          </cube>
        </schemaDefinition>
      </schemaFactory>
      """;

  @TempDir
  Path cubes;

  @TempDir
  Path work;

  /**
   * A text column is reported as of the wrong type, naming that type.
   */
  @Test
  void aColumnOfTextIsReportedAsOfTheWrongType() throws Exception {
    // The day value is a well-formed date, so the error can only come from the declared column
    // type, not from the data.
    Files.writeString(cubes.resolve("sales.csv"), "day,amount\n2024-01-05,10\n");
    Files.writeString(cubes.resolve("Shop.icc-schema"), SCHEMA);

    StringWriter log = new StringWriter();
    // The cast to the core Logger is needed for addAppender, which the API logger interface does
    // not offer.
    Logger builderLogger = (Logger) LogManager.getLogger(OlapLoggers.BUILDER.getName());
    // With the pattern "%m%n" each event is written as its bare message and a newline, so the
    // assertion below can match the message text directly.
    WriterAppender appender = WriterAppender.newBuilder().setName("test").setTarget(log).setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
    appender.start();
    builderLogger.addAppender(appender);
    List<String> lines;
    try {
      lines = IcCubeTestServer.run(IcCubeTestServer.licence(), cubes, work, "Shop", "SELECT [Measures].[Amount] ON 0, [Time].[Calendar].[Year].Members ON 1 FROM [Shop]");
    } finally {
      builderLogger.removeAppender(appender);
    }
    // A schema that fails to load yields this one status line in place of any query result.
    assertEquals(List.of("schema [Shop] not loaded [LOAD_ERROR]"), lines);
    assertTrue(log.toString().contains("BUILDER_TIME_DIMENSION_COLUMN_TYPE_ERROR [<String>] location: Shop / Time (timeWizardColumnRef)"), log::toString);
  }
}
