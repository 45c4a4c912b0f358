package rallemex.iccube.cluster.node.context;

import org.apache.log4j.Logger;

/**
 * The loggers used while building a schema on the node.
 */
public interface N_OlapContextLoggers {

    Logger builder();

    /**
     * A separate logger, so incremental loads can be filtered apart from full builds.
     */
    Logger builderIncrLoad();
}
