/*
 * Singleton logger provider that sends both builder and incremental-load builder logging to
 * OlapLoggers.MONITORING_LOAD.
 */
package rallemex.iccube.cluster.node.context;

import rallemex.iccube.olap.loggers.OlapLoggers;

import org.apache.log4j.Logger;

public class N_MonitoringOlapContextLoggers implements N_OlapContextLoggers
{
    public static final N_MonitoringOlapContextLoggers INSTANCE = new N_MonitoringOlapContextLoggers();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private N_MonitoringOlapContextLoggers()
    {
    }

    @Override
    public Logger builder()
    {
        return OlapLoggers.MONITORING_LOAD;
    }

    @Override
    public Logger builderIncrLoad()
    {
        return OlapLoggers.MONITORING_LOAD;
    }
}
