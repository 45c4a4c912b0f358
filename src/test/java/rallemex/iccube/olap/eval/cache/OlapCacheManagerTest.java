/*
 * Captures the messages of the MDX evaluation logger while a test server runs the same select,
 * runs it again, clears the result cache and runs it once more. It then checks that all three
 * answers match and that the select text was logged twice. The appender and the logger's earlier
 * level are restored in a finally block, so later code sees the logger as it was.
 */
package rallemex.iccube.olap.eval.cache;

import rallemex.iccube.IcCubeTestServer;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The result cache as the start uses it, on the example's configuration.
 */
class OlapCacheManagerTest {

  @Test
  void theStartAnswersARepeatedStatementFromTheResultCacheUntilItIsCleared(@TempDir Path work) throws Exception {
    String select = "SELECT [Measures].[Amount] ON 0, [Country].[Country].[Country].Members ON 1 FROM [Sales]";
    StringWriter log = new StringWriter();
    Logger logger = (Logger) LogManager.getLogger(OlapLoggers.MDX_EVALUATION.getName());
    Level level = logger.getLevel();
    // The pattern %m%n writes only the message on each line, so the count below can compare whole
    // lines with the select text.
    WriterAppender appender = WriterAppender.newBuilder().setName("test").setTarget(log).setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
    appender.start();
    // INFO is forced so that evaluation messages reach the appender whatever level the logger had
    // before.
    Configurator.setLevel(logger.getName(), Level.INFO);
    logger.addAppender(appender);
    List<String> lines;
    try {
      lines = IcCubeTestServer.run(IcCubeTestServer.licence("resultCache", true), null, work, "Sales", select, select, "IC3RUN result_cache clear;", select);
    } finally {
      logger.removeAppender(appender);
      Configurator.setLevel(logger.getName(), level);
    }
    // There is one output line per statement, including the clear command, so four lines are
    // expected.
    assertEquals(4, lines.size(), lines::toString);
    assertEquals(lines.get(0), lines.get(1));
    assertEquals(lines.get(0), lines.get(3));
    // the statement is evaluated first and after the clearing; its second run comes from the cache
    assertEquals(2, log.toString().lines().filter(select::equals).count(), log::toString);
  }
}
