/*
 * Switches the Log4j 2 configuration at run time. It can set a console appender on standard output
 * at a root level, a file appender, or a setup loaded from an XML location; it can also change
 * every logger's level or shut logging down. The public shutdown flag is set by shutdown() and
 * cleared by configure(Level), configure() and configureForFile. prevConfigurationLevel holds the
 * last console level that was applied, so asking again for the same level does nothing. The nested
 * CRaC resource closes rolling file appenders' streams before a checkpoint and reopens them after
 * a restore.
 */
package rallemex.common.utils;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.RollingFileUtils;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.util.NetUtils;
import org.crac.Context;
import org.crac.Resource;

@SuppressWarnings("unused")
public abstract class CdLog4jUtils {
    /**
     * This class only creates the resource; it acts only once it is registered with a CRaC
     * context.
     */
    public static final Resource CRAC = new CRaCResource();
    public static boolean shutdown = false;
    /**
     * Holds the last console level successfully applied; it has no synchronization.
     */
    static Level prevConfigurationLevel;

    // Empty: calling it only triggers the class initialization
    public static void init() {
    }

    public static void configure(Level level) {
        // The flag is cleared before the early return, so asking for the same level still re-arms
        // logging.
        shutdown = false;
        if (level.equals(prevConfigurationLevel)) {
            return;
        }

        BuiltConfiguration configuration = createConfiguration(level);

        // The level is recorded only after reconfigure returns, so if it throws, the next call
        // with the same level tries again.
        Configurator.reconfigure(configuration);

        prevConfigurationLevel = level;

        // Logged after the switch, so the new root level decides whether it appears.
        info("[ic3] Log4j 2 console initialized" + " (" + level + ")");
    }

    /**
     * In the pattern, the thread name is padded or cut to 20 chars and the level to 5, followed by
     * time with zone, message and newline. The root threshold decides which events reach the
     * single console appender.
     */
    public static BuiltConfiguration createConfiguration(Level threshold) {
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();

        builder.setConfigurationName("ic3-console");

        AppenderComponentBuilder console =
                builder
                        .newAppender("Console", "Console")
                        .addAttribute("target", "SYSTEM_OUT")
                        .add(
                                builder
                                        .newLayout("PatternLayout")
                                        .addAttribute(
                                                "pattern",
                                                "[%20.20t] [%5.5p] (%d{HH:mm:ss.SSS z}) %m%n"));

        RootLoggerComponentBuilder root =
                builder.newRootLogger(threshold).add(builder.newAppenderRef(console.getName()));

        builder.add(console);
        builder.add(root);

        BuiltConfiguration configuration = builder.build();

        return configuration;
    }

    /**
     * NetUtils.toURI turns the string into a URI. The start message goes through the old
     * configuration and the done message through the new one.
     */
    public static void configure(String xml) {
        info("[ic3] Log4j 2 configure from XML [" + xml + "] started");

        Configurator.reconfigure(NetUtils.toURI(xml));

        info("[ic3] Log4j 2 configure from XML [" + xml + "] done");
    }

    public static void shutdown() {
        // The flag is set before shutting down so it is visible even if LogManager.shutdown
        // throws; any RuntimeException from it is swallowed.
        shutdown = true;

        try {
            LogManager.shutdown();
        } catch (RuntimeException ignore) {
        }
    }

    public static void configure() {
        shutdown = false;

        // Level.ALL lets every event through to the console.
        configure(Level.ALL);
    }

    /**
     * Uses the same layout as the console setup, but writes through a "File" appender to the given
     * file name.
     */
    public static void configureForFile(String filename, Level threshold) {
        shutdown = false;

        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();

        builder.setConfigurationName("ic3-file");

        AppenderComponentBuilder file =
                builder
                        .newAppender("File", "File")
                        .addAttribute("fileName", filename)
                        .add(
                                builder
                                        .newLayout("PatternLayout")
                                        .addAttribute(
                                                "pattern",
                                                "[%20.20t] [%5.5p] (%d{HH:mm:ss.SSS z}) %m%n"));

        RootLoggerComponentBuilder root =
                builder.newRootLogger(threshold).add(builder.newAppenderRef(file.getName()));

        builder.add(file);
        builder.add(root);

        Configurator.reconfigure(builder.build());
    }

    /**
     * Applies the level to the root logger of the current configuration and, through setAllLevels,
     * to every logger below it.
     */
    public static void configureLevel(Level level) {
        LoggerContext context = LoggerContext.getContext(false);
        Configuration configuration = context.getConfiguration();
        LoggerConfig config = configuration.getRootLogger();
        Configurator.setAllLevels(config.getName(), level);
    }

    private static void info(String message) {
        Logger.getLogger("icCube.general").info(message);
    }

    /**
     * Only RollingFileAppender instances are handled; all other appenders keep their streams
     * across a checkpoint.
     */
    static class CRaCResource implements org.crac.Resource {
        public static final java.util.logging.Logger LOG =
                java.util.logging.Logger.getLogger("icCube.crac");

        @Override
        public void beforeCheckpoint(Context<? extends org.crac.Resource> context) throws Exception {
            for (Appender appender : log4jAppenders()) {
                if (appender instanceof RollingFileAppender rf) {
                    LOG.info("[CRaC] Log4j before-checkpoint [%s]".formatted(rf.getFileName()));
                    RollingFileUtils.closeOutputStream(rf);
                    LOG.info("[CRaC] Log4j before-checkpoint [%s] completed".formatted(rf.getFileName()));
                }
            }
        }

        @Override
        public void afterRestore(Context<? extends org.crac.Resource> context) throws Exception {
            for (Appender appender : log4jAppenders()) {
                if (appender instanceof RollingFileAppender rf) {
                    LOG.info("[CRaC] Log4j after-restore [%s]".formatted(rf.getFileName()));
                    RollingFileUtils.openOutputStream(rf);
                    LOG.info("[CRaC] Log4j after-restore [%s] completed".formatted(rf.getFileName()));
                }
            }
        }

        /**
         * Reads the appenders of the configuration current at call time, so before-checkpoint and
         * after-restore each act on whatever is configured then.
         */
        private static Collection<Appender> log4jAppenders() throws Exception {
            LoggerContext loggerContext = LoggerContext.getContext(false);
            org.apache.logging.log4j.core.config.Configuration configuration = loggerContext.getConfiguration();
            Map<String, org.apache.logging.log4j.core.Appender> appenders = configuration.getAppenders();

            return appenders.values();
        }
    }
}
