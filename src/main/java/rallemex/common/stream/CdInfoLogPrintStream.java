package rallemex.common.stream;

import org.apache.log4j.Logger;

public class CdInfoLogPrintStream extends CdAbstractLogPrintStream {
    /**
     * Constructor
     *
     * @param logger logger
     */
    public CdInfoLogPrintStream(Logger logger) {
	super(logger);
    }

    /**
     * Log output message
     *
     * @param message message
     */
    @Override
    protected void logMessage(String message) {
	// Lines are dropped when info logging is disabled.
	if (logger.isInfoEnabled()) {
	    logger.info(message);
	}
    }
}
