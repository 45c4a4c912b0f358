/*
 * Gives the shared builder and incremental-load builder loggers from OlapLoggers as the context
 * logger pair.
 */
package rallemex.iccube.cluster.node.context;

import rallemex.iccube.olap.loggers.OlapLoggers;

import org.apache.log4j.Logger;

public class N_DefaultOlapContextLoggers implements N_OlapContextLoggers {

	/**
	 * Single shared instance; the private constructor prevents any other instances.
	 */
	public static final N_DefaultOlapContextLoggers INSTANCE = new N_DefaultOlapContextLoggers();

	private N_DefaultOlapContextLoggers() {
	}


	@Override
	public Logger builder() {
		return OlapLoggers.BUILDER;
	}


	@Override
	public Logger builderIncrLoad() {
		return OlapLoggers.BUILDER_INCR_LOAD;
	}

}
