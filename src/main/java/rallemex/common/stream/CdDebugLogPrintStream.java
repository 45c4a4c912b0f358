package rallemex.common.stream;

import org.apache.log4j.Logger;

/**
 * Logs each completed line at debug level with no prior level check.
 */
public class CdDebugLogPrintStream extends CdAbstractLogPrintStream {
    /**
     * Constructor
     *
     * @param logger logger
     */
    public CdDebugLogPrintStream(Logger logger) {
	super(logger);
    }

    /**
     * Log output message
     *
     * @param message message
     */
    @Override
    protected void logMessage(String message) {
	logger.debug(message);
    }
}
