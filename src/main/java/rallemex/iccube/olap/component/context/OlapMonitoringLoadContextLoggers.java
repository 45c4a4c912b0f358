/*
 * Implements IOlapContextLoggers by returning the single MONITORING_LOAD logger for every
 * category, so all output of a context using it lands in that one logger.
 */
package rallemex.iccube.olap.component.context;

import rallemex.iccube.olap.loggers.OlapLoggers;

import org.apache.log4j.Logger;

public class OlapMonitoringLoadContextLoggers implements IOlapContextLoggers {
    /**
     * Every method below returns this same logger, whatever category is asked for.
     */
    private static final Logger log = OlapLoggers.MONITORING_LOAD;
    /**
     * Shared instance; the private constructor keeps code outside this class from creating
     * another.
     */
    public static OlapMonitoringLoadContextLoggers INSTANCE = new OlapMonitoringLoadContextLoggers();

    private OlapMonitoringLoadContextLoggers() {
    }

    @Override
    public Logger backup() {
        return log;
    }

    @Override
    public Logger builder() {
        return log;
    }

    @Override
    public Logger builderIncrLoad() {
        return log;
    }

    @Override
    public Logger builderTable() {
        return log;
    }

    @Override
    public Logger builderFacts() {
        return log;
    }

    @Override
    public Logger schema() {
        return log;
    }

    @Override
    public Logger schemaLock() {
        return log;
    }

    @Override
    public Logger incrLoad() {
        return log;
    }

    @Override
    public Logger authorization() {
        return log;
    }

    @Override
    public Logger requests() {
        return log;
    }

    @Override
    public Logger mdxEvaluation() {
        return log;
    }

    @Override
    public Logger gwtRequest() {
        return log;
    }

    @Override
    public Logger uxRequest() {
        return log;
    }
}
