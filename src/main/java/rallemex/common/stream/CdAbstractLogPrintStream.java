package rallemex.common.stream;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.log4j.Logger;

public abstract class CdAbstractLogPrintStream extends PrintStream {
    /**
     * Field initialisers run after super(), so out is already the ByteArrayOutputStream passed by
     * the constructor and the cast holds.
     */
    private final ByteArrayOutputStream stream = (ByteArrayOutputStream)out;

    protected final Logger logger;

    /**
     * Constructor
     *
     * @param logger logger
     */
    public CdAbstractLogPrintStream(Logger logger) {
	super(new ByteArrayOutputStream());
	this.logger = logger;
    }

    /**
     * Log output message
     *
     * @param message message
     */
    abstract protected void logMessage(String message);

    /**
     * Write byte
     *
     * @param b byte
     */
    @Override
    public void write(int b) {
	// Each newline emits the buffered line as one message. The buffer is reset before logging.
	// Carriage returns are dropped, so CRLF and LF give the same lines.
	if (b == (int)'\n') {
	    String message = stream.toString();

	    stream.reset();

	    logMessage(message);
	}
	else if (b != (int)'\r') {
	    super.write(b);
	}
    }

    /**
     * Write bytes
     *
     * @param buf buffer
     * @param off offset
     * @param len length
     */
    @Override
    public void write(byte buf[], int off, int len) {
	// Sends every byte through write(int) so that bulk writes are also split on newlines.
	for (int idx = 0; idx < len; idx++) {
	    write(buf[off + idx]);
	}
    }

    /**
     * Close stream
     */
    @Override
    public void close() {
	// Logs any trailing text that has no newline. An empty remainder logs nothing.
	String message = stream.toString();

	stream.reset();

	if (message.length() > 0) {
	    logMessage(message);
	}

	super.close();
    }
}
