/*
 * Tracks whether an OutOfMemoryError has been seen, using a shared volatile flag. The flag can be
 * raised by a default uncaught-exception handler or by a log4j appender attached to the root
 * logger. Each setup method enables only its own source, so both must be called to watch both
 * paths. reset clears the flag and logs a warning only when the flag was set.
 */
package rallemex.iccube.olap.util;

import rallemex.iccube.olap.loggers.OlapLoggers;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;

public class OlapOOM {

  /**
   * Volatile so that a flag raised on one thread is seen by readers on other threads.
   */
  public static volatile boolean oom = false;

  public static void reset() {
    if (oom) {
      OlapLoggers.SERVER.warn("[OOM] reset");
      oom = false;
    }
  }

  public static void setupUncaughtException() {
    // Replaces any earlier default handler for the whole JVM. Every uncaught throwable is still
    // printed to stderr, and not only an OutOfMemoryError.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
      if (e instanceof OutOfMemoryError) {
        oom = true;
      }
      System.err.print("uncaught exception in thread [" + t.getName() + "] ");
      e.printStackTrace(System.err);
    });
  }

  public static void setupLog4J() {
    LoggerContext context = (LoggerContext) LogManager.getContext(false);
    Configuration config = context.getConfiguration();
    // The OOM appender writes nothing. It only inspects the event's throwable and raises the flag.
    AbstractAppender appender = new AbstractAppender("OOM", null, null, true, Property.EMPTY_ARRAY) {
      @Override
      public void append(LogEvent event) {
        Throwable err = event.getThrown();
        if (err instanceof OutOfMemoryError) {
          OlapOOM.oom = true;
        }
      }
    };
    appender.start();
    config.addAppender(appender);
    LoggerConfig root = config.getRootLogger();
    root.addAppender(appender, null, null);
    // updateLoggers makes the loggers already in use pick up the changed configuration.
    context.updateLoggers();
  }
}
